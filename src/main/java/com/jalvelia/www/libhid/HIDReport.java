/*
 * Builds GET_REPORT (type 161) or SET_REPORT (type 33) control transfers for input, output or
 * feature reports. The value field packs the report mode in the high byte and the report ID, 0
 * unless changed, in the low byte. The data buffer stays null until setTransferData is called.
 */
package com.jalvelia.www.libhid;

public class HIDReport extends HIDBase {
	private byte reportMode;

	@Override
	public int getTransferValue() {
		// Mask keeps the report ID in 0..255. Example: feature mode 3 with ID 0 gives 0x0300; ID 5
		// gives 0x0305.
		return ((int) this.reportMode << 8) | (this.getReportID() & 0xFF);
	}

	// reqType 33: class request host-to-device (SET_REPORT = 9), otherwise GET_REPORT = 1
	protected HIDReport(int reqType, byte reportMode) {
		super(reqType,
				reqType == 33 ? 9 : 1, 0, 0);
		this.reportMode = reportMode;
	}

	// report modes: 1 input, 2 output, 3 feature
	static public HIDReport OutputReport() {
		return new HIDReport(161,
				(byte) 2);
	}

	static public HIDReport InputReport() {
		return new HIDReport(161,
				(byte) 1);
	}

	static public HIDReport FeatureReport() {
		return new HIDReport(161,
				(byte) 3);
	}

	static public HIDReport OutputConfigureReport() {
		return new HIDReport(33,
				(byte) 2);
	}

	static public HIDReport InputConfigureReport() {
		return new HIDReport(33,
				(byte) 1);
	}

	static public HIDReport FeatureConfigureReport() {
		return new HIDReport(33,
				(byte) 3);
	}

	public byte getReportMode() {
		return reportMode;
	}

	protected void setReportMode(byte reportMode) {
		this.reportMode = reportMode;
	}

}
