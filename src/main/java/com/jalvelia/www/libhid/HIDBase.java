/*
 * Holds the fields of a control transfer in settable fields: request type, request, report ID,
 * interface index, data buffer and count. The value field is fixed at 0. With the default null
 * buffer and count 0 the transfer has no data stage.
 */
package com.jalvelia.www.libhid;

public class HIDBase extends HIDAbstract {

	private int reqType;
	private int request;
	private byte reportID;

	private int transferCount;
	byte[] transferData = null;

	private int interfaceIndex;

	public HIDBase(int reqType, int request, int reportID,
			int interfaceIndex) {
		this.reqType = reqType;
		this.request = request;
		this.reportID = (byte) reportID;
		// Cast to byte, then widened back to int, so an index of 200 is stored as -56; setIndex
		// stores the full int instead.
		this.interfaceIndex = (byte) interfaceIndex;
	}

	@Override
	public int getIndex() {
		return this.interfaceIndex;
	}

	@Override
	public int getREQType() {
		return this.reqType;
	}

	public byte getReportID() {
		return reportID;
	}

	@Override
	public int getRequest() {
		return this.request;
	}

	@Override
	public int getTransferCount() {
		return this.transferCount;
	}

	@Override
	public byte[] getTransferData() {
		return this.transferData;
	}

	/**
	 * Subclasses that need the value field override this getter.
	 */
	@Override
	public int getTransferValue() {
		return 0;
	}

	public void setIndex(int interfaceIndex) {
		this.interfaceIndex = interfaceIndex;
	}

	public void setReportID(byte reportID) {
		this.reportID = reportID;
	}

	protected void setReqType(int reqType) {
		this.reqType = reqType;
	}

	protected void setRequest(int request) {
		this.request = request;
	}

	public void setTransferCount(int transferCount) {
		this.transferCount = transferCount;
	}

	public void setTransferData(byte[] transferData) {
		this.transferData = transferData;
	}

}
