/*
 * Wraps a Nordic BleManager connection as a byte stream. outputStream writes to the writable
 * characteristic, and inputStream drains rxQueue. rxQueue is filled by notifications or, when they
 * cannot be enabled, by reads of the readable characteristic that inputStream.read itself
 * triggers. The GATT callback picks the characteristics when services are found and sets
 * notifyMode during initialization. An empty byte array in rxQueue acts as the end-of-stream
 * signal from close, service invalidation and inputStream.close. connectGatt resets the queue,
 * flags and characteristics before connecting, so it comes before any stream use.
 */
package www.jalvelia.aeedriverlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleGattManager extends no.nordicsemi.android.ble.BleManager {
    private static final String TAG = "BleGattManager";
    static final UUID BLE_SERVICE_UUID=UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    static final UUID BLE_SERVICE_UUID1=UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Characteristics chosen during service discovery: rxChar receives outgoing writes, txChar is
     * read in polling mode and notifyChar delivers incoming notifications. All are null before
     * discovery and after invalidation.
     */
    private BluetoothGattCharacteristic rxChar, txChar,notifyChar;
    /**
     * Write type for rxChar: no-response when the characteristic allows it, otherwise acknowledged
     * writes.
     */
    private int RxWriteType;
    private static final int MAX_MTU = 512;
    private static final int MAX_MTU5 = 512;
    private boolean supportBLE5;
    /**
     * True while incoming data arrives by notification; false makes inputStream poll txChar.
     * Volatile because library callbacks set it and the reader's thread reads it.
     */
    private volatile boolean notifyMode = true;

    // ---- BLE 流式 IO 缓冲 ----
    private final LinkedBlockingQueue<byte[]> rxQueue = new LinkedBlockingQueue<>();
    /**
     * Keeps a second poll read from being queued while one is still outstanding.
     */
    private final AtomicBoolean readPending = new AtomicBoolean(false);
    BleGattManager(Context context) {
        super(context.getApplicationContext());
        RxWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        supportBLE5=false;
    }
    BleGattManager(Context context,boolean is_support_5) {
        super(context.getApplicationContext());
        RxWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        supportBLE5=is_support_5;
    }
    // ---- GATT Callback ----
    private class GattCallback extends BleManagerGattCallback {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Accepts either of two service UUIDs, trying the first before the second.
            BluetoothGattService svc = gatt.getService(BLE_SERVICE_UUID);
            if (svc == null) svc=gatt.getService(BLE_SERVICE_UUID1);
            if (svc == null) {
                Log.e(TAG, "Required BLE service not found");
                return false;
            }

            // The last readable characteristic becomes txChar and the last writable one becomes
            // rxChar, so one characteristic with both read and write fills both roles. Writable
            // ones skip the notify check via continue, so notifyChar is the first notify-capable
            // characteristic that is not writable.
            for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                int properties = c.getProperties();
                //TX不需要write property
                if ((properties&(BluetoothGattCharacteristic.PROPERTY_READ))!=0) {
                    txChar = c;
                }

                if ((properties&(BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))!=0) {
                    rxChar = c;
                    RxWriteType=(rxChar.getProperties()& BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)!=0?BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                    continue;
                }

                if ( ((properties&BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0) ){
                    if (notifyChar == null) notifyChar = c;
                }
            }
            //需要rxChar以及（notifyChar或txChar)
            return rxChar != null && (notifyChar != null || txChar != null);
        }

        @Override
        protected void initialize() {
            boolean b= supportBLE5;
            // These requests are queued and run in order after discovery; the MTU request comes
            // first so later writes can use larger packets.
            requestMtu(MAX_MTU).enqueue();
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).enqueue();
            if (notifyChar != null) {
                // Each non-empty notification payload is queued as one chunk; empty payloads are
                // dropped because an empty array in rxQueue means end of stream.
                setNotificationCallback(notifyChar).with((device, data) -> {
                    byte[] bytes = data.getValue();
                    if (bytes != null && bytes.length > 0) {
                        rxQueue.offer(bytes);
                    }
                });
                String suuid=notifyChar.getUuid().toString();
                // If enabling notifications fails, notifyMode becomes false and inputStream
                // switches to polling txChar.
                enableNotifications(notifyChar).done(device1 -> {
                    notifyMode=true;
                }).fail((d, s) -> {
                    Log.e(TAG, "Enable notify failed, status=" + s);
                    notifyMode = false;
                }).enqueue();
            } else {
                // Without a notify characteristic the stream relies only on polling reads.
                notifyMode = false;
            }
        }

        @Override
        protected void onServicesInvalidated() {
            rxChar = null;
            txChar = null;
            notifyChar = null;
            // The empty array makes a blocked inputStream.read return -1 instead of waiting on a
            // connection whose characteristics are gone.
            rxQueue.offer(new byte[0]); // wake blocked reader;
        }
    }
    
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new GattCallback();
    }

    // ======== OutputStream / InputStream ========
    final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int oneByte) throws IOException {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }
        @Override
        public void write(byte[] data, int off, int len) throws IOException {
            // Fails fast when disconnected or before rxChar has been discovered.
            if (!isConnected() || rxChar == null) throw new IOException("BT GATT not connected");
            try {

                // split() lets data longer than one packet go out as several writes. enqueue
                // returns at once, so write finishes when the request is queued, not when the peer
                // receives it.
                writeCharacteristic(rxChar, data, off, len, RxWriteType)
                        .split()
                        .enqueue();
            } catch (Exception e) {
                // Separates a dropped connection from other failures in the exception message.
                if (!isConnected()) throw new IOException("BT GATT disconnected during write");
                throw new IOException("BT GATT write failed: " + e.getMessage(), e);
            }
        }
        @Override
        public void flush() { }
    };

    final InputStream inputStream = new InputStream() {
        private byte[] chunk = null;
        private int pos = 0;
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (true) {
                // A new chunk is fetched only when there is none or the current one is fully
                // consumed.
                if (chunk == null || pos >= chunk.length) {
                    try {
                        // Short polls let the loop notice disconnection and, in polling mode, keep
                        // reissuing reads; polling mode waits only 10 ms so reads are requested
                        // more often.
                        int timeOutMs=notifyMode?50:10;
                        byte[] next = rxQueue.poll(timeOutMs, TimeUnit.MILLISECONDS);
                        if (next == null) {
                            // A timeout while disconnected ends the stream with -1.
                            if (!isConnected()) return -1;
                            if (!notifyMode) schedulePollRead();
                            continue;
                        }
                        if (next.length == 0) return -1; // close signal
                        chunk = next; pos = 0;
                        // Requests the next value as soon as one arrives, so polled data keeps
                        // flowing while the caller consumes this chunk.
                        if (!notifyMode) schedulePollRead();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("BT GATT read interrupted");
                    }
                }
                // Returns at most the rest of the current chunk and never joins chunks: with a
                // 20-byte chunk and len 8, calls return 8, 8, then 4 before the next chunk is
                // taken.
                int n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, b, off, n);
                pos += n;
                return n;
            }
        }
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            // Masking turns byte 0xFF into 255 so it cannot be mistaken for end of stream.
            return (n == -1) ? -1 : (one[0] & 0xFF);
        }
        // Queues the end-of-stream marker, so the next read returns -1.
        @Override public void close() { rxQueue.offer(new byte[0]); }
        @Override
        public void reset() {
            // Drops any unread rest of the current chunk; the next read takes a fresh chunk from
            // rxQueue.
            this.pos=0;
            this.chunk=new byte[0];

        }
    };

    // 附加：轮询式读取（当无法启用 Notify 时使用）
    private void schedulePollRead() {
        BluetoothGattCharacteristic ch = txChar;
        if (ch != null && isConnected()) {
            // compareAndSet lets only one read be outstanding; later calls return until a callback
            // clears the flag.
            if (!readPending.compareAndSet(false, true)) return;
            readCharacteristic(ch)
                    .with((device, data) -> {
                        readPending.set(false);
                        byte[] value = data.getValue();
                        // Empty values are not queued, since they would be taken as end of stream.
                        if (value != null && value.length > 0) rxQueue.offer(value);
                    })
                    .fail((device, status) -> {
                        // Clearing the flag on failure lets the next pass of the read loop issue a
                        // new read.
                        readPending.set(false);
                    })
                    .enqueue();
        }

    }
    // ======== 便捷方法（连接/关闭） ========
    boolean connectGatt(BluetoothDevice device) {
        Log.i(TAG,"Connecting GATT to "+device.getAddress());
        // Clearing stale packets and end-of-stream markers from a previous session keeps them from
        // ending or polluting the new stream. notifyMode starts true, and initialization may turn
        // it off.
        rxQueue.clear();
        readPending.set(false);
        notifyMode=true;
        rxChar=null;
        txChar=null;
        notifyChar=null;
        try {
            // await blocks the calling thread until the connect request completes or fails; any
            // failure, including the 15000 ms timeout, lands in the catch and returns false.
            connect(device).useAutoConnect(true).timeout(15000L).await();
            if (notifyMode) Log.i(TAG,"GATT connect by notify");
            else Log.i(TAG,"GATT connect by pool read");
            // Reports the actual link state rather than assuming success because await returned.
            return isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"GATT connect failed: "+e.getMessage());
            return false;
        }
    }

    @Override
    public void close() {
        Log.i(TAG,"GATT close");
        // The end-of-stream marker is queued before closing so a reader blocked in
        // inputStream.read returns -1.
        rxQueue.offer(new byte[0]);
        super.close();
        Log.i(TAG,"GATT closed");
        return;
    }


}
