/*
 * Extends Config with a check of whether the listen port is already taken, and with a shortcut to
 * the service's configuration instance.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/*
* 服务配置类，是配置类的子类
* */
public class ServiceConfig extends Config {
    //端口可以绑定时返回false,绑定失败时返回true
    private static boolean bindPort(String host, int port){

        // Binding to a free port succeeds and the socket is closed again. Any exception, such as
        // the address being in use, makes the method return true.
        try (Socket s = new Socket()) {
            s.setReuseAddress(true);
            SocketAddress sa = new InetSocketAddress(host, port);
            s.bind(sa);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks all interfaces: if port 15001 is held by a running service, binding fails and this
     * returns true.
     */
    public static boolean isServiceRunning(int port){
        return bindPort("0.0.0.0",port);
    }

    /**
     * Delegates to AEEService.getInstance with the same arguments.
     */
    public static ServiceConfig getInstance(Context context, String configFolder){
        return AEEService.getInstance(context, configFolder);
    }
}
