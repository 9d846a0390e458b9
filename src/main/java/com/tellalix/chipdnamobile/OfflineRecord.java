/*
 * Holds one queued offline request: its XML body, the server URL and timeout to send it to, its
 * queue state, when it was created and last retried, the error codes from failed attempts, and a
 * live-mode flag. Records sort oldest first by creation time. The error codes can be turned into a
 * comma-separated string and rebuilt from one.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

/* OfflineRecord - used to hold information about an offline record */
class OfflineRecord implements Comparable<OfflineRecord>{
	/**
	 * Zero until setGuid is called; neither constructor assigns it.
	 */
	protected int guid;
	protected String serverURL;
	protected int serverTimeout;
	protected OfflineRequest.CEMOfflineRequestState state;
	protected String requestXML;
	protected String dateAndTime; //stored in SDK format: yyyy-MM-dd-HH-mm-ss
	protected String lastRetryDateAndTime; //stored in SDK format: yyyy-MM-dd-HH-mm-ss
	/**
	 * Null until setErrorCodes or setErrorCodesfromString runs, so getErrorCodes may return null.
	 */
	protected List<ChipDnaMobileErrorCode> errorCodes;
	
	/**
	 * Neither constructor sets it, so it stays false unless setLiveMode is called.
	 */
	private boolean liveMode;
	
	/**
	 * Leaves every field at its default: all strings, the state and the error list are null.
	 */
	protected OfflineRecord(){}
	
	OfflineRecord(String requestXML, String dateAndTime, String serverURL, int serverTimeout, OfflineRequest.CEMOfflineRequestState state) {
		this.serverURL = serverURL;
		this.serverTimeout = serverTimeout;
		this.state = state;
		this.requestXML = requestXML;
		this.dateAndTime = dateAndTime;
	}
	
	int getGuid() {
		return this.guid;
	}
	
	void setGuid(int guid) {
		this.guid = guid;
	}
	
	String getServerURL() {
		return this.serverURL;
	}

	int getServerTimeout() {
		return this.serverTimeout;
	}	
	
	OfflineRequest.CEMOfflineRequestState getState() {
		return this.state;
	}
	
	String getRequestXML() {
		return this.requestXML;
	}
	
	String getDateAndTime() {
		return this.dateAndTime;
	}

	String getLastRetryDateAndTime() {
		return this.lastRetryDateAndTime;
	}

	List<ChipDnaMobileErrorCode> getErrorCodes() {
		return this.errorCodes;
	}

	void setErrorCodes(List<ChipDnaMobileErrorCode> codes) {
		this.errorCodes = codes;
	}
	
	void setLastRetryDateAndTime(String dateAndTime) {
		this.lastRetryDateAndTime = dateAndTime;
	}
	
	/**
	 * Every error string is followed by a comma, including the last, so codes A and B give "A,B,".
	 * A null or empty list gives "".
	 */
	String getErrorCodesString() {
		if (this.errorCodes != null && !this.errorCodes.isEmpty()) {
			StringBuilder errorCodesString = new StringBuilder();
			for (ChipDnaMobileErrorCode errorCode : this.errorCodes) {
				errorCodesString.append(errorCode.getErrorString()).append(",");
			}
			return errorCodesString.toString();
		}
		return "";
	}
	
	/**
	 * Reverses getErrorCodesString: "A,B," gives A and B because empty segments are skipped. Null,
	 * "" or ",," give an empty list, never null.
	 */
	void setErrorCodesfromString(String errorCodesString) {
		
		if (errorCodesString == null || errorCodesString.length() == 0) {
			this.errorCodes = new ArrayList<ChipDnaMobileErrorCode>();
			return;
		}
		
		List<ChipDnaMobileErrorCode> errorCodes = new ArrayList<ChipDnaMobileErrorCode>();
		String[] errorCodesStrings = errorCodesString.split(",");

		ChipDnaMobileErrorCode errorCode;
		for (String errorCodeString : errorCodesStrings) {
			if(errorCodeString.length() > 0) {
				errorCode = new ChipDnaMobileErrorCode(errorCodeString);
				errorCodes.add(errorCode);
			}
		}
		this.errorCodes = errorCodes;
	}

	@Override
	public int compareTo(OfflineRecord another) {
		return this.dateAndTime.compareTo(another.dateAndTime);
	}

	void setLiveMode(boolean liveMode) {
		this.liveMode = liveMode;
	}

	boolean isLiveMode() {
		return liveMode;
	}
}
