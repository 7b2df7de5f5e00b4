package com.jalvelia.www.libhid;

public class HIDProtocol extends HIDBase {
	private byte protocol = 0;

	/**
	 * Stores the new protocol, which is sent in the value field, and clears the payload and count.
	 */
	public void setProtocol(byte protocol) {
		this.protocol = protocol;
		this.setTransferCount(0);
		this.setTransferData(null);
	}

	@Override
	public int getTransferValue() {
		// Read requests use value 0. The set form carries the protocol byte in the value field and
		// has no payload.
		if (this.getREQType() != 33) {
			return 0;
		}

		return (int) this.protocol;
	}

	// reqType 33: class request host-to-device (SET_PROTOCOL = 11), otherwise GET_PROTOCOL = 3
	protected HIDProtocol(int reqType, byte protocol) {
		super(reqType, reqType == 33 ? 11 : 3, 0, 0);
		if (reqType != 33) {
			this.setTransferData(null);
			this.setTransferCount(0);
		} else {
			this.setProtocol(protocol);
		}
	}

	static public HIDProtocol Protocol() {
		return new HIDProtocol(161, (byte) 0);
	}

	static public HIDProtocol getProtocolConfigure(byte protocol) {
		return new HIDProtocol(33, protocol);
	}

	public byte getProtocol() {
		return protocol;
	}

}
