/*
 * Runs a bound Android service that starts a native driver from an XML configuration folder and
 * connects it to USB devices and BleData links. onBind or AEEBinder.startService checks the
 * configuration and permissions, marks the service active, starts BleData workers and the native
 * driver, and then registers a USBReceiver and scans attached devices. A device that matches the
 * configuration is opened, its interface is claimed and its file descriptor and endpoint addresses
 * go to one of three native open calls, each with its own connection and interface field.
 * stopListening undoes these steps in reverse order and waits briefly for native work to finish.
 * The static active flag gates most of these paths, and the configuration is one shared
 * ServiceConfig held in a static field.
 */
package www.jalvelia.aeedriverlib;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaRouter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class AEEService extends Service {

    final static String TAG = "AEEService";

    /**
     * Intent extra keys read in onBind: the configuration folder passed to startListening, and a
     * boolean that becomes the second argument of AeedriverInit.
     */
    public static final String STORAGE_PATH = "www.jalvelia.aeedriverlib.storage_path";
    public static final String DISABLE_HTTP = "www.jalvelia.aeedriverlib.disable_http";

    /**
     * Guards getInstance, so two threads cannot create or reload the shared ServiceConfig at the
     * same time.
     */
    static ReentrantLock lockerConfig = new ReentrantLock();

    /**
     * Static and set only by startListening and stopListening; it is true from the point the
     * permission check passes until stopListening runs, and killService, requestUsbPermission and
     * onNotifyCallBack check it.
     */
    static boolean active;

    /**
     * True once the native libraries have been loaded in onCreate.
     */
    static boolean nativeLoaded;


    /**
     * Shared configuration, assigned by getInstance; the device tests and open methods read it
     * without taking lockerConfig.
     */
    public static ServiceConfig serviceConfig;
    AEEBinder aeeBinder;

    /**
     * Reset to zero on each start; stopListening polls waitLock until it is zero again, for up to
     * three seconds, after the native driver has been told to exit.
     */
    static AtomicInteger waitLock = new AtomicInteger(0);
    static AtomicInteger bleSocketLocker = new AtomicInteger(0);

    /**
     * Secondary display shown only while serviceConfig.isSecondaryVFD() holds; openVFDPresentation
     * sets it and closeVFDPresentation clears it.
     */
    VFDPresentation vfdPresentation = null;

    /**
     * Set in onCreate from the debuggable flag of the app; showNotify posts nothing when it is
     * false.
     */
    static boolean debugMode = false;
    /**
     * Three independent slots (FD display, AEE serial or HID, non-fiscal printer), each holding at
     * most one open connection and its claimed interface.
     */
    UsbDeviceConnection fdConnection = null;
    UsbDeviceConnection usbSerialConn = null;
    UsbDeviceConnection nonPrnConn = null;

    UsbInterface fdInterface = null;
    UsbInterface usbSerialInterface = null;
    UsbInterface nonPrnInterface = null;

    UsbManager usbManager = null;

    /**
     * Static, so at most one receiver is registered at a time; it is null whenever no receiver is
     * registered.
     */
    static AEEService.USBReceiver usbReceiver = null;
    private static final String ACTION_USB_PERMISSION = "www.jalvelia.aeedriverlib.USB_PERMISSION";

    /**
     * Slot 0 serves the AEE link when the AEE connection mode is 3, and slot 1 the non-printer
     * link when its mode is 3.
     */
    BleData[] blueToothDatas = new BleData[2];
    Context context = null;
    static boolean foregroundService;

    /**
     * Set in onCreate only after the native libraries load, and cleared in onDestroy; a
     * WeakReference does not keep a destroyed service alive.
     */
    public static WeakReference<AEEService> instance = null;

    /**
     * Creates the ServiceConfig on first use, but every call sets the store folder again and
     * rereads the configuration, so a second call with another folder changes the shared object
     * that every other caller holds.
     */
    public static ServiceConfig getInstance(Context context, String storeFolder) {
        lockerConfig.lock();
        try {
            if (serviceConfig == null)
                serviceConfig = new ServiceConfig();
            serviceConfig.setStoreFolder(context, storeFolder);
            serviceConfig.readConfig();
            return serviceConfig;
        } finally {
            lockerConfig.unlock();
        }
    }

    public AEEService() {
        aeeBinder = null;
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after it kills it; the
     * driver is started only through onBind or the binder, never here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting AEEService");
        return START_NOT_STICKY;
    }

    public void showNotify(String text) {
        if (!debugMode || context == null)
            return;
        try {
            ServiceNotificationManager.notify(context, text);
        } catch (Exception er) {
            Log.e(TAG, "ShowNotify Error," + ExceptionHelper.getErrorMessage(er));
        }
    }

    @Override
    public void onCreate() {
        Log.i("AEEService", "AEEService...");
        super.onCreate();
        context = getApplicationContext();
        // Masks the application flags against FLAG_DEBUGGABLE; the result is true only for a
        // debuggable build, and that turns on showNotify.
        debugMode = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == (ApplicationInfo.FLAG_DEBUGGABLE));
        Log.i(TAG, "Creating AEEService");
        try {
            System.loadLibrary("crypto");
            System.loadLibrary("xml2");
            System.loadLibrary("aeedriver");
            nativeLoaded = true;
            // These lines run only if all three loadLibrary calls succeed, so the USB manager,
            // instance and sounds are set up only when nativeLoaded is true.
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            this.instance = new WeakReference<>(this);
            SoundHelper.initSounds(context);
        } catch (UnsatisfiedLinkError ex) {
            // The vendor's native driver (libaeedriver.so, libcrypto.so, libxml2.so) is not
            // installed. instance stays null, so Log writes nothing through the native side, and
            // startListening refuses to start the driver.
            nativeLoaded = false;
            android.util.Log.e(TAG, "AEE driver native libraries cannot be loaded, the driver will not start: " + ExceptionHelper.getErrorMessage(ex));
            stopSelf();
        } catch (Exception ex) {
            Log.e(TAG, ExceptionHelper.getErrorMessage(ex));
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying service...");
        killService();
        instance = null;
        super.onDestroy();
        Log.i(TAG, "Destroy finished");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "Removing task");
        killService();
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "Task removed");
    }

    /**
     * Does nothing unless a session is active, so onDestroy after onUnbind does not stop twice;
     * the foreground notification is removed only if startForeground succeeded.
     */
    private void killService() {
        if (!active)
            return;
        Log.i(TAG, "Killing the service");
        stopListening();
        try {
            if (this.foregroundService) {
                Log.i(TAG, "Stopping foreground service");
                this.stopForeground(true);
                ServiceNotificationManager.removeNotification();
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
        Log.i(TAG, "Stopping self");
        stopSelf();
    }

    /**
     * Scans the currently attached USB devices once and asks for permission on each match;
     * requestUsbPermission opens a device straight away when permission is already held.
     */
    class EnumUSB implements Runnable {
        boolean bOnlyNonPrinter = false;

        public EnumUSB(boolean bNonPrt) {
            this.bOnlyNonPrinter = bNonPrt;
        }

        public void run() {
            try {
                android.util.Log.d(TAG, "GetUSBList...");
                HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
                android.util.Log.d(TAG, "GetUSBList OK, " + devList.size());
                for (UsbDevice device : devList.values()) {
                    android.util.Log.d(TAG, "Enum USBDevice:" + (device == null ? "NULL" : device.toString()));
                    // With bOnlyNonPrinter only the non-printer test is applied, so a rescan after
                    // a change to the non-printer configuration leaves the FD and AEE devices
                    // alone.
                    if (bOnlyNonPrinter) {
                        if (isNonPrinterDevice(device, true)) {
                            usbReceiver.requestUsbPermission(device);
                        }
                    } else {
                        if (isFDDevice(device, true) || isUsbSerialDevice(device, true) || isHIDDevice(device, true) || isNonPrinterDevice(device, true)) {
                            usbReceiver.requestUsbPermission(device);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "Enum USBDevice Fail," + ExceptionHelper.getErrorMessage(ex));
            }
        }
    }

    /**
     * Runs the scan on a new thread instead of the caller's thread; each call starts another
     * thread.
     */
    void enumUSBDevices(boolean bNonPrt) {
        new Thread(new EnumUSB(bNonPrt)).start();
    }

    /**
     * Uses the presentation display of the selected live-video route; with no route or no such
     * display nothing is shown and vfdPresentation stays null.
     */
    void openVFDPresentation() {
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route != null) {
            Display display = route.getPresentationDisplay();
            if (display != null) {
                vfdPresentation = new VFDPresentation(context, display);
                vfdPresentation.show();
            }
        }
    }

    /**
     * Safe to call repeatedly: cancel happens only while a presentation exists, and the field is
     * cleared afterwards.
     */
    void closeVFDPresentation() {
        if (vfdPresentation != null) {
            vfdPresentation.cancel();
            vfdPresentation = null;
        }
    }

    /**
     * Starts USB handling only when some configured link uses USB: the FD70 display, a non-printer
     * in mode 4, or the AEE link in mode 4 or 0; otherwise neither a receiver nor a scan is
     * started.
     */
    void openUSBWatcher(boolean bNonPrtOnly) {
        android.util.Log.d(TAG, serviceConfig.isFD70Enabled() ? "FD70: Enabled" : "FD70: Disabled");
        android.util.Log.d(TAG, serviceConfig.NonPrinterConfig.isEnabled() ? "NFP: Enabled" : "NFP: Disabled");

        // connection mode 4: USB serial, 0: USB HID
        if (serviceConfig.isFD70Enabled() || (serviceConfig.NonPrinterConfig.isEnabled() && serviceConfig.NonPrinterConfig.getConnMode() == 4) || serviceConfig.getAEEConnMode() == 4 || serviceConfig.getAEEConnMode() == 0) {
            // The receiver is registered once per session, but the scan below runs on every call,
            // so NFPEnableCallBack can rescan while the existing receiver stays in place.
            if (usbReceiver == null) {
                usbReceiver = new AEEService.USBReceiver();
                android.util.Log.d(TAG, "Register usbReceiver:" + usbReceiver.hashCode());
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                // From Android 13 the receiver can be registered with an export flag;
                // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to it, while
                // system USB broadcasts still arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(usbReceiver, filter);
                }
            }
            enumUSBDevices(bNonPrtOnly);
        }
    }

    /**
     * Checks in this order: already running, native libraries loaded, configuration folder set,
     * AEEConfig.xml present, file readable and writable, and runtime permissions; any failure
     * returns before active is set, so nothing needs to be undone.
     */
    private void startListening(String storeFolder, boolean disableHTTP) {
        Log.i(TAG, "Start listening...");
        try {
            if (active) {
                Log.i(TAG, "Start already is running!");
                return;
            }
            if (!nativeLoaded) {
                android.util.Log.e(TAG, "AEE driver native libraries are not loaded, the driver is not started");
                showNotify("AEE driver native libraries are not loaded, the driver is not started");
                return;
            }
            // Both counters start from zero for each session, so a count left over from a stopped
            // session cannot hold up the next stop.
            waitLock.set(0);
            bleSocketLocker.set(0);
            serviceConfig = getInstance(context, storeFolder);
            // getInstance has just reloaded the configuration from storeFolder; an empty resulting
            // folder stops the start here, before any file is checked.
            if (TextUtils.isEmpty(serviceConfig.storeFolder)) {
                Log.e(TAG, context.getString(R.string.ConfigFileNULL));
                showNotify(context.getString(R.string.ConfigFileNULL));
                return;
            }
            File fTest = new File(String.format("%s/AEEConfig.xml", serviceConfig.storeFolder));
            if (fTest.exists() == false) {
                Log.e(TAG, context.getString(R.string.ConfigFileNotExist));
                showNotify(context.getString(R.string.ConfigFileNotExist));
                return;
            }
            if (fTest.canRead() == false || fTest.canWrite() == false) {
                Log.e(TAG, context.getString(R.string.ConfigFileNoPermittion));
                showNotify(context.getString(R.string.ConfigFileNoPermittion));
                return;
            }

            // Throws when a permission is missing; the exception lands in the catch below, so
            // active stays false and the driver is not started.
            requirePermittions();
            // Set before the devices are opened, because requestUsbPermission opens a device only
            // while active is true.
            active = true;
            // Stops any BleData workers and drops a receiver left from an earlier session, so the
            // new ones are built from the configuration that was just read.
            for (int ble_idx = 0, cnt = blueToothDatas.length; ble_idx < cnt; ble_idx++) {
                if (blueToothDatas[ble_idx] != null) {
                    blueToothDatas[ble_idx].stop();
                    blueToothDatas[ble_idx] = null;
                }
            }
            if (usbReceiver != null) {
                Log.i(TAG, "unregister UsbReceiver");
                unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
            // AEE connection mode 3 is served by a BleData worker on slot 0, addressed by the AEE
            // host setting.
            if (serviceConfig.getAEEConnMode() == 3) {
                blueToothDatas[0] = new BleData(context, "BLE_AEE", serviceConfig.getAEEHost());
                blueToothDatas[0].start(1000);
            }
            if (serviceConfig.NonPrinterConfig.isEnabled() && serviceConfig.NonPrinterConfig.getConnMode() == 3) {
                blueToothDatas[1] = new BleData(context, "BLE_NPrinter", serviceConfig.NonPrinterConfig.getRemoteHost());
                blueToothDatas[1].start(1000);
            }
            // The native driver is initialised before openUSBWatcher below, so any device the
            // watcher opens is handed to the native side after AeedriverInit.
            startAEEDriver(disableHTTP);
            // A failure of startForeground is only logged; the session keeps running and
            // foregroundService stays false, so killService will not try to stop the foreground
            // state.
            Notification notification = ServiceNotificationManager.createNotification(context, "AEEResident");
            if (notification != null) {
                try {
                    startForeground(1, notification);
                    foregroundService = true;
                } catch (Exception er_stforg) {
                    er_stforg.printStackTrace();
                    Log.e(TAG, "startForeground Error," + ExceptionHelper.getErrorMessage(er_stforg));
                }
            }
            showNotify(context.getString(R.string.serviceRunning));
            openUSBWatcher(false);
            // open vfdpresentation
            if (serviceConfig.isSecondaryVFD()) {
                openVFDPresentation();
            }
        } catch (Exception er) {
            Log.e(TAG, "Start Listening Error," + ExceptionHelper.getErrorMessage(er));
        }
    }

    /**
     * Collects the Android permissions the AEE connection mode needs: mode 2 needs INTERNET and
     * ACCESS_NETWORK_STATE, and mode 3 defers to BleData.checkPermittions; other modes need none
     * here.
     */
    void requirePermittions() throws Exception {
        List<String> lstPermittions = new ArrayList<>();
        switch (serviceConfig.getAEEConnMode()) {
            case 2:
                lstPermittions.add(Manifest.permission.INTERNET);
                lstPermittions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                break;
            case 3:
                BleData.checkPermittions(context);
                break;
        }

        // Each missing permission is added with a leading comma, for example
        // ",android.permission.INTERNET,android.permission.ACCESS_NETWORK_STATE", and substring(1)
        // below removes the first comma before the list goes into the exception message.
        StringBuilder sbNeedPermittions = new StringBuilder();
        for (String permittion : lstPermittions) {
            if (ActivityCompat.checkSelfPermission(context, permittion) != PackageManager.PERMISSION_GRANTED) {
                sbNeedPermittions.append("," + permittion);
            }
        }
        if (sbNeedPermittions.length() > 0) {
            String permittions = sbNeedPermittions.substring(1);
            showNotify(context.getString(R.string.NoPermittions));
            throw new Exception(context.getString(R.string.NoPermittions) + ":" + permittions);
        }
    }

    /**
     * Shuts down in a set order: clear active, unregister the receiver, close the three USB slots
     * under the service lock, close the display, stop BleData, pause 500 ms, tell the native
     * driver to exit, then wait on waitLock.
     */
    private void stopListening() {
        if (!active)
            return;
        Log.i(TAG, "Stop listening...");
        try {
            // Cleared first, so a requestUsbPermission that takes the lock afterwards sees an
            // inactive service and opens nothing.
            active = false;
            showNotify(context.getString(R.string.serviceStopping));
            // Unregistered before the devices are closed, so no new attach or permission broadcast
            // can reopen a device during shutdown.
            if (usbReceiver != null) {
                unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
            // Holds the same monitor as requestUsbPermission, so a device cannot be half opened
            // while the slots are being closed.
            synchronized (this) {
                closeFDDevice();
                closeUsbDevice();
                closeNonFisPrinter();
            }
            closeVFDPresentation();

            for (int ble_idx = 0, cnt = blueToothDatas.length; ble_idx < cnt; ble_idx++) {
                if (blueToothDatas[ble_idx] != null) {
                    blueToothDatas[ble_idx].stop();
                    blueToothDatas[ble_idx] = null;
                }
            }
            // Gives the stopped BleData workers 500 ms before Aeedriver_exit is called.
            BleData._sleep(500);
            stopAEEDriver();
            // Polls every 100 ms; once more than 3000 ms have passed since lkStart, about thirty
            // polls, the loop logs Force Stop and carries on even though waitLock is not zero.
            long lkStart = SystemClock.elapsedRealtime();
            while (AEEService.waitLock.get() != 0) {
                Log.i(TAG, "Stop>>" + AEEService.waitLock.get());
                BleData._sleep(100);
                if (lkStart + 3000 < SystemClock.elapsedRealtime()) {
                    Log.e(TAG, "Force Stop");
                    break;
                }
            }
            Log.i(TAG, "Stop listening finished");
            showNotify(context.getString(R.string.serviceStopped));
        } catch (Exception er) {
            Log.e(TAG, "Stop Listening Error," + ExceptionHelper.getErrorMessage(er));
        }
    }

    /**
     * Each bind restarts the session: any running session is stopped first, then startListening
     * reads the folder and HTTP flag from the intent extras, which default to an empty string and
     * false.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding service...");
        if (aeeBinder == null)
            aeeBinder = new AEEBinder();
        try {
            this.stopListening();
            String storage = "";
            boolean disableHTTP = false;
            if (intent.hasExtra(AEEService.STORAGE_PATH)) {
                storage = intent.getStringExtra(AEEService.STORAGE_PATH);
            }
            if (intent.hasExtra(AEEService.DISABLE_HTTP)) {
                disableHTTP = intent.getBooleanExtra(AEEService.DISABLE_HTTP, false);
            }

            this.startListening(storage, disableHTTP);
        } catch (Exception er) {
            Log.e(TAG, "onBind Error," + ExceptionHelper.getErrorMessage(er));
        }
        return aeeBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Unbinding service...");
        this.stopListening();
        return super.onUnbind(intent);
    }

    /**
     * Gives bound clients direct calls into this service instance; they run on the caller's
     * thread.
     */
    public class AEEBinder extends Binder {
        public void stopService() {
            AEEService.this.stopListening();
        }

        public void startService(String storeFolder, boolean disableHTTP) {
            AEEService.this.startListening(storeFolder, disableHTTP);
        }

        public void closeLCD() {
            AEEService.this.closeFDDevice();
        }

        /**
         * Only when FD70 is enabled: after a one-second pause it rescans for FD devices and asks
         * for permission on each one, using the receiver of the current session.
         */
        public void enumLCDs() {
            if (serviceConfig.isFD70Enabled()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception erTsx) {
                            erTsx.printStackTrace();
                        }
                        android.util.Log.d(TAG, "LCDGetUSBList...");
                        // Reads the static field once into a local, so a stopListening that clears
                        // it during the scan cannot cause a null dereference; if no receiver
                        // exists, nothing is scanned.
                        AEEService.USBReceiver receiver = usbReceiver;
                        if (receiver == null)
                            return;
                        HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
                        android.util.Log.d(TAG, "LCDGetUSBList OK, " + devList.size());
                        for (UsbDevice device : devList.values()) {
                            android.util.Log.d(TAG, device == null ? "NULL" : device.toString());
                            // bIsOpen is false here because FD70 was checked before the thread
                            // started.
                            if (isFDDevice(device, false)) {
                                receiver.requestUsbPermission(device);
                            }
                        }

                    }
                }).start();
            }
        }

        /**
         * Wraps the command as a URL-encoded form field, for example "a b&c" becomes
         * "command=a+b%26c", and returns the text the native handler gives back.
         */
        public String sendCommand(String command) throws Exception {
            String url = String.format("command=%s", URLEncoder.encode(command, "UTF8"));
            return AeedriverHandleData(url);
        }

        public AEEService getService() {
            return AEEService.this;
        }
    }

    /**
     * Native methods implemented by the aeedriver library.
     */
    private native String AeedriverHandleData(String command);

    public native void AeedriverLogPrintf(String log);

    private native int AeedriverInit(String prefFolder, int fIgnoreAEE);

    private native int Aeedriver_exit();

    private native void OpenCustLcd(int fd, int OutAddress, int InAddress, int MaxPacketSize);

    private native void CloseCustLcd();

    private native void OpenUsbCom(int fd, int OutAddress, int InAddress, int MaxPacketSize);

    private native void CloseUsbCom();

    private native void OpenNFPUsbCom(int fd, int OutAddress, int InAddress, int MaxPacketSize);

    private native void CloseNFPUsbCom();

    native int AeedriverUsbWrite(byte[] databuf, int offset, int size);

    /**
     * Closes any earlier FD connection, opens the device, takes its first CDC data interface,
     * claims it and hands the file descriptor and endpoint addresses to OpenCustLcd; returns true
     * only when all of these steps succeed.
     */
    boolean openFDDevice(UsbDevice device) {
        closeFDDevice();
        fdConnection = usbManager.openDevice(device);
        if (fdConnection == null) {
            Log.e(TAG, "openFDDevice failed");
            return false;
        } else {
            // closeFDDevice releases fdInterface only when a connection exists, so an interface
            // left without a connection is released here on the new connection.
            if (this.fdInterface != null) {
                fdConnection.releaseInterface(this.fdInterface);
                this.fdInterface = null;
            }

            android.util.Log.d(TAG, device.toString());
            UsbEndpoint InPoint = null, OutPoint = null;
            // The first interface of CDC data class wins; devices without one are rejected below.
            for (int interface_idx = 0, cnt = device.getInterfaceCount(); interface_idx < cnt; interface_idx++) {
                if (device.getInterface(interface_idx).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    this.fdInterface = device.getInterface(interface_idx);
                    Log.i(TAG, "FDInterface:" + interface_idx);
                    break;
                }
            }
            if (this.fdInterface == null) {
                Log.e(TAG, "openFDDevice failed, cannot find CDC interface");
                fdConnection.close();
                fdConnection = null;
                return false;
            }

            // Classifies endpoints by direction only; if several share a direction, the last one
            // found is kept.
            for (int EndPoint_idx = 0, cnt = this.fdInterface.getEndpointCount(); EndPoint_idx < cnt; EndPoint_idx++) {
                UsbEndpoint ep1 = this.fdInterface.getEndpoint(EndPoint_idx);
                if (ep1.getDirection() == UsbConstants.USB_DIR_OUT)
                    OutPoint = ep1;
                else if (ep1.getDirection() == UsbConstants.USB_DIR_IN)
                    InPoint = ep1;
            }
            if (InPoint == null || OutPoint == null) {
                Log.e(TAG, "openFDDevice failed, Cannot find In/Out EndPoint of Interface");
                fdConnection.close();
                fdConnection = null;
                return false;
            }
            // The force flag lets the claim detach a kernel driver bound to the interface; every
            // failure path closes and clears the connection so the slot is left empty.
            boolean result = fdConnection.claimInterface(this.fdInterface, true);
            if (result == false) {
                Log.e(TAG, "openFDDevice failed, claimInterface failed");
                fdConnection.close();
                fdConnection = null;
                return false;
            }
            // The native side gets the raw descriptor plus the OUT and IN endpoint addresses, and
            // the OUT endpoint's maximum packet size as the transfer size.
            int fd = fdConnection.getFileDescriptor();
            OpenCustLcd(fd, OutPoint.getAddress(), InPoint.getAddress(), OutPoint.getMaxPacketSize());
            Log.i(TAG, "openFDDevice OK, fd=" + fd);
        }
        return true;
    }

    /**
     * Releases the interface and calls CloseCustLcd inside try, and closes the connection in
     * finally, so the connection is closed and the slot cleared even if the native close throws.
     */
    void closeFDDevice() {
        try {
            if (this.fdConnection != null) {
                Log.i(TAG, "close FD Device...");
                try {
                    if (this.fdInterface != null) {
                        this.fdConnection.releaseInterface(this.fdInterface);
                        this.fdInterface = null;
                    }
                    this.CloseCustLcd();
                } finally {
                    this.fdConnection.close();
                    this.fdConnection = null;
                }
                Log.i(TAG, "close FD Device ok");
            }
        } catch (Exception er) {
            Log.e(TAG, er.getMessage());
        }
    }

    /**
     * With bIsOpen true the device also has to be wanted by the configuration (FD70 enabled); with
     * false only its vendor and product IDs are matched, as on detach.
     */
    boolean isFDDevice(UsbDevice device, boolean bIsOpen) {
        if (bIsOpen && serviceConfig.isFD70Enabled() == false)
            return false;
        return device != null && isFDDevice(device.getVendorId(), device.getProductId());
    }

    /**
     * The non-printer connection mode must be 4 even when bIsOpen is false, so after the mode
     * changes, a detached non-printer device no longer matches and its slot is not closed by this
     * test.
     */
    boolean isNonPrinterDevice(UsbDevice device, boolean bIsOpen) {
        if (serviceConfig.NonPrinterConfig.getConnMode() != 4) {
            return false;
        }
        if (bIsOpen && serviceConfig.NonPrinterConfig.isEnabled() == false)
            return false;
        return device != null && isNonPrinterDevice(device);
    }

    /**
     * A device matches when its manufacturer name, lowercased and trimmed, equals one of two fixed
     * names and it has at least one printer-class interface; a null manufacturer name gives false.
     */
    public static boolean isNonPrinterDevice(UsbDevice _device) {
        String manufacture = _device.getManufacturerName();
        if (manufacture == null)
            return false;
        manufacture = manufacture.toLowerCase().trim();
        android.util.Log.d(TAG, "manufacture:" + manufacture);
        if (manufacture.equals("jalvelia") || manufacture.equals("hprt")) {
            for (int interface_idx = 0, cnt0 = _device.getInterfaceCount(); interface_idx < cnt0; interface_idx++) {
                if (_device.getInterface(interface_idx).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the AEE device: mode 4 picks the first CDC data interface and mode 0 the first HID
     * interface, then the endpoints are found, the interface claimed and the descriptor passed to
     * OpenUsbCom.
     */
    boolean openUsbDevice(UsbDevice device) {
        Log.i(TAG, "openUsbDevice...");
        closeUsbDevice();
        usbSerialConn = usbManager.openDevice(device);
        if (usbSerialConn == null) {
            Log.e(TAG, "openUsbDevice failed");
            return false;
        }
        if (this.usbSerialInterface != null) {
            usbSerialConn.releaseInterface(this.usbSerialInterface);
            this.usbSerialInterface = null;
        }

        // The interface class to look for follows the AEE connection mode, the same modes
        // isUsbSerialDevice and isHIDDevice test for.
        if (serviceConfig.getAEEConnMode() == 4) {
            //find serial interface
            for (int interface_idx = 0, cnt1 = device.getInterfaceCount(); interface_idx < cnt1; interface_idx++) {
                if (device.getInterface(interface_idx).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    this.usbSerialInterface = device.getInterface(interface_idx);
                    break;
                }
            }
            if (this.usbSerialInterface == null) {
                Log.e(TAG, "openUsbDevice failed, Cannot find CDC Interface");
                usbSerialConn.close();
                usbSerialConn = null;
                return false;
            }
        } else if (serviceConfig.getAEEConnMode() == 0) {
            //find HID interface
            for (int interface_idx = 0, cnt1 = device.getInterfaceCount(); interface_idx < cnt1; interface_idx++) {
                if (device.getInterface(interface_idx).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    this.usbSerialInterface = device.getInterface(interface_idx);
                    break;
                }
            }
            if (this.usbSerialInterface == null) {
                Log.e(TAG, "openUsbDevice failed, Cannot find HID Interface");
                usbSerialConn.close();
                usbSerialConn = null;
                return false;
            }
        }
        // As in openFDDevice, endpoints are picked by direction only and the last of each
        // direction is kept.
        UsbEndpoint InPoint = null, OutPoint = null;
        for (int EndPoint_idx = 0, cnt1 = this.usbSerialInterface.getEndpointCount(); EndPoint_idx < cnt1; EndPoint_idx++) {
            UsbEndpoint ep1 = this.usbSerialInterface.getEndpoint(EndPoint_idx);
            if (ep1.getDirection() == UsbConstants.USB_DIR_OUT)
                OutPoint = ep1;
            else if (ep1.getDirection() == UsbConstants.USB_DIR_IN)
                InPoint = ep1;
        }
        if (InPoint == null || OutPoint == null) {
            Log.e(TAG, "openUsbDevice failed, Cannot find In/Out EndPoint of Interface");
            usbSerialConn.close();
            usbSerialConn = null;
            return false;
        }
        // Forced claim; on failure the connection is closed and the slot cleared, so the slot
        // never holds an unclaimed connection from a failed open.
        boolean bRet = usbSerialConn.claimInterface(this.usbSerialInterface, true);
        if (bRet == false) {
            Log.e(TAG, "openUsbDevice failed, claimInterface failed");
            usbSerialConn.close();
            usbSerialConn = null;
            return false;
        }
        // An exception from the native open returns false, but the connection and interface stay
        // in their fields.
        try {
            int fd = usbSerialConn.getFileDescriptor();
            Log.i(TAG, String.format("openUsbDevice, fd=%d...", fd));
            OpenUsbCom(fd, OutPoint.getAddress(), InPoint.getAddress(), OutPoint.getMaxPacketSize());
            Log.i(TAG, String.format("openUsbDevice OK, fd=%d", fd));
        } catch (Exception er) {
            Log.e(TAG, "openUsbDevice fail:" + er.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Same order as closeFDDevice: release, native CloseUsbCom, then close the connection in
     * finally.
     */
    void closeUsbDevice() {
        try {
            if (this.usbSerialConn != null) {
                Log.i(TAG, "closeUsbDevice...");
                try {
                    if (this.usbSerialInterface != null) {
                        this.usbSerialConn.releaseInterface(this.usbSerialInterface);
                        this.usbSerialInterface = null;
                    }
                    this.CloseUsbCom();
                } finally {
                    this.usbSerialConn.close();
                    this.usbSerialConn = null;
                }
                Log.i(TAG, "closeUsbDevice ok");
            }
        } catch (Exception er) {
            Log.e(TAG, "closeUsbDevice fail:" + er.getMessage());
        }
    }

    /**
     * Opens the non-fiscal printer: picks the first printer-class interface and its bulk
     * endpoints, claims the interface and passes the descriptor to OpenNFPUsbCom.
     */
    boolean openNonPrinterDevice(UsbDevice device) {
        Log.i(TAG, "openNonPrinterDevice...");
        // Does not call closeNonFisPrinter, so an earlier connection is closed here without
        // CloseNFPUsbCom being called.
        if (this.nonPrnConn != null) {
            if (this.nonPrnInterface != null) {
                this.nonPrnConn.releaseInterface(this.nonPrnInterface);
                this.nonPrnInterface = null;
            }
            this.nonPrnConn.close();
        }
        nonPrnConn = this.usbManager.openDevice(device);
        if (nonPrnConn == null) {
            Log.e(TAG, "openNonPrinterDevice failed");
            return false;
        }
        this.nonPrnInterface = null;
        for (int interface_idx = 0, cnt1 = device.getInterfaceCount(); interface_idx < cnt1; interface_idx++) {
            if (device.getInterface(interface_idx).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                this.nonPrnInterface = device.getInterface(interface_idx);
                break;
            }
        }
        if (this.nonPrnInterface == null) {
            Log.e(TAG, "openNonPrinterDevice failed, Cannot find Printer Interface");
            nonPrnConn.close();
            nonPrnConn = null;
            return false;
        }
        UsbEndpoint InPoint = null, OutPoint = null;
        // 配置数据传输对象
        for (int EndPoint_idx = 0, cnt1 = this.nonPrnInterface.getEndpointCount(); EndPoint_idx < cnt1; EndPoint_idx++) {
            UsbEndpoint ep1 = this.nonPrnInterface.getEndpoint(EndPoint_idx);
            // Unlike the FD and AEE paths, only bulk endpoints count here; interrupt or control
            // endpoints are skipped even if their direction matches.
            if (ep1.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep1.getDirection() == UsbConstants.USB_DIR_OUT)
                    OutPoint = ep1;
                else if (ep1.getDirection() == UsbConstants.USB_DIR_IN)
                    InPoint = ep1;
            }
        }
        if (InPoint == null || OutPoint == null) {
            Log.e(TAG, "openUsbDevice failed, Cannot find In/Out EndPoint of Interface");
            nonPrnConn.close();
            nonPrnConn = null;
            return false;
        }
        // Forced claim of the printer interface; on failure the connection is closed and the slot
        // cleared.
        if (this.nonPrnConn.claimInterface(this.nonPrnInterface, true) == false) {
            Log.e(TAG, "openNonPrinterDevice failed, claimInterface failed");
            nonPrnConn.close();
            nonPrnConn = null;
            return false;
        }
        try {
            int fd = this.nonPrnConn.getFileDescriptor();
            Log.i(TAG, String.format("openNonPrinterDevice, fd=%d...", fd));
            OpenNFPUsbCom(fd, OutPoint.getAddress(), InPoint.getAddress(), OutPoint.getMaxPacketSize());
            Log.i(TAG, String.format("openNonPrinterDevice OK, fd=%d", fd));
        } catch (Exception er) {
            Log.e(TAG, "openNonPrinterDevice fail:" + er.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Same release, native close, finally-close order as the other two slots; it also runs from
     * NFPEnableCallBack when the non-printer settings change.
     */
    private void closeNonFisPrinter() {
        try {
            if (this.nonPrnConn != null) {
                Log.i(TAG, "closeNonFisPrinter...");
                try {
                    if (this.nonPrnInterface != null) {
                        this.nonPrnConn.releaseInterface(this.nonPrnInterface);
                        this.nonPrnInterface = null;
                    }
                    this.CloseNFPUsbCom();
                } finally {
                    this.nonPrnConn.close();
                    this.nonPrnConn = null;
                }
                Log.i(TAG, "closeNonFisPrinter ok");
            }
        } catch (Exception er) {
            Log.e(TAG, "closeNonFisPrinter fail:" + er.getMessage());
        }
    }


    /**
     * The AEE HID device is chosen by host text, for example vendor 0x1A2B and product 0x00C4 give
     * "VID_1A2B&PID_00C4", which must equal getAEEHost() exactly, uppercase hex included.
     */
    boolean isHIDDevice(UsbDevice device, boolean bIsOpen) {
        if (bIsOpen && serviceConfig.getAEEConnMode() != 0) {
            return false;
        }
        String curHost = serviceConfig.getAEEHost();
        boolean bRet = device != null &&
                String.format("VID_%04X&PID_%04X", device.getVendorId(), device.getProductId()).equals(curHost);
        return bRet;
    }

    /**
     * Same match as isHIDDevice, but the host text has the form "USB Serial(VID_1A2B&PID_00C4)"
     * and the connection mode must be 4 when bIsOpen is true.
     */
    boolean isUsbSerialDevice(UsbDevice device, boolean bIsOpen) {
        if (bIsOpen && serviceConfig.getAEEConnMode() != 4) {
            return false;
        }
        String curHost = serviceConfig.getAEEHost();
        boolean bRet = (device != null && String.format("USB Serial(VID_%04X&PID_%04X)", device.getVendorId(), device.getProductId()).equals(curHost));
        return bRet;
    }

    /**
     * Errors from Aeedriver_exit are logged and ignored, so stopListening always reaches its wait
     * loop.
     */
    void stopAEEDriver() {
        Log.i(TAG, "Stop AEEDriver...");
        try {
            this.Aeedriver_exit();
        } catch (Exception er) {
            Log.e(TAG, "stopAEEDriver Error," + ExceptionHelper.getErrorMessage(er));
        }
        Log.i(TAG, "Stop AEEDriver Complete");
    }

    /**
     * The log reads "(HTTP)" when disableHTTP is false; the flag reaches the native init as 1 or
     * 0, and a failure is only logged, so the session still counts as active.
     */
    void startAEEDriver(boolean disableHTTP) {
        Log.i(TAG, disableHTTP ? "Start AEEDriver" : "Start AEEDriver(HTTP)");
        try {
            this.AeedriverInit(AEEService.serviceConfig.storeFolder, (disableHTTP ? 1 : 0));
        } catch (Exception er) {
            Log.e(TAG, "Start AEEDriver failed, " + ExceptionHelper.getErrorMessage(er), er);
        }
    }

    /**
     * Shows native status text as a notification only while a session is active, and like
     * showNotify only in debuggable builds; errors are printed rather than passed on.
     */
    private void onNotifyCallBack(String content) {
        if (!active) {
            return;
        }
        Log.i(TAG, "showNotify Notify:" + content);
        try {
            showNotify(content);
        } catch (Exception er) {
            er.printStackTrace();
        }
        Log.i(TAG, "showNotify Notify OK");
    }

    /**
     * Applies new non-printer settings from content, closes the current USB and BleData links for
     * the non-printer, and then reopens them in the newly configured mode.
     */
    public void NFPEnableCallBack(String content) {
        try {
            Log.i(TAG, "NFPEnableCallBack:" + content);
            AEEService.serviceConfig.NonPrinterConfig.paste(content);
            android.util.Log.d(TAG, "NFPEnableCallBack_Close...");
            this.closeNonFisPrinter();
            if (blueToothDatas[1] != null) {
                blueToothDatas[1].stop();
                blueToothDatas[1] = null;
            }
            android.util.Log.d(TAG, "NFPEnableCallBack_Close ok");
            // Mode 4 rescans for non-printer USB devices only, and mode 3 builds a new BleData on
            // slot 1; with other modes or when disabled, the non-printer stays closed.
            if (AEEService.serviceConfig.NonPrinterConfig.isEnabled()) {
                switch (AEEService.serviceConfig.NonPrinterConfig.getConnMode()) {
                    case 4:
                        openUSBWatcher(true);
                        break;
                    case 3:
                        if (blueToothDatas[1] != null) {
                            blueToothDatas[1].stop();
                            blueToothDatas[1] = null;
                        }
                        BleData.checkPermittions(context);
                        blueToothDatas[1] = new BleData(context, "BLE_NPrinter", AEEService.serviceConfig.NonPrinterConfig.getRemoteHost());
                        // Started with 0 here, where startListening passes 1000 for the same slot.
                        blueToothDatas[1].start(0);
                        break;
                }
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Plays the notice sound whatever audioType is given.
     */
    public void PlayAudioCallBack(int audioType) {
        android.util.Log.d(TAG, "PlayAudioCallBack...");
        SoundHelper.playNotice();
        android.util.Log.d(TAG, "PlayAudioCallBack complete");
    }

    /**
     * Handles three broadcasts: a permission result opens the device it was for, an attach asks
     * for permission, and a detach closes the matching slot.
     */
    public class USBReceiver extends BroadcastReceiver {
        final static String TAG = "USBReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device tests run in the order FD, AEE serial or HID, non-printer, and only the
            // first match is opened; a denied grant is logged and nothing is opened.
            if (ACTION_USB_PERMISSION.equals(action)) {
                Log.i(AEEService.TAG, "Access...");
                UsbDevice _device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                android.util.Log.d(TAG, _device == null ? "NULL" : _device.toString());
                if (isFDDevice(_device, true)) {
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.e(TAG, "Usb(FD) Permissions Deny");
                        return;
                    }
                    openFDDevice(_device);
                } else if (isUsbSerialDevice(_device, true) || isHIDDevice(_device, true)) {
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.e(TAG, "Usb(AEE) Permissions Deny");
                        return;
                    }
                    openUsbDevice(_device);
                } else if (isNonPrinterDevice(_device, true)) {
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.e(TAG, "Usb(NON-FISCAL Printer) Permissions Deny");
                        return;
                    }
                    openNonPrinterDevice(_device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attached device that the current configuration wants goes through
                // requestUsbPermission, which opens it at once or asks the user.
                UsbDevice _device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (_device == null)
                    return;
                Log.i(TAG, "USB Insert: " + _device.toString());
                if (isFDDevice(_device, true) || isUsbSerialDevice(_device, true) || isHIDDevice(_device, true) || isNonPrinterDevice(_device, true)) {
                    requestUsbPermission(_device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice _device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (_device == null)
                    return;
                Log.i(TAG, "USB reject: " + _device.toString());
                // Detach uses bIsOpen false, so a device is still closed even if the settings no
                // longer enable it; the non-printer test still requires mode 4.
                if (isFDDevice(_device, false)) {
                    closeFDDevice();
                } else if (isUsbSerialDevice(_device, false) || isHIDDevice(_device, false)) {
                    closeUsbDevice();
                } else if (isNonPrinterDevice(_device, false)) {
                    closeNonFisPrinter();
                }
            }
        }

        /**
         * With permission already held, the device is opened at once under the service monitor and
         * only while a session is active; otherwise a permission request is posted and onReceive
         * opens the device when the result arrives.
         */
        private void requestUsbPermission(UsbDevice _device) {
            try {
                if (usbManager.hasPermission(_device)) {
                    android.util.Log.d(TAG, "requestUsbPermission:" + _device.toString());
                    synchronized (AEEService.this) {
                        if (!active)
                            return;
                        if (isFDDevice(_device, true)) {
                            openFDDevice(_device);
                        } else if (isUsbSerialDevice(_device, true) || isHIDDevice(_device, true)) {
                            openUsbDevice(_device);
                        } else if (isNonPrinterDevice(_device, true)) {
                            openNonPrinterDevice(_device);
                        }
                    }
                } else {
                    // The permission request is posted from a new thread; the result comes back
                    // later as an ACTION_USB_PERMISSION broadcast.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent usbIntent = new Intent(ACTION_USB_PERMISSION);
                            usbIntent.setPackage(getPackageName());
                            // setPackage makes the intent explicit to this app, FLAG_MUTABLE lets
                            // UsbManager add the device and grant extras that onReceive reads, and
                            // the device ID as request code gives each device its own
                            // PendingIntent.
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, _device.getDeviceId(), usbIntent, PendingIntent.FLAG_MUTABLE);
                            usbManager.requestPermission(_device, permissionIntent);
                        }
                    }).start();
                    Log.i(TAG, "Require USB Permittion...");
                }
            } catch (Exception er) {
                er.printStackTrace();
                Log.e(TAG, "Require USB Permittion fail," + er.getMessage());
            }
        }
    }

    /**
     * Matches exactly two fixed vendor and product ID pairs, with no configuration check; the
     * instance isFDDevice adds the FD70 check on top.
     */
    static public boolean isFDDevice(int vendorId, int productId) {
        boolean bRet = (productId == 0x1005 && vendorId == 0x2207) || (productId == 0x572A && vendorId == 0x483);
        return bRet;
    }

}
