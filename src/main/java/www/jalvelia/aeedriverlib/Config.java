/*
 * Holds the driver's connection settings (mode, host, port, listen port, display flag) and saves
 * them as an XML map file named AEEConfig.xml in storeFolder. setStoreFolder must run before
 * reading or writing, because every file path is built from storeFolder. readConfig first resets
 * every setting to its default, then parses the file through XmlHelper and sends each name/value
 * pair to a setter in pasteElement, and finally loads the non-printer settings from NFP.conf in
 * the same folder. writeConfig walks the class chain from a subclass up to Config and writes each
 * private field by reflection, so subclass fields are saved too. The static factories each build a
 * config for one connection mode.
 */
package www.jalvelia.aeedriverlib;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Config {
    //连接模式:HID USB
    public static final int CONNMODE_HID=0;
    //连接模式:串口
    public static final int CONNMODE_SERIAL=1;
    //连接模式:网络
    public static final int CONNMODE_LAN=2;
    //连接模式:蓝牙
    public static final int CONNMODE_BLUETOOTH=3;
    //连接模式:USB-串口
    public static final int CONNMODE_USB_SERIAL=4;

    /**
     * Used as the host string by createHIDConfig, with the port fixed at "0".
     */
    public static final String HIDCONN="VID_0483&PID_5750";//USB 虚拟串口连接字符串
    /**
     * The field starts as serial, but readConfig resets it to CONNMODE_LAN before parsing.
     */
    private int AEEConnMode=CONNMODE_SERIAL;//连接模式
    /**
     * Meaning depends on the mode: host for LAN, device name for Bluetooth, port name for serial,
     * HIDCONN for HID, and a VID/PID label for USB-serial.
     */
    private String AEEHost;//连接参数1
    /**
     * Kept as text; it holds the TCP port for LAN, the baud rate for serial and "0" for the other
     * factory modes.
     */
    private String AEEPort;//连接参数2
    /**
     * Package-private, so AppendFields does not write it, even though pasteElement accepts a
     * BLEPort entry; readConfig sets it to 35859 by default.
     */
    int BLEPort;//未定义
    private int ListenPort=15001;//监听端口
    private boolean FDEnabled=false; //抬头显示器是否开启
    /**
     * Protected, so it is never written into the XML itself.
     */
    protected String storeFolder;//配置文件保存目录

    public void setStoreFolder(Context context, String folder){
        // A non-empty folder is used as given. Otherwise the app's external Documents folder is
        // used, except when context is null, in which case the empty or null folder is stored
        // unchanged.
        if(!TextUtils.isEmpty(folder) || context==null)
            storeFolder=folder;
        else
            storeFolder=context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }
    //获取不同类型字段值
    protected void pasteElement(String name, String Value)
    {
        // Maps one XML entry onto its setter, and names not listed are ignored. Integer.parseInt
        // throws NumberFormatException on bad text, which reaches readConfig and skips the
        // remaining entries. Boolean.parseBoolean yields false for anything but "true", ignoring
        // case.
        switch (name){
            case "ListenPort":
                setListenPort(Integer.parseInt(Value));
                break;
            case "FDEnabled":
                setFDEnabled(Boolean.parseBoolean(Value));
                break;
            case "AEEConnMode":
                setAEEConnMode(Integer.parseInt(Value));
                break;
            case "AEEHost":
                setAEEHost(Value);
                break;
            case "AEEPort":
                setAEEPort(Value);
                break;
            case "BLEPort":
                setBLEPort(Integer.parseInt(Value));
                break;
        }
    }
    //判断配置文件是否存在
    public boolean isConfigFileExist(){
        // Without a folder there is no path to check, so the file is reported absent.
        if(storeFolder==null) return false;
        return (new File(String.format("%s/AEEConfig.xml", storeFolder))).exists();
    }
    //获取配置文件的流
    protected InputStream getInputStream()
    {
        try {
            // Returns null when the file is missing or cannot be opened; readConfig(InputStream)
            // treats null as "keep the defaults".
            File asString = new File(String.format("%s/AEEConfig.xml", storeFolder));
            if(asString.exists())
                return new FileInputStream(asString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //读取配置文件
    public void readConfig() {
        // try-with-resources closes the stream afterwards and accepts a null resource, so a
        // missing file simply leaves the defaults in place.
        try (InputStream inputStream=getInputStream()) {
            readConfig(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults are applied before any check, so every call starts from the same baseline and the
     * file overrides only the entries it contains.
     */
    public void readConfig(InputStream inputStream){
        //定义默认值
        setAEEHost("127.0.0.1");
        setAEEPort("1123");
        setAEEConnMode(CONNMODE_LAN);
        setBLEPort(35859);
        setListenPort(15001);
        setFDEnabled(false);

        // Null or empty input leaves only the defaults, and NonPrinterConfig is not reloaded in
        // that case.
        if(inputStream==null)return;
        try {
            // An available() result below 1 is taken as an empty file.
            if(inputStream.available()<1)return;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //禁止DOCTYPE声明,防止外部实体注入;解析器不支持该特性时忽略
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(inputStream));
            // Expects the root element (e.g. <map>) as the first node, with children such as <int
            // name="ListenPort">15001</int>; the name attribute becomes the key and the element
            // text becomes the value.
            LinkedHashMap<String,String> values=XmlHelper.findChildNodeAttrTexts(doc.getFirstChild(),"name");
            for (Map.Entry<String,String> item:values.entrySet()) {
                pasteElement(item.getKey(), item.getValue());
            }
            // Runs only if every entry was applied without an exception. Any failure here or above
            // is caught and printed, and the values set so far are kept.
            NonPrinterConfig.loadFromFile(String.format("%s/NFP.conf",storeFolder));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //获取输出流
    protected OutputStream getOutputStream(){
        try {
            // Creates the whole folder path if needed; on failure it logs and returns null, so
            // writeConfig skips writing.
            File folder=new File(storeFolder);
            if (!folder.exists()) {
                if(!folder.mkdirs()) {
                    Log.e("Config", "Cannot Create folder!");
                    return null;
                }
            }
            // Overwrites any existing AEEConfig.xml.
            FileOutputStream fileOutputStream=new FileOutputStream(String.format("%s/AEEConfig.xml",folder));
            return fileOutputStream;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //获取字段字符串格式
    protected String toString(Object o)
    {
        // Null stays null, which String.format later prints as the text null; otherwise XML
        // characters are escaped, e.g. "a<b" becomes "a&lt;b".
        if(o==null)return null;
        return StringEscapeUtils.escapeXml(o.toString());
    }
    //写配置信息到文件中
    protected void writeConfig(OutputStream outputStream,String content){
        if(outputStream==null)return;
        try {
            // getBytes uses the platform default charset. The stream is closed here, so callers
            // must not reuse it.
            outputStream.write(content.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes only the non-static private fields declared in exactly this class, in
     * getDeclaredFields order, as <type name="field">value</type>. For example, ListenPort 15001
     * gives <int name="ListenPort">15001</int>. Fields of other types are skipped, and
     * setAccessible is needed to read the private values.
     */
    protected void AppendFields(Class field,StringBuilder builder) throws Exception {
        for (Field field1:field.getDeclaredFields()) {
            if(Modifier.isStatic(field1.getModifiers()))continue;
            if(Modifier.isPrivate(field1.getModifiers())){
                field1.setAccessible(true);
                if(field1.getType()==String.class) {
                    builder.append(String.format("<string name=\"%s\">%s</string>", field1.getName(), toString(field1.get(this))));
                    continue;
                }
                if(field1.getType()==int.class || field1.getType()==Integer.class || field1.getType()==byte.class || field1.getType()==Byte.class) {
                    builder.append(String.format("<int name=\"%s\">%s</int>", field1.getName(), toString(field1.get(this))));
                    continue;
                }
                if(field1.getType()==float.class || field1.getType()==Float.class) {
                    builder.append(String.format("<float name=\"%s\">%s</float>", field1.getName(), toString(field1.get(this))));
                    continue;
                }
                if(field1.getType()==long.class || field1.getType()==Long.class)
                {
                    builder.append(String.format("<long name=\"%s\">%s</long>", field1.getName(), toString(field1.get(this))));
                    continue;
                }
                if(field1.getType()==boolean.class || field1.getType()==Boolean.class)
                {
                    // Booleans are written as <bool>, e.g. <bool name="FDEnabled">false</bool>.
                    builder.append(String.format("<bool name=\"%s\">%s</bool>", field1.getName(), toString(field1.get(this))));
                }

            }
        }
    }

    /**
     * Saves to AEEConfig.xml using the runtime class, so subclass fields are included.
     */
    public void writeConfig() {
        writeConfig(getOutputStream(),this.getClass());
    }

    public void writeConfig(OutputStream outputStream) {
        writeConfig(outputStream,this.getClass());
    }

    /**
     * Type must be Config or a subclass of it, because the loop ends only when it reaches Config.
     */
    public void writeConfig(OutputStream outputStream,@ClassTypeConstraint(Config.class) Class Type) {

        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<?xml version=\"1.0\"?>\n");
            stringBuilder.append("<map>\n");
            ArrayList<Class> typeList=new ArrayList<>();
            Class parent=Type;
            //逐级收集从当前类到Config的类,以便输出父类中的字段
            while (parent!=Config.class) {
                typeList.add(parent);
                parent=parent.getSuperclass();
            }
            typeList.add(Config.class);
            // Iterating backwards writes Config's fields first, then each subclass down to Type.
            for (int i = typeList.size() -1; i>=0; i--) {
                AppendFields(typeList.get(i),stringBuilder);
            }
            stringBuilder.append("</map>");
            // The full XML is also sent to the Android debug log.
            android.util.Log.d("Config",stringBuilder.toString());
            writeConfig(outputStream, stringBuilder.toString());

        }catch (Exception e)
        {
            // Failures go to the library Log, which forwards them to the running service.
            Log.e("AEEService - Config", ExceptionHelper.getErrorMessage(e));
        }
    }

    /**
     * LAN mode takes a host and a numeric port, and stores the port as text.
     */
    public static Config createEthernetConfig(Context context,String folder,String host,int port,int listenPort,boolean secondaryVFD)
    {
        Config config=new Config();
        config.setStoreFolder(context,folder);
        config.setAEEConnMode(CONNMODE_LAN);
        config.setAEEHost(host);
        config.setAEEPort(String.valueOf(port));
        config.setListenPort(listenPort);
        config.setFDEnabled(secondaryVFD);
        return config;
    }

    /**
     * HID mode uses the fixed HIDCONN string as the host and "0" as the port.
     */
    public static Config createHIDConfig(Context context,String folder,int listenPort,boolean secondaryVFD)
    {
        Config config=new Config();
        config.setStoreFolder(context,folder);
        config.setAEEConnMode(CONNMODE_HID);
        config.setAEEHost(HIDCONN);
        config.setAEEPort("0");
        config.setListenPort(listenPort);
        config.setFDEnabled(secondaryVFD);
        return config;
    }

    /**
     * Bluetooth mode stores the device name as the host and "0" as the port.
     */
    public static Config createBLEConfig(Context context,String folder,String BLEName,int listenPort,boolean secondaryVFD)
    {
        Config config=new Config();
        config.setStoreFolder(context,folder);
        config.setAEEConnMode(CONNMODE_BLUETOOTH);
        config.setAEEHost(BLEName);
        config.setAEEPort("0");
        config.setListenPort(listenPort);
        config.setFDEnabled(secondaryVFD);
        return config;
    }

    /**
     * Serial mode stores the port name as the host and the baud rate, as text, as the port; e.g.
     * 9600 becomes "9600".
     */
    public static Config createSerialConfig(Context context,String folder,String COM,int BaudRate,int listenPort,boolean secondaryVFD)
    {
        Config config=new Config();
        config.setStoreFolder(context,folder);
        config.setAEEConnMode(CONNMODE_SERIAL);
        config.setAEEHost(COM);
        config.setAEEPort(String.valueOf(BaudRate));
        config.setListenPort(listenPort);
        config.setFDEnabled(secondaryVFD);
        return config;
    }

    public static Config createUSbSerialConfig(Context context, String folder, int VID, int PID, int listenPort, boolean secondaryVFD)
    {
        Config config=new Config();
        config.setStoreFolder(context,folder);
        config.setAEEConnMode(CONNMODE_USB_SERIAL);
        // VID and PID are printed as four uppercase hex digits, so VID 0x0483 and PID 0x5750 give
        // "USB Serial(VID_0483&PID_5750)".
        config.setAEEHost(String.format("USB Serial(VID_%04X&PID_%04X)",VID,PID));
        config.setAEEPort("0");
        config.setListenPort(listenPort);
        config.setFDEnabled(secondaryVFD);
        return config;
    }

    public int getAEEConnMode() {
        return AEEConnMode;
    }

    public String getAEEHost() {
        return AEEHost;
    }

    public String getAEEPort() {
        return AEEPort;
    }

    public int getBLEPort() {
        return BLEPort;
    }

    public int getListenPort() {
        return ListenPort;
    }

    public String getStoreFolder() {
        return storeFolder;
    }

    public boolean isFD70Enabled() {
        return FDEnabled;
    }

    /**
     * Returns false regardless of FDEnabled.
     */
    public boolean isSecondaryVFD(){return false;}

    public void setAEEConnMode(int AEEConnMode) {
        this.AEEConnMode = AEEConnMode;
    }

    public void setAEEHost(String AEEHost) {
        this.AEEHost = AEEHost;
    }

    public void setAEEPort(String AEEPort) {
        this.AEEPort = AEEPort;
    }

    public void setBLEPort(int BLEPort) {
        this.BLEPort = BLEPort;
    }

    public void setFDEnabled(boolean FDEnabled) {
        this.FDEnabled = FDEnabled;
    }

    public void setListenPort(int listenPort) {
        ListenPort = listenPort;
    }

    /**
     * Non-printer settings, refreshed from NFP.conf by readConfig. The field is public rather than
     * private, so writeConfig does not save it.
     */
    public NPrinterConfig NonPrinterConfig=new NPrinterConfig();
}
