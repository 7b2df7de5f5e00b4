/*
 * Checked exception, optionally with a message, raised when a USB device, interface or connection
 * cannot be obtained.
 */
package com.jalvelia.www.libhid;

public class DeviceNotFoundException extends Exception {

	public DeviceNotFoundException() {
		super();
	}

	public DeviceNotFoundException(String detailMessage) {
		super(detailMessage);
	}

}
