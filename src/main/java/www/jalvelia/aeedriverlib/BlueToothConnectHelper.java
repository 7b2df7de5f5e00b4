/*
 * Opens classic Bluetooth RFCOMM sockets and inspects devices. connect tries the advertised
 * serial-port UUID or, failing that, RFCOMM channel 1, retrying a few times and stopping early
 * once AEEService.active turns false. The helpers read connection state through a hidden
 * BluetoothDevice method found by reflection, search advertised UUIDs by prefix, and classify
 * devices as LE-capable.
 */
package www.jalvelia.aeedriverlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.UUID;

public class BlueToothConnectHelper {
	private static final String Tag = "AEEService-BTConnHelper";
	/**
	 * Matched against lowercase UUID text; it has only digits, so case does not matter.
	 */
	private static final String SPP_PREFIX_UUID = "00001101";
	private static final String[] GATT_UUIDs={"00001910-0000-1000-8000-00805F9B34FB","00001111-0000-1000-8000-00805F9B34FB"};
	private static final UUID FIXED_UUID=
			UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static boolean isConnected(BluetoothDevice d)
	{
		if (d==null) return false;
		try {
			// isConnected is not public API, so it is looked up by reflection; any failure counts
			// as not connected.
			Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");
			method.setAccessible(true);
			boolean is_ct= (boolean) method.invoke(d);
			return is_ct;
		} catch (Exception exception) {
			return false;
		}

	}
	public static boolean isConnected(BluetoothSocket s)
	{
		if (s==null) return false;
		try {
			if (!s.isConnected()) return false;
			// Both the socket and its remote device must report connected.
			return isConnected(s.getRemoteDevice());
		} catch (Exception e) {
			return  false;
		}
	}
	public static BluetoothSocket connect(BluetoothDevice device) throws IOException {
		BluetoothSocket socket;
		CheckIsAeeActive(); //check if service canceled
		socket=TryToConnectBySPP(device);
		if (socket != null) return socket;
		throw new ConnectException(String.format("Unable to connect to remote device:%s(%s)",device.getName(),device.getAddress()));
	}
	public static UUID  findUUID(ParcelUuid[] uuids,String filter)
	{
		if (uuids==null) return null;
		int l=uuids.length;
		if (l==0) return null;
		for (ParcelUuid parcel:uuids) {
			UUID uuid=parcel.getUuid();
			String suuid=uuid.toString();
			android.util.Log.d(Tag,"Device Type:"+suuid);
			// Returns the first UUID whose text starts with filter; UUID.toString is lowercase, so
			// letters in filter match only in lowercase.
			if (suuid.startsWith(filter)) return uuid;
		}
		return null;
	}
	public static UUID  findUUID(ParcelUuid[] uuids,String[] filters)
	{
		if (uuids==null) return null;
		int l=uuids.length;
		if (l==0) return null;
		for (ParcelUuid parcel:uuids) {
			UUID uuid=parcel.getUuid();
			// Uppercased here, so filters such as GATT_UUIDs must be uppercase; the first UUID
			// matching any filter wins.
			String suuid=uuid.toString().toUpperCase();
			android.util.Log.d(Tag,"Device Type:"+suuid);
			for (String filter:filters) {
				if (suuid.startsWith(filter)) return uuid;
			}
		}
		return null;
	}
	public static  boolean isBleGattMode(BluetoothDevice d)
	{
		android.util.Log.d(Tag,"Device:"+d.getName()+","+d.getType());
		// Dual-mode and LE devices count as LE-capable; classic and unknown types do not.
		switch (d.getType()) {
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				return false;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				return true;
			case BluetoothDevice.DEVICE_TYPE_LE:
				return true;
			default:
				Log.e(Tag,"Invalid Device Type:"+d.getName());
				break;
		}
		return false;
	}
	static BluetoothSocket createSocketByChannel(BluetoothDevice device,int channel)
	{
		BluetoothSocket socket;
		Class<?> clazz;
		try {
			clazz = device.getClass();
			// Calls the hidden createRfcommSocket(int) by reflection to open a fixed channel
			// without a service lookup; any failure gives null.
			Method method = clazz.getMethod("createRfcommSocket", new Class[]{int.class});
			socket = (BluetoothSocket) method.invoke(device, channel);
			return socket;
		} catch (Exception e) {
			return null;

		}
	}
	private static BluetoothSocket TryToConnectBySPP(BluetoothDevice device) throws IOException {
		BluetoothSocket socket;
		String uuid;
		UUID s_uuid=findUUID(device.getUuids(),SPP_PREFIX_UUID);
		if (s_uuid==null)
		{
			// no SPP UUID advertised: fall back to RFCOMM channel 1
			uuid=FIXED_UUID.toString();
			socket = createSocketByChannel(device,1);
			if (socket==null) return null;
		}
		else{
			uuid=s_uuid.toString();
			socket = device.createRfcommSocketToServiceRecord(s_uuid);
		}
		// Up to three attempts 50 ms apart. If AEEService.active becomes false, the socket is
		// closed and CheckIsAeeActive throws; an interrupted sleep stops retrying.
		for (int retry = 0; retry < 3; retry++) {
			try {
				Log.i(Tag,String.format("Connect by %s(isConnected:%s,retry:%d)...",uuid,socket.isConnected(),retry));
				socket.connect();
				return socket;
			} catch (Exception e) {
				if (!AEEService.active) close(socket);
				CheckIsAeeActive();
				try {
					Thread.sleep(50);
				} catch (Exception exception) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// Each failed path closes the socket before returning null.
		close(socket);
		return null;
	}
	public static void close(BluetoothSocket socket)
	{
		if (socket==null) return;
		try {
			socket.close();
		} catch (Exception closeException)
		{
			Log.e(Tag,"Could not close the client socket",closeException);
		}
	}
	private static void CheckIsAeeActive() throws ConnectException {
		if (!AEEService.active) throw new ConnectException(Tag + "not active");
	}
}
