/*
 * Describes one USB control transfer. Subclasses supply the request type, request, value, index,
 * data buffer and length, and transfer() passes them, with a timeout of 5000 ms unless changed, to
 * controlTransfer on the given connection.
 */
package com.jalvelia.www.libhid;

import android.hardware.usb.UsbDeviceConnection;

public abstract class HIDAbstract {

	private int timeOut = 5000;

	public HIDAbstract() {
	}
	
	public abstract int getREQType();

	public abstract int getRequest();

	public abstract int getTransferValue();

	public abstract int getIndex();

	public abstract byte[] getTransferData();

	public abstract int getTransferCount();

	/**
	 * Returns what controlTransfer returns: the number of bytes moved, or a negative value on
	 * failure.
	 */
	public int transfer(UsbDeviceConnection connection) {
		return connection.controlTransfer(getREQType(), getRequest(),
				getTransferValue(), getIndex(), getTransferData(),
				getTransferCount(), getTimeOut());
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

}
