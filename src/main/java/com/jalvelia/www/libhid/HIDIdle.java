package com.jalvelia.www.libhid;

public class HIDIdle extends HIDBase {
	private byte idleSpeed = 0;

	/**
	 * Also resets the payload to a one-byte array, so the transfer always sends the current speed.
	 */
	public void setIdleSpeed(byte idleSpeed) {
		this.idleSpeed = idleSpeed;
		this.setTransferCount(1);
		byte[] data = new byte[1];
		data[0] = (byte) this.idleSpeed;
		this.setTransferData(data);
	}

	@Override
	public int getTransferValue() {
		if (this.getREQType() != 33) {
			return this.getReportID();
		}

		// The idle rate goes in the high byte and the report ID in the low byte, so speed 4 with
		// ID 1 gives 0x0401.
		return ((int) this.idleSpeed << 8) | this.getReportID();
	}

	// reqType 33: class request host-to-device (SET_IDLE = 10), otherwise GET_IDLE = 2
	protected HIDIdle(int reqType, byte speed) {
		super(reqType, reqType == 33 ? 10 : 2, 0, 0);

		// Only the host-to-device form sends a payload, one byte holding the speed. The read form
		// sends none.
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
