/*
 * Drives one USB HID device chosen by vendor and product ID, which must be set before open().
 * open() finds the device, waits for permission while calling the heartbeat callback, claims a HID
 * interface and starts a reader thread. Data travels in frames of a sequence byte, a two-byte
 * big-endian length and a payload. writeBuffer splits outgoing data into such frames, and the
 * reader reassembles incoming frames into revStream, which readBuffer drains. close() stops the
 * reader and releases the interface; a detach broadcast also triggers it.
 */
package com.jalvelia.www.libhid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class HidItem {
	static final String TAG = "HidItem";
	/**
	 * Digit table used by bufToHex; index is a 4-bit nibble value.
	 */
	static final char[] HEX_CHAR = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Frame header size: one sequence byte plus two length bytes.
	 */
	final int SFIXEDLEN = 3;

	/* get a usb manager from context */
	protected UsbManager usbManager;
	/* get the context */
	protected Context context;
	
	/**
	 * Completed incoming data. The reader thread writes it and readBuffer and clearInput drain it,
	 * all while holding its own monitor.
	 */
	final ByteArrayOutputStream revStream = new ByteArrayOutputStream();

	/* the usb device */
	protected UsbDevice mUsbDevice;
	/* the usb device connect */
	protected UsbDeviceConnection connection;
	/* the interface of device */
	protected UsbInterface usbInterface = null;

	/* is the active statu */
	private volatile boolean active;
	/* the device product id */
	private short productID;
	/* device vendor id */
	private short vendorID;
	/* callback for logging and heartbeat */
	protected ICallback callBack;
	/* register the receiver */
	protected boolean receiverRegisterd = false;
	/* the permission receiver */
	BroadcastReceiver mUsbPermissionReceiver = null;
	/* the thread of data read */
	Thread threadReadData;

	public HidItem(Context context, ICallback callBack) {
		this.context = context;
		this.callBack = callBack;
		this.usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
	}

	void writeLog(boolean isError, String message) {
		if (callBack != null) {
			callBack.log(isError, message);
		}
	}

	/**
	 * Builds the receiver once and registers it at most once while receiverRegisterd is set.
	 * Failures are logged, not rethrown.
	 */
	public void registerReceiver() {
		try {
			if (!receiverRegisterd) {

				if (mUsbPermissionReceiver == null) {
					mUsbPermissionReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (ACTION_USB_PERMISSION.equals(action)) {
								synchronized (HidItem.this) {
									UsbDevice device = (UsbDevice) intent
											.getParcelableExtra(UsbManager.EXTRA_DEVICE);
									if (device != null) {
										// Wakes open(), which waits on this object's monitor for
										// the permission result; notify needs that monitor held.
										HidItem.this.notify();
									}
								}
							} else if (UsbManager.ACTION_USB_DEVICE_DETACHED
									.equals(action)) {// USB拔出
								// A detach of some other device also lands here, so the object
								// closes only when no device with the stored IDs is still listed.
								UsbDevice device = HidItem.findDevice(
										usbManager, productID, vendorID);
								if (device == null) {
									HidItem.this.close();
								}
							}
						}
					};
				}

				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				// From API 33 an export flag is required; NOT_EXPORTED keeps the receiver from
				// getting broadcasts sent by other apps.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(mUsbPermissionReceiver,
							filter, Context.RECEIVER_NOT_EXPORTED);
				}else{
					context.registerReceiver(mUsbPermissionReceiver,
							filter);					
				}
				receiverRegisterd = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				this.writeLog(true, "registerReceiver fail,"+e.getMessage());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Also drops the receiver, so the next registerReceiver builds a fresh one.
	 */
	public void unregisterReceiver() {
		try {
			if (receiverRegisterd) {
				context.unregisterReceiver(mUsbPermissionReceiver);
				receiverRegisterd = false;
			}

			if (mUsbPermissionReceiver != null) {
				mUsbPermissionReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always unregisters the receiver; stopping the reader and releasing the connection happen
	 * only while active. Errors are printed, not rethrown.
	 */
	public void close() {
		try {
			this.writeLog(false, "close...");
			unregisterReceiver();
			if (active) {// 线程存在，先关闭线程
				active = false;
				if (threadReadData != null && threadReadData.isAlive()) {
					try {
						// The read loop exits once active becomes false above. The interrupt cuts
						// short its sleep.
						threadReadData.interrupt();
						// The thread is not joined, so its last pass may still be running after
						// this returns.
						threadReadData = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				synchronized (connection) {
					if (connection != null) {
						if (usbInterface != null) {
							synchronized (usbInterface) {
								connection.releaseInterface(usbInterface);
								usbInterface = null;
							}
						}
						mUsbDevice = null;
						connection.close();
						connection = null;
					}
				}
			}// end IF_Active
			this.writeLog(false, "close ok");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing if already active. heartBeatTime is both the wait per round in milliseconds and
	 * the amount taken off the 30 s budget. Throws DeviceNotFoundException, SecurityException when
	 * permission is still missing, or InterruptedException when the heartbeat asks to stop.
	 */
	public void open(int heartBeatTime, OutputStream cmdstream)
			throws Exception {
		if (active) {// 已经打开，就直接返回
			return;
		}

		// 打开设备
		this.writeLog(false, "Open...");
		mUsbDevice = findDevice(this.usbManager, productID, vendorID);
		if (mUsbDevice == null) {
			throw new DeviceNotFoundException();
		}

		if (!usbManager.hasPermission(mUsbDevice)) {
			this.writeLog(false, "Request USB permittions...");
			registerReceiver();

			// The intent is limited to this package. FLAG_MUTABLE is needed from API 31 so the
			// system can add the device extra to the broadcast.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE
							: 0);

			usbManager.requestPermission(mUsbDevice, pi);
			this.writeLog(false, "Waitfor USB permittions...");
			synchronized (HidItem.this) {
				// Example: heartBeatTime 500 allows up to 60 rounds, and a notify from the
				// receiver ends a wait early. With heartBeatTime 0, wait blocks until notified and
				// the budget never shrinks.
				int sumTimeout = 30 * 1000;
				while (sumTimeout > 0) {
					if (!active && callBack != null) {// 未打开，调用心跳事件
						if (callBack
								.heartBeat(cmdstream) == ICallback.BEAT_STATE_INTERUPPTED) {
							throw new InterruptedException();
						}
					}
					if (usbManager.hasPermission(mUsbDevice)) {
						break;
					}

					HidItem.this.wait(heartBeatTime);
					sumTimeout -= heartBeatTime;
				}
			}
		}

		// Reached after the budget runs out without permission, or when permission was already
		// held.
		if (!usbManager.hasPermission(mUsbDevice)) {
			throw new SecurityException();
		}

		// 打开接口
		usbInterface = null;
		// Picks the first HID interface with subclass and protocol 0 and at least two endpoints.
		int iCount = mUsbDevice.getInterfaceCount();
		for (int i = 0; i < iCount; i++) {
			UsbInterface eachInterface = mUsbDevice.getInterface(i);

			// 是否是HID
			if (eachInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
				continue;
			}
			// 子类与协议均为0
			if (eachInterface.getInterfaceSubclass() != 0
					|| eachInterface.getInterfaceProtocol() != 0) {
				continue;
			}
			// 是否有2个Endpoint
			if (eachInterface.getEndpointCount() >= 2) {
				usbInterface = eachInterface;
				break;
			}
		}// end_for
		if (usbInterface == null) {
			throw new DeviceNotFoundException("Cannot find Interface!");
		}
		connection = usbManager.openDevice(mUsbDevice);
		if (connection == null) {
			throw new DeviceNotFoundException("Cannot Open Device");
		}
		// Passing true lets the claim detach a kernel driver bound to the interface.
		if (!connection.claimInterface(usbInterface, true)) {//建立通道
			connection.close();
			connection = null;
			throw new Exception("Cannot Open Device, claimInterface fail");
		}
		
		//开启接收线程
		threadReadData = new Thread(new Runnable() {
			@Override
			public void run() {
				// Collects payloads of a multi-frame message until the frame with sequence 0xFF
				// arrives.
				final ByteArrayOutputStream mInputBuffer = new ByteArrayOutputStream();
				byte[] buffer = null;
				while (active) {
					try {
						if (usbInterface == null) {
							writeLog(true, "[LibHID]usbInterface NULL");
							_sleep(50);
							continue;
						}	
						// Looked up on every pass; an IN bulk endpoint is preferred, otherwise
						// another IN endpoint is used.
						UsbEndpoint ep = findEndPoint(usbInterface, false);//寻找可用的通道
						if (ep == null) {
							writeLog(true, "[LibHID]Non Readable Channel");
							_sleep(10);
							continue;
						}
						int endpointLength = ep.getMaxPacketSize();
						// Reallocated only when the packet size changes; each read uses one full
						// packet.
						if (buffer == null || endpointLength != buffer.length) {
							buffer = new byte[endpointLength];
						}
						//清除buff上一次的数据
						Arrays.fill(buffer, (byte) 0);
						
						//阻塞读
						UsbDeviceConnection conn = connection;
						if (conn == null) {
							continue;
						}
						// The 200 ms timeout lets the loop notice active turning false. The -1
						// that a timeout returns is not logged.
						int nread = conn.bulkTransfer(ep, buffer,
								buffer.length, 200);
						if (nread >= 0) {
							writeLog(false,
									String.format("[LibHID]Recv%d: %s", nread,
											HidItem.bufToHex(buffer, 0, nread,
													' ')));
						} else if (nread != -1) {
							writeLog(true,
									String.format("[LibHID]Recv fail, code%d", nread));
						}
						// Packets of 3 bytes or fewer carry no payload. Only a last byte of 0x16
						// is passed on, as a single 0x16.
						if (nread <= HidItem.this.SFIXEDLEN) {
							if (nread > 0 && buffer[nread - 1] == 0x16) {
								synchronized (revStream) {
									revStream.write(0x16);
								}
							}
							continue;
						}
						// Example: packet 00 00 05 followed by 5 bytes is sequence 0 with length 5
						// and needs nread of at least 8. A frame whose length is more than what
						// arrived is dropped.
						int Offset = buffer[0] & 0xFF;
						int DataLength = (buffer[1] & 0xFF) << 8;
						DataLength |= buffer[2] & 0xFF;
						if ((DataLength + HidItem.this.SFIXEDLEN) <= nread) {
							// Sequence 0 starts a new message, and 0xFF moves the whole message
							// into revStream. Any other sequence, including 0, writes one 0x16
							// into revStream instead.
							if (Offset == 0) {
								mInputBuffer.reset();
							}
							mInputBuffer.write(buffer, HidItem.this.SFIXEDLEN, DataLength);
							if (Offset == 0xFF) {
								synchronized (revStream) {
									revStream.write(mInputBuffer.toByteArray(),
											0, mInputBuffer.size());
									mInputBuffer.reset();
								}
							} else {
								synchronized (revStream) {
									revStream.write(0x16);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							writeLog(true, String.format("[LibHID]Recv fail, %s",e.getMessage()));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}// end while
			}// end function
		});
		active = true;
		threadReadData.start();
		this.writeLog(false, "Open OK");
	}

	/**
	 * An interrupt ends the sleep early and is only printed; the reader loop then checks active
	 * again.
	 */
	void _sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each byte as two uppercase hex digits, followed by sp when sp is not 0. Example:
	 * {0x1A, 0x05} with ' ' gives "1A 05 ", and with 0 gives "1A05". A length of 0 or less returns
	 * "".
	 */
	public static String bufToHex(byte[] bytes, int offset, int length,
			char sp) {
		if (length <= 0)
			return "";
		char[] hexString;
		if (sp != 0) {
			hexString = new char[length * 3];
			for (int i = 0; i < length; i++) {
				int j = (bytes[offset + i] >>> 4) & 0xF;
				hexString[i * 3] = HEX_CHAR[j];
				int k = bytes[offset + i] & 0xF;
				hexString[i * 3 + 1] = HEX_CHAR[k];
				hexString[i * 3 + 2] = sp;
			}
		} else {
			hexString = new char[length * 2];
			for (int i = 0; i < length; i++) {
				int j = (bytes[offset + i] >>> 4) & 0xF;
				hexString[i * 2] = HEX_CHAR[j];
				int k = bytes[offset + i] & 0xF;
				hexString[i * 2 + 1] = HEX_CHAR[k];
			}
		}
		return new String(hexString);
	}

	/**
	 * Returns the first bulk endpoint in the wanted direction. Otherwise it returns the first
	 * endpoint of another type in that direction, or null when none exists.
	 */
	UsbEndpoint findEndPoint(UsbInterface usbInterface, boolean fOut) {
		List<UsbEndpoint> out = new ArrayList<UsbEndpoint>();
		int eDir;
		UsbEndpoint usbEndpoint;
		if (fOut) {
			eDir = UsbConstants.USB_DIR_OUT;
		} else {
			eDir = UsbConstants.USB_DIR_IN;
		}

		int iCount = usbInterface.getEndpointCount();
		for (int i = 0; i < iCount; i++) {
			usbEndpoint = usbInterface.getEndpoint(i);
			if (usbEndpoint.getDirection() != eDir) {
				continue;
			}
			if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {// bulk endpoint preferred
				return usbEndpoint;
			} else {
				out.add(usbEndpoint);
			}
		}// end_for

		if (out.size() > 0) {
			return out.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Sequence byte that marks the last frame of a message.
	 */
	final static short PACK_MSG_SEQ_OVER = 0xFF;

	/**
	 * Example: a 64-byte packet leaves 61 payload bytes per frame, so len 130 goes out as frames
	 * with sequence 0 (61 bytes), 1 (61) and 0xFF (8). Data that fits in one frame goes out as a
	 * single 0xFF frame.
	 */
	public boolean writeBuffer(byte[] data, int startIndex, int len)
			throws Exception {
		UsbEndpoint usbEndpoint = findEndPoint(usbInterface, true);
		if (usbEndpoint == null) {
			throw new NonWritableChannelException();
		}
		// 拆分发送
		int endpointLength = usbEndpoint.getMaxPacketSize();

		byte[] msgbuffer = new byte[endpointLength];
		int pos = 0;
		int max = 0;
		int seq = 0;
		max = endpointLength - HidItem.this.SFIXEDLEN;
		while (len > 0) {
			int sublen = max;
			if (sublen >= len) {
				sublen = len;
				seq = HidItem.PACK_MSG_SEQ_OVER;
			}
			msgbuffer[0] = (byte) seq;
			msgbuffer[1] = (byte) ((sublen >>> 8) & 0xFF);
			msgbuffer[2] = (byte) (sublen & 0xFF);
			System.arraycopy(data, startIndex + pos, msgbuffer,
					HidItem.this.SFIXEDLEN, sublen);
			// The whole packet is sent each time, and the reader goes by the length field. A
			// failed or empty write throws, with earlier frames already sent.
			int wLen = connection.bulkTransfer(usbEndpoint, msgbuffer,
					msgbuffer.length, 5000);
			if (wLen <= 0) {
				throw new IOException();// WRITE Fail
			}
			pos += sublen;
			len -= sublen;
			seq = (byte) (seq + 1);
		}// end_whil
		return true;
	}

	/**
	 * Drops received data that readBuffer has not yet collected.
	 */
	public void clearInput() {
		synchronized (revStream) {
			revStream.reset();
		}
	}
	
	/**
	 * Appends all received bytes to stream and empties revStream under one lock, so no incoming
	 * data is lost in between. Returns the byte count, 0 when nothing is waiting; recBufLen is
	 * ignored.
	 */
	public int readBuffer(ByteArrayOutputStream stream,
			int recBufLen /*not use*/) throws Exception {
		synchronized (revStream) {
			int recLen = revStream.size();
			if (recLen > 0) {
				stream.write(revStream.toByteArray(), 0 ,recLen);
				revStream.reset();
			}
			return recLen;
		}
	}
	
	/**
	 * Returns the first listed device whose vendor and product IDs both match, or null.
	 */
	public static UsbDevice findDevice(UsbManager usbManager,
			short productID, short vendorID) {
		Collection<UsbDevice> list = usbManager.getDeviceList().values();
		for (UsbDevice device : list) {
			if ((device.getVendorId() == vendorID)
					&& (device.getProductId() == productID)) {
				return device;
			}
		}
		return null;
	}

	public Context getContext() {
		return context;
	}

	public short getProductID() {
		return productID;
	}

	public UsbManager getUsbManager() {
		return usbManager;
	}

	public short getVendorID() {
		return vendorID;
	}

	public boolean isActive() {
		return active;
	}

	protected void setActive(boolean active) {
		this.active = active;
	}
	
	public void setProductID(short productID) {
		this.productID = productID;
	}

	public void setVendorID(short vendorID) {
		this.vendorID = vendorID;
	}

	/**
	 * heartBeat runs once per round while open() waits for permission; returning
	 * BEAT_STATE_INTERUPPTED aborts open(). log receives every message passed to writeLog.
	 */
	public static interface ICallback {
		public static int BEAT_STATE_OK = 0;
		public static int BEAT_STATE_INTERUPPTED = 1;

		public int heartBeat(OutputStream cmdstream);

		public void log(boolean isError, String msg);
	}
}
