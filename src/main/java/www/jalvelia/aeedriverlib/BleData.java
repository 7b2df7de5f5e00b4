/*
 * Bridges local clients on an Android LocalServerSocket to one bonded Bluetooth device, using
 * either a classic BluetoothSocket or a GATT link through BleGattManager. start opens the server
 * socket, and startBLEServer then runs two single-thread executors. One retries createBLESocket
 * every second. The other accepts local clients and hands each one to handleClient, which copies
 * bytes in both directions on two threads until one side ends. lockerBLESocket serializes opening
 * and locked closing of the link, and waitLock counts the executor tasks that are running. stop
 * clears active, wakes the blocking accept with a throwaway connection, closes everything and
 * shuts both executors down.
 */
package www.jalvelia.aeedriverlib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class BleData {

    static final String TAG_AEE = "BLE_AEE";

    static final String TAG_NonFiscalPrinter = "BLE_NPrinter";

    /**
     * Size of the copy buffer for each direction, so a single read or write moves at most 2048
     * bytes.
     */
    static final int MAX_BUFFER_LEN = 2048;
    ExecutorService serviceExecutor = null;
    ScheduledExecutorService serviceFixedExecutor = null;
    static final int BluetoothCheckerThreadInitialDelayMS = 0;
    /**
     * With a fixed delay, the first check runs at once and each later check starts 1000 ms after
     * the previous one finished, so slow connects never overlap.
     */
    static final int BluetoothCheckerThreadIntervalMS = 1000;

    /**
     * Set by startBLEServer and cleared by stop; isActive also requires AEEService.active.
     */
    boolean active;
    /**
     * True only after a successful connect, and cleared first thing in closeLastBleSocket;
     * checkBLEConn needs both this flag and a live link to report a connection.
     */
    boolean bleActive;
    /**
     * findBleDevice searches this string for "(" + device address + ")", so it must hold the
     * target address wrapped in parentheses.
     */
    String bleAddress;
    BluetoothDevice device;
    BluetoothSocket socket;
    ReentrantLock lockerBLESocket = new ReentrantLock();

    Context context;

    LocalServerSocket server;
    /**
     * Compared with TAG_AEE to pick the server socket name and the pump thread names.
     */
    String TAG;
    /**
     * Incremented and decremented around each executor task body, so stop can see whether any task
     * is still running.
     */
    AtomicInteger waitLock = new AtomicInteger(0);
    BleGattManager gattManager = null;
    /**
     * Chosen per device in createBLESocket, and read by checkBLEConn and handleClient to pick the
     * GATT or the socket path.
     */
    boolean isBleGattMode = false;
    public BleData(Context context, String TAG, String bleAddress)
    {
        active = false;
        bleActive = false;
        this.context = context;
        this.TAG = TAG;
        this.bleAddress = bleAddress;
    }

    /**
     * Requires server to be open already, since the accept loop calls server.accept(); start
     * ensures this. The executors are created only when null, and each call schedules a new
     * checker task.
     */
    void startBLEServer() {
        active = true;
        if (serviceExecutor == null)
            serviceExecutor = Executors.newFixedThreadPool(1);
        if (serviceFixedExecutor == null)
            serviceFixedExecutor = Executors.newScheduledThreadPool(1);
        // Periodically checks and (re)opens the Bluetooth connection
        serviceFixedExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                waitLock.incrementAndGet();
                try {
                    // A 10 ms lock timeout means a tick gives up when another caller holds the
                    // lock, and the next tick retries a second later.
                    createBLESocket("CheckBluetoothSocket",10);
                } catch (Exception e) {
                    Log.e(TAG,String.format("createBLESocket(Looper) fail,%s",ExceptionHelper.getErrorMessage(e)));
                } finally {
                    waitLock.decrementAndGet();
                }
            }
        }, BluetoothCheckerThreadInitialDelayMS, BluetoothCheckerThreadIntervalMS, TimeUnit.MILLISECONDS);

        serviceExecutor.execute(new Runnable()  {
            public void run() {
                waitLock.incrementAndGet();
                try {
                    // handleClient returns only after both pump threads end, so clients are served
                    // one at a time. During stop, the wake-up connection is accepted and closed by
                    // handleClient because isActive is false, and then this loop exits.
                    while (active) {
                        try {
                            LocalSocket localSocket = null;
                            localSocket = server.accept();
                            handleClient(localSocket);
                        } catch (Exception e) {
                            // Any accept failure ends the loop, which happens once stop has closed
                            // the server; the message is logged only when another task is also
                            // counted.
                            if (waitLock.get()>1)
                                Log.e(TAG, String.format("[Cnt:%d]Main Loop %s OK", waitLock.get(),e.getMessage()));
                            break;
                        }
                    }
                } finally {
                    waitLock.decrementAndGet();
                }
            }
        });

    }

    /**
     * Polls every 10 ms for up to timeout ms, returning true as soon as bleActive is set and the
     * current link reports connected. For example, a timeout of 500 with no link gives about 50
     * polls before false. Any exception ends the poll with false.
     */
    boolean checkBLEConn(int timeout,boolean lockMethord,String caller)
    {
        try {
            long i = 0;
            long t0 = System.currentTimeMillis();
            while (t0 + timeout >= System.currentTimeMillis())
            {
                try {
                    if (device == null)
                        device = findBleDevice(false);
                    if (device == null) {
                        // On the third pass with no bonded device found (i is 0, 1, then 2), the
                        // stale link is closed using the caller's locking mode and the check fails
                        // early.
                        if (i++ == 2) {
                            closeLastBleSocket(lockMethord);
                            return false;
                        }
                        Thread.sleep(10);
                        continue;
                    }
                    boolean connected;

                    // getBluetoothAdapter throws instead of returning null, so a missing adapter
                    // lands in the catch and ends the poll with false.
                    boolean bleOn = getBluetoothAdapter(context) != null;
                    if(bleOn)
                    {
                        if (isBleGattMode) {
                            connected = (gattManager != null && gattManager.isConnected());
                        } else {
                            connected = BlueToothConnectHelper.isConnected(socket);
                        }
                    }else {
                        connected = false;
                    }
                    if (bleActive && connected) {
                        return true;
                    }
                    Thread.sleep(10);
                } catch (Exception ef) {
                    break;
                }
            }
        } catch (Exception ef) {

        }
        return false;
    }

    /**
     * Returns true if the link is already up or was opened now. A lock that cannot be taken within
     * timeout ms, an inactive instance, or any failure along the way gives false.
     */
    boolean createBLESocket(String caller,int timeout) {
        if (!isActive())
        {
            Log.e(TAG, "createBLESocket fail,Active = false");
            return false;
        }
        try {
            if (lockerBLESocket.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                try {
                    if(!"CheckBluetoothSocket".equals(caller)) {
                        android.util.Log.d(TAG, "createBLESocket..." + caller);
                    }
                    // Passes false because this thread already holds lockerBLESocket, so a close
                    // inside the check does not try to lock again.
                    if (bleActive && checkBLEConn(500,false,caller)) {
                        // This early return lies outside the try/finally below, so it has to
                        // release the lock itself.
                        lockerBLESocket.unlock();
                        return true;
                    }
                    // Drops any previous link before reconnecting; when a link existed, this
                    // includes a 1000 ms pause inside closeLastBleSocket.
                    closeLastBleSocket(false);
                    Log.i(TAG, String.format("createBLESocket - Trying to Open the device(%s). Caller:%s",bleAddress,caller));
                    // The finally releases the lock on every exit from here on, including the
                    // early false returns and exceptions thrown by connect.
                    try {
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
                        // After asking the adapter to enable, waits up to 10 × 100 ms = 1 s,
                        // stopping early once it is enabled or the instance is deactivated.
                        if (!bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.enable();
                            for (int i = 0;i<10;++i) {
                                _sleep(100);
                                if (!isActive() || bluetoothAdapter.isEnabled()) {
                                    break;
                                }
                            }
                        }
                        if (!isActive()) {
                            Log.e(TAG, "DeActive, Exit");
                            return false;
                        }
                        if (!bluetoothAdapter.isEnabled()) {
                            Log.e(TAG, "Enable BLE Adapter failed");
                            return false;
                        }
                        // Discovery is cancelled before connecting, followed by a 500 ms wait.
                        if (bluetoothAdapter.isDiscovering()) {
                            Log.i(TAG, "Canceling Discovery...");
                            bluetoothAdapter.cancelDiscovery();
                            _sleep(500);
                        }
                        // Passing true starts an SDP UUID fetch on the matched device. The device
                        // is returned without waiting for that fetch to finish.
                        device = findBleDevice(true);
                        if (device == null) {
                            Log.e(TAG, "createBLESocket -Create BLE socket failed, the bounded device not found!");
                            return false;
                        }
                        isBleGattMode = BlueToothConnectHelper.isBleGattMode(device);
                        Log.i(TAG, String.format("Connect %s by %s...", bleAddress,isBleGattMode?"BLEGatt":"BLESocket"));
                        // In GATT mode, any earlier manager is closed and replaced. A failed
                        // connect throws, is caught below, and returns false with the lock
                        // released.
                        if (isBleGattMode) {
                            if (gattManager != null)
                                gattManager.close();
                            gattManager = new BleGattManager(context);
                            if (!gattManager.connectGatt(device))
                                throw new IOException("GATT connect failed");
                        } else {
                            BluetoothSocket socket = BlueToothConnectHelper.connect(device);
                            // The socket field is published under the monitor that the unlocked
                            // close path also uses.
                            synchronized (this) {
                                this.socket = socket;
                            }
                        }
                        // Set only after a connect succeeds.
                        bleActive = true;
                        Log.i(TAG, String.format("createBLESocket - Connect %s OK(Caller:%s)", bleAddress,caller));
                    }finally{
                        lockerBLESocket.unlock();
                    }
                    return true;
                } catch (Exception e1) {
                    Log.e(TAG, "createBLESocket failed, " + ExceptionHelper.getErrorMessage(e1));
                    return false;
                }
            }
            Log.e(TAG, "createBLESocket - Failed to lock mutex, returning. Caller:"+caller);
            return false;
        }catch (Exception e) {
            Log.e(TAG, "createBLESocket failed, " + ExceptionHelper.getErrorMessage(e));
            return false;
        }
    }

    /**
     * Clears bleActive first so that concurrent checkBLEConn calls report no link. With locking
     * true, it blocks on lockerBLESocket without a timeout, for callers that do not hold it. With
     * false, it uses the object monitor, for callers already inside the lock. If nothing is open
     * it returns at once, skipping the final 1000 ms sleep.
     */
    private void closeLastBleSocket(boolean locking) {
        bleActive = false;
        if (isBleGattMode) {
            {
                if (gattManager == null)
                    return;
                if (locking) {
                    Log.i(TAG, "LockClose BLE GATT...");
                    lockerBLESocket.lock();
                    try {
                        // Checked again under the lock, because another thread may have closed the
                        // manager while this one waited.
                        if(gattManager != null) {
                            gattManager.close();
                            gattManager = null;
                        }
                    }finally {
                        lockerBLESocket.unlock();
                        Log.i(TAG, "LockClose BLE GATT complete");
                    }
                }else {
                    Log.i(TAG, "Close BLE GATT...");
                    synchronized (this) {
                        gattManager.close();
                        gattManager = null;
                    }
                    Log.i(TAG, "Close BLE GATT complete");
                }
            }
        }else {
            if (socket == null)
                return;
            if (locking) {
                Log.i(TAG, "LockClose BLE socket...");
                lockerBLESocket.lock();
                try {
                    BlueToothConnectHelper.close(socket);
                    socket = null;
                }finally {
                    lockerBLESocket.unlock();
                    Log.i(TAG, "LockClose BLE socket complete");
                }
            }else {
                Log.i(TAG, "Close BLE socket...");
                synchronized (this) {
                    BlueToothConnectHelper.close(socket);
                    socket = null;
                }
                Log.i(TAG, "Close BLE socket complete");
            }
        }
        _sleep(1000);
    }

    /**
     * Closes only a socket that is still connected. Failures are logged, not thrown, so callers
     * can call this more than once from several threads.
     */
    void closeLocalSocket(LocalSocket localSocket) {
        if (localSocket != null&&localSocket.isConnected()) {
            try {
                String sId = String.valueOf(localSocket.hashCode());
                android.util.Log.d(TAG, String.format("closeLocalSocket(%s)...",sId));
                localSocket.close();
                Log.i(TAG, String.format("closeLocalSocket(%s) OK",sId));
            } catch (Exception ex) {
                Log.e(TAG, String.format("closeLocalSocket(%s) Error, %s",String.valueOf(localSocket.hashCode()),ExceptionHelper.getErrorMessage(ex)));
            }
        }
    }

    /**
     * Used when an error came from the Bluetooth side, so the next client gets a freshly opened
     * link.
     */
    private void closeBothSockets(LocalSocket localSocket) {
        closeLocalSocket(localSocket);
        closeLastBleSocket(true);
    }

    boolean isAEE() {
        return TAG_AEE.equals(TAG);
    }

    /**
     * Returns the first bonded device whose parenthesised address occurs in bleAddress. It returns
     * null when none matches, when the bonded set is null, or on any exception, such as a missing
     * adapter.
     */
    BluetoothDevice findBleDevice(boolean needUuid) {
        try {
            Set<BluetoothDevice> bondedDevices = getBluetoothAdapter(context).getBondedDevices();
            if (bondedDevices == null)
                return null;

            for (BluetoothDevice bluetoothDevice: bondedDevices
                    ) {

                if (!bleAddress.contains(String.format("(%s)",bluetoothDevice.getAddress())))
                    continue;
                if (needUuid) {
                    bluetoothDevice.fetchUuidsWithSdp();
                }

                return bluetoothDevice;
            }

            return null;
        } catch (Exception e) {
            Log.e(TAG, "findBleDevice Error,"+ExceptionHelper.getErrorMessage(e));
            return null;
        }
    }

    final void handleClient(LocalSocket localSocket) {
        if (!isActive()) {
            closeLocalSocket(localSocket);
            return;
        }

        // 初始化客户端标识
        final String clientId = "CLIENT" + String.valueOf(localSocket.hashCode());
        Log.i(TAG, "[" + clientId + "] client connected");

        // BLE连接检查
        if (!checkBLEConn(500, true, "serviceExecutor")) {
            Log.e(TAG, "[CLIENT" + clientId + "] reject: BLE not ready");
            closeLocalSocket(localSocket);
            return;
        }
        try {
            // The 1 s read timeout lets the local reader wake up regularly to check keepRunning
            // and isActive; isTimeoutError then treats the timeout as a retry.
            localSocket.setSoTimeout(1000);
        } catch (IOException e) {
            Log.e(TAG, "["+ clientId + "] reject: setSoTimeout failed");
            closeLocalSocket(localSocket);
            return;
        }
        // 共享标志位
        final AtomicBoolean keepRunning = new AtomicBoolean(true);
        // An array lets each lambda reach the other thread, even though the second thread is
        // created after the first lambda.
        final Thread[] threads = new Thread[2];

        // BLE到本地的线程
        threads[0] = new Thread(() -> {
            final String threadName = Thread.currentThread().getName();
            try {
                // 初始化BLE流
                final InputStream bleIs = isBleGattMode ? gattManager.inputStream : socket.getInputStream();
                final OutputStream localOs = localSocket.getOutputStream();
                byte[] buffer = new byte[MAX_BUFFER_LEN];
                int bytesRead;

                while (isActive() && keepRunning.get()) {
                    // A classic socket's read ignores interrupt, so it is entered only with data
                    // waiting or once the link is gone.
                    if (!isBleGattMode && bleIs.available() == 0 && BlueToothConnectHelper.isConnected(socket)) {
                        // With no data waiting, the loop checks keepRunning again about every 10
                        // ms, and that is how this thread notices the other side has ended.
                        Thread.sleep(10);
                        continue;
                    }
                    bytesRead = bleIs.read(buffer);

                    // 有效数据处理
                    if (bytesRead == -1) {
                        Log.e(TAG, String.format("[%s] BLE closed normally", threadName));
                        closeBothSockets(localSocket);
                        break;
                    }
                    if (bytesRead > 0) {
                        Log.i(TAG, threadName + ":" + BufHelper.bufToHex(buffer, 0, bytesRead, ' '));
                        localOs.write(buffer, 0, bytesRead);
                        localOs.flush();
                    }
                }

            } catch (IOException e) {
                // If keepRunning is already false, the other thread ended the session and caused
                // this error, so nothing is logged or closed a second time.
                if (keepRunning.get()) {
                    // 精准判断错误来源
                    if (isBluetoothSocketError(e)) {
                        Log.e(TAG, String.format("[%s]Process %s ble IOEror: %s",threadName,clientId, e.getMessage()));
                        closeBothSockets(localSocket);
                    } else {
                        Log.e(TAG, String.format("[%s]Process %s local IOEror: %s",threadName,clientId, e.getMessage()));
                        closeLocalSocket(localSocket);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("[%s] error: %s",threadName, e.getMessage()));
                closeLocalSocket(localSocket);
            } finally {
                keepRunning.set(false);
                if (threads[1] != null && threads[1].isAlive())
                    threads[1].interrupt();
                android.util.Log.d(TAG, String.format("[%s] bleToLocalThread exit",threadName));
            }
        }, (isAEE() ? "AEE2Driver-":"NP2Driver-") + clientId);

        // 本地到BLE的线程
        threads[1] = new Thread(() -> {
            final String threadName = Thread.currentThread().getName();
            try {
                final InputStream localIs = localSocket.getInputStream();
                final OutputStream bleOs = isBleGattMode ? gattManager.outputStream : socket.getOutputStream();
                byte[] buffer = new byte[MAX_BUFFER_LEN];
                int bytesRead;

                while (isActive() && keepRunning.get()) {
                    try {
                        // Blocks for up to 1 s because of the timeout set above.
                        bytesRead = localIs.read(buffer);
                    } catch (IOException e) {
                        // A timeout simply loops back, checking the flags again; any other error
                        // is rethrown to the handler below.
                        if (isTimeoutError(e)) continue;
                        throw e;
                    }

                    // The client closed its end. Only the local socket is closed, and the
                    // Bluetooth link stays up for the next client.
                    if (bytesRead == -1) {
                        android.util.Log.w(TAG, String.format("[%s] LocalSocket closed normally", threadName));
                        closeLocalSocket(localSocket);
                        break;
                    }

                    if (bytesRead > 0) {
                        Log.i(TAG, threadName + ":" + BufHelper.bufToHex(buffer, 0, bytesRead, ' '));
                        bleOs.write(buffer, 0, bytesRead);
                        bleOs.flush();
                    }
                }
            } catch (IOException e) {
                if (keepRunning.get()) {
                    // 精准判断错误来源
                    if (isBluetoothSocketError(e)) {
                        Log.e(TAG, String.format("[%s]BLE IO error: %s",threadName, e.getMessage()));
                        closeBothSockets(localSocket);
                    } else {
                        Log.e(TAG, String.format("[%s]local IO error: %s",threadName, e.getMessage()));
                        closeLocalSocket(localSocket);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("[%s]error: %s",threadName, e.getMessage()));
                closeLocalSocket(localSocket);
            } finally {
                keepRunning.set(false);
                if (threads[0] != null && threads[0].isAlive())
                    threads[0].interrupt();
                android.util.Log.d(TAG, String.format("[%s]localToBleThread exit",threadName));
            }
        }, (isAEE() ? "Driver2AEE-":"Driver2NP-") + clientId);

        // 启动线程
        threads[0].start();
        threads[1].start();

        // 等待线程结束
        try {
            threads[0].join();
            threads[1].join();
        } catch (InterruptedException e) {
            // An interrupted wait closes the local socket, which makes both pump threads fail or
            // see end-of-stream and then exit.
            closeLocalSocket(localSocket);
        }

        android.util.Log.d(TAG, "[" + clientId + "] handling finished");
    }


    /**
     * Checks the stack trace first for any frame whose class name contains "bluetoothsocket", then
     * falls back to keywords in the message. For example, "Broken pipe" thrown by a local write
     * matches neither, so only the local socket is closed.
     */
    private boolean isBluetoothSocketError(IOException e) {
        // 通过堆栈跟踪判断错误来源
        for (StackTraceElement ste : e.getStackTrace()) {
            if (ste.getClassName().toLowerCase().contains("bluetoothsocket")) {
                return true;
            }
        }

        // 检查常见蓝牙错误特征
        String message = e.getMessage();
        if (message == null) return false;

        message = message.toLowerCase();
        return message.contains("bt") ||
                message.contains("bluetooth") ||
                message.contains("rfcomm") ||
                message.contains("connection refused") ||
                message.contains("host unreachable");
    }

    /**
     * Both this instance's flag and the AEEService.active flag must be set.
     */
    boolean isActive()
    {
        return active && AEEService.active;
    }
    /**
     * Restarts cleanly if a server already exists. When TAG is the TAG_AEE constant itself, the
     * first socket name is used; otherwise the second. It then sleeps startDelay ms when that
     * value is positive.
     */
    public void start(int startDelay) throws Exception {
        if (server != null) {
            stop();
        }
        server = new LocalServerSocket(TAG_AEE == TAG ? "www.jalvelia.aeedriverlib.serversocket" : "www.jalvelia.aeedriverlib.serversocket1");
        startBLEServer();
        if (startDelay > 0)
            _sleep(startDelay);
    }

    /**
     * active is cleared first so every loop and check sees the stop. The link is closed with
     * locking, so a connect in progress finishes before the close. If tasks are still counted,
     * stop waits 100 ms once and then carries on. shutdown does not interrupt running tasks, and
     * the executors are nulled so that the next start creates new ones.
     */
    public void stop() {
        active = false;
        Log.i(TAG, "Stop BLE server...");
        if (server != null) {
            // Connect once to wake up the blocking accept()
            try {
                // accept() does not react to active, so a throwaway connection makes it return and
                // lets the loop see the cleared flag.
                LocalSocket localSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
                localSocket.connect(server.getLocalSocketAddress());
                localSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                closeLastBleSocket(true);
                server.close();
            } catch (Exception ex) {
                Log.e(TAG, "Stop BLE server fail, "+ExceptionHelper.getErrorMessage(ex));
            }
            server = null;
        }
        String msg = "";
        if (waitLock.get()!=0) {
            msg = ">>" + waitLock.get();
            Log.i(TAG, "Stop"+msg);
            _sleep(100);
            msg = "Force Stop";
            Log.e(TAG,msg);
        }
        if (serviceExecutor != null) {
            serviceExecutor.shutdown();
            serviceExecutor = null;
        }
        if (serviceFixedExecutor != null) {
            serviceFixedExecutor.shutdown();
            serviceFixedExecutor = null;
        }
        Log.i(TAG,"Ble server Stoped");
    }

    /**
     * An interrupt ends the sleep early and is only logged, never rethrown.
     */
    public static void _sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            android.util.Log.e("BleData", "_sleep Error,"+ExceptionHelper.getErrorMessage(e));
        }
    }

    /**
     * Never returns null: a missing BluetoothManager or adapter throws instead.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) throws Exception {

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);//获取蓝牙适配器
        if (bluetoothManager == null) {
            throw new Exception("Create BluetoothManager Error");
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new Exception("Create BluetoothAdapter Error");
        }
        return bluetoothAdapter;
    }

    /**
     * Builds the permission list for the running API level, then throws once, listing every
     * missing permission. For example, if BLUETOOTH_SCAN and BLUETOOTH_CONNECT are missing, the
     * text after the colon is
     * "android.permission.BLUETOOTH_SCAN,android.permission.BLUETOOTH_CONNECT", because
     * substring(1) drops the leading comma.
     */
    public static void checkPermittions(Context context) throws Exception {
        if (getBluetoothAdapter(context) == null) {
            return;
        }
        List<String> blePermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            blePermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            blePermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            blePermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            //lower API version older than Header of S need these permition
            blePermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            blePermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            blePermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        StringBuilder missPermissions = new StringBuilder();
        for (String blePermission : blePermissions
        ) {
            if (ActivityCompat.checkSelfPermission(context, blePermission) != PackageManager.PERMISSION_GRANTED)
                missPermissions.append("," + blePermission);
        }
        if (missPermissions.length() > 0) {
            throw new Exception(context.getString(R.string.NoPermittions) + ":" + missPermissions.substring(1));
        }
    }

    /**
     * Matches case-insensitively on the exception message, and a null message counts as not a
     * timeout. The handleClient local reader uses this to tell its 1 s SoTimeout apart from real
     * errors.
     */
    static boolean isTimeoutError(IOException e) {
        String message = e.getMessage();
        if (message == null) return false;
        message = message.toLowerCase();
        return message.contains("eagain") ||    // errno 11
                message.contains("try again") ||  // 错误描述
                message.contains("timed out") ||  // 超时描述
                message.contains("etimedout");    // 超时错误码
    }

}
