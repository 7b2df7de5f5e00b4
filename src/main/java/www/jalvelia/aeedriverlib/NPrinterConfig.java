/*
 * Holds the non-printer settings: enabled flag, model, connection mode, remote host and port.
 * loadFromFile reads a tab-separated text file and hands it to paste, which fills the fields;
 * assign copies another instance's values.
 */
package www.jalvelia.aeedriverlib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NPrinterConfig {
    private boolean enabled;
    private String model;
    private int connMode;
    private String remoteHost;//远程IP
    private String remotePort;//远程端口


    /**
     * A first field of "1" enables the printer. The other fields are read only when there are at
     * least five, e.g. "1\tM1\tlan\thost\t9100" sets enabled, model M1, CONNMODE_LAN, the host and
     * port 9100.
     */
    public void paste(String content){//获取非票据打印机配置
        android.util.Log.d(this.getClass().toString(),"NFPConfig:"+content);
        String cfg[]=content.split("\t");
        // Any other first field, including an empty one, disables it.
        setEnabled(cfg[0].equals("1"));

        if(cfg.length>4) {//判断连接模式
            setModel(cfg[1]);
            // Mode text is matched ignoring case and mapped onto Config's connection constants,
            // with USB mapping to the USB-serial mode.
            switch (cfg[2].toUpperCase()){
                case "USB":
                    setConnMode(Config.CONNMODE_USB_SERIAL);
                    break;
                case "LAN":
                    setConnMode(Config.CONNMODE_LAN);
                    break;
                case "BLUETOOTH":
                    setConnMode(Config.CONNMODE_BLUETOOTH);
                    break;
                default:
                    Log.e(this.getClass().toString(),"Invalid Connect Mode:"+cfg[2]);
                    // An unknown mode is logged and ends parsing, leaving the model set but the
                    // host and port unchanged.
                    return;

            }
            setRemoteHost(cfg[3]);
            setRemotePort(cfg[4]);
        }

    }
    public void loadFromFile(String filename) throws Exception {//从文件中读取非票据打印机的配置信息
        // Reset first so that a missing file means disabled; the other fields keep their previous
        // values.
        setEnabled(false);
        if(new File(filename).exists()) {
            // Lines are joined with newlines, so only tabs separate fields and a newline stays
            // inside the field it ends.
            String content= String.join("\n", Files.readAllLines(Paths.get(filename)));//获取文件存在时，则字符串连接
            paste(content);//非票据打印机配置解析
        }
    }
    public void assign(NPrinterConfig config){//通过传入的打印机配置对成员变量赋值
        setEnabled(config.enabled);
        setModel(config.model);
        setConnMode(config.connMode);
        setRemoteHost(config.remoteHost);
        setRemotePort(config.remotePort);
    }

    public int getConnMode() {
        return connMode;
    }

    public String getModel() {
        return model;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemotePort() {
        return remotePort;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConnMode(int connMode) {
        this.connMode = connMode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(String port) {

        this.remotePort = port;
    }
}
