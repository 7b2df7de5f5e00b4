/*
 * Drives Android's BluetoothGatt directly. Scanning reports devices through IBleCallback, and
 * connect opens an LE link. Connection, discovery, read, write and notification events are posted
 * to the main thread before reaching the callback. Reads, writes and notification enables go
 * through operationQueue so only one GATT request is outstanding at a time. Each queued op either
 * starts a request whose completion callback calls finishOperation, or calls finishOperation
 * itself when the request cannot start; finishOperation then posts executeNext. A disconnect
 * closes gatt and releases any op in progress so the queue keeps moving.
 */
package www.jalvelia.aeedriverlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * Standard Client Characteristic Configuration Descriptor, written to make the peer send
     * notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString(
            "00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private IBleCallback callback;
    /**
     * Pending GATT ops and whether one is in flight; they run strictly one after another because a
     * request issued while another is pending fails to start.
     */
    private final Queue<Runnable> operationQueue = new LinkedList<>();
    private boolean operationInProgress = false;
    /**
     * Every IBleCallback event from the GATT callback and every executeNext call after the first
     * is posted here, so client code and queue advances run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BleManager(Context context, IBleCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        // Uses the passed context only to look up the system service; just the application context
        // is kept.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bm.getAdapter();
    }

    // ======================== Scan ========================
    public void startScan() {
        startScan(null);
    }

    public void startScan(String deviceName) {
        // The scanner is looked up on first use and reused by stopScan.
        if (scanner == null) scanner = adapter.getBluetoothLeScanner();

        List<ScanFilter> filters = new ArrayList<>();
        // With no name the filter list stays empty and every advertising device is reported; with
        // a name, only devices advertising exactly that name.
        if (deviceName != null) {
            filters.add(new ScanFilter.Builder().setDeviceName(deviceName).build());
        }

        // Low-latency mode scans continuously for the quickest results at a higher power cost.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        scanner.startScan(filters, settings, scanCallback);
        android.util.Log.d(TAG, "Scan started");
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            android.util.Log.d(TAG, "Scan stopped");
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Takes the advertised name when a scan record exists, else the cached device name; a
            // scan record without a name still yields "Unknown".
            String name = result.getScanRecord() != null
                    ? result.getScanRecord().getDeviceName()
                    : device.getName();
            if (name == null) name = "Unknown";

            // Each matching advertisement is reported, so the same device can be found many times.
            callback.onDeviceFound(device, result.getRssi(), name);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
        }
    };

    // ======================== Connect ========================
    public void connect(BluetoothDevice device) {
        // Stops scanning so no further devices are reported once one is chosen.
        stopScan();
        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces LE even
        // on dual-mode devices; results arrive in gattCallback.
        gatt = device.connectGatt(context, false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // Only requests the disconnect; the resulting state change closes gatt.
        if (gatt != null) gatt.disconnect();
    }

    public void close() {
        if (gatt != null) {
            // Releasing the client and nulling gatt makes later getCharacteristic calls return
            // null, so queued ops finish without a request.
            gatt.close();
            gatt = null;
        }
    }

    // ======================== GATT Callback ========================
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                android.util.Log.d(TAG, "Connected \u2014 discovering services");
                // Discovery starts right after connecting; onConnected is reported at once, and
                // the services follow in onServicesDiscovered.
                gatt.discoverServices();
                mainHandler.post(() -> callback.onConnected(g));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                android.util.Log.d(TAG, "Disconnected");
                // Closing frees the client, and finishing the in-flight op keeps the queue moving,
                // since its completion callback will never come.
                close();
                if (operationInProgress) finishOperation();
                mainHandler.post(() -> callback.onDisconnected());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful discovery is logged and reported; other statuses produce no
                // callback.
                for(BluetoothGattService s:g.getServices()) android.util.Log.d(TAG,s.toString());
                mainHandler.post(() ->
                        callback.onServicesDiscovered(g.getServices()));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch,
                                         byte[] value, int status) {
            // Finishing first lets the next queued op start whatever the read's status; failed
            // reads are not reported.
            finishOperation();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(() ->
                        callback.onCharacteristicRead(ch.getUuid(), value));
            }
        }

        // API < 33
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch,
                                         int status) {
            // Older platforms deliver the value on the characteristic itself, so it is taken from
            // there and handled by the newer overload.
            onCharacteristicRead(g, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch,
                                          int status) {
            // Writes are reported whether or not they succeeded, with success meaning
            // GATT_SUCCESS.
            finishOperation();
            mainHandler.post(() ->
                    callback.onWriteComplete(ch.getUuid(),
                            status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch,
                                            byte[] value) {
            // Notifications are not queued ops, so they do not call finishOperation.
            mainHandler.post(() ->
                    callback.onCharacteristicChanged(ch.getUuid(), value));
        }

        // API < 33
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, ch.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc,
                                      int status) {
            // Ends the CCCD write started by enableNotifications; its status is neither checked
            // nor reported.
            finishOperation();
        }
    };

    // ======================== Read / Write / Notify ========================
    public void readCharacteristic(UUID serviceUuid, UUID charUuid) {
        enqueue(() -> {
            BluetoothGattCharacteristic ch = getCharacteristic(serviceUuid, charUuid);
            // A missing characteristic or a read that cannot start finishes at once, so the queue
            // does not wait for a callback that will not come.
            if (ch != null) { if (!gatt.readCharacteristic(ch)) finishOperation(); }
            else finishOperation();
        });
    }

    public void writeCharacteristic(UUID serviceUuid, UUID charUuid, byte[] data) {
        enqueue(() -> {
            BluetoothGattCharacteristic ch = getCharacteristic(serviceUuid, charUuid);
            if (ch != null) {
                // From API 33 the value is passed directly and success is a status code; older
                // APIs store the value on the characteristic and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (gatt.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            != BluetoothStatusCodes.SUCCESS) finishOperation();
                } else {
                    ch.setValue(data);
                    if (!gatt.writeCharacteristic(ch)) finishOperation();
                }
            } else finishOperation();
        });
    }

    public void enableNotifications(UUID serviceUuid, UUID charUuid) {
        enqueue(() -> {
            BluetoothGattCharacteristic ch = getCharacteristic(serviceUuid, charUuid);
            if (ch == null) { finishOperation(); return; }

            // Turns on local delivery of notifications; the peer only sends them once its CCCD is
            // written below.
            gatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor desc = ch.getDescriptor(CCCD_UUID);
            if (desc != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            != BluetoothStatusCodes.SUCCESS) finishOperation();
                } else {
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(desc)) finishOperation();
                }
            } else finishOperation();
        });
    }

    // ======================== 内部工具 ========================
    private BluetoothGattCharacteristic getCharacteristic(UUID svcUuid, UUID chUuid) {
        // Returns null when not connected or when the service or characteristic is missing, which
        // makes the calling op finish without a request.
        if (gatt == null) return null;
        BluetoothGattService svc = gatt.getService(svcUuid);
        if (svc == null) { android.util.Log.w(TAG, "Service not found: " + svcUuid); return null; }
        BluetoothGattCharacteristic ch = svc.getCharacteristic(chUuid);
        if (ch == null) android.util.Log.w(TAG, "Characteristic not found: " + chUuid);
        return ch;
    }

    private void enqueue(Runnable op) {
        operationQueue.add(op);
        // Starts the op only when idle, in which case it runs on the caller's thread; otherwise it
        // waits for the current op's finishOperation.
        if (!operationInProgress) executeNext();
    }

    private void executeNext() {
        Runnable op = operationQueue.poll();
        // An empty queue marks the manager idle, so the next enqueue runs immediately.
        if (op == null) { operationInProgress = false; return; }
        operationInProgress = true;
        op.run();
    }
    /**
     * Called from GATT callback threads and from inside ops that cannot start a request.
     */
    private void finishOperation() {
        // 在主线程中继续执行下一个操作，避免重入
        mainHandler.post(this::executeNext);
    }

    // ======================== 回调接口 ========================
    public interface IBleCallback {
        /**
         * Called from the scan callback; every other method here is delivered through mainHandler
         * on the main thread.
         */
        void onDeviceFound(BluetoothDevice device, int rssi, String name);
        void onConnected(BluetoothGatt gatt);
        void onDisconnected();
        void onServicesDiscovered(List<BluetoothGattService> services);
        void onCharacteristicRead(UUID charUuid, byte[] data);
        void onCharacteristicChanged(UUID charUuid, byte[] data);
        void onWriteComplete(UUID charUuid, boolean success);
    }
}
