package com.jalvelia.www.libhid;

public class HIDIdle extends HIDBase {
	private byte idleSpeed = 0;

	/**
	 * Also clears the payload, since the speed travels in the value field and the request has no data stage.
	 */
	public void setIdleSpeed(byte idleSpeed) {
		this.idleSpeed = idleSpeed;
		this.setTransferData(null);
		this.setTransferCount(0);
	}

	@Override
	public int getTransferValue() {
		if (this.getREQType() != 33) {
			return this.getReportID();
		}

		// The idle rate goes in the high byte and the report ID in the low byte, so speed 4 with
		// ID 1 gives 0x0401.
		return ((int) this.idleSpeed << 8) | (this.getReportID() & 0xFF);
	}

	// reqType 33: class request host-to-device (SET_IDLE = 10), otherwise GET_IDLE = 2
	protected HIDIdle(int reqType, byte speed) {
		super(reqType, reqType == 33 ? 10 : 2, 0, 0);

		// Neither form sends a payload; the host-to-device form carries the speed in the value
		// field.
		if (reqType != 33) {
			this.setTransferData(null);
			this.setTransferCount(0);
		} else {
			this.setIdleSpeed(speed);
		}
	}

	static public HIDIdle Idle() {
		return new HIDIdle(161, (byte) 0);
	}

	static public HIDIdle getIdleConfigure(byte speed) {
		return new HIDIdle(33, speed);
	}

	public byte getIdleSpeed() {
		return idleSpeed;
	}

}
