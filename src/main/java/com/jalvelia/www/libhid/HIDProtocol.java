package com.jalvelia.www.libhid;

public class HIDProtocol extends HIDBase {
	private byte protocol = 0;

	/**
	 * Replaces the payload with a single byte holding the new protocol and sets the count to 1.
	 */
	public void setProtocol(byte protocol) {
		this.protocol = protocol;
		this.setTransferCount(1);
		byte[] data = new byte[1];
		data[0] = (byte) this.protocol;
		this.setTransferData(data);
	}

	@Override
	public int getTransferValue() {
		// Read requests use value 0. The set form carries the protocol byte in the value field and
		// also in the payload.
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
