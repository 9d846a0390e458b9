/*
 * One request waiting in the offline queue (offline_queue table): the request XML with the server
 * URL and timeout to send it to, its type and state, when it was queued and last tried, the error
 * codes of the last failed attempt, and the register entry (by id and user reference) it belongs
 * to. Entries sort oldest first by their queue date, which is in the SDK date format.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

class OfflineQueueEntry implements Comparable<OfflineQueueEntry> {

    enum OfflineRequestState {
        Pending,
        Failed,
        /** Saved while the transaction is still running; switched to Pending when it is registered. */
        Paused
    }

    /** Row id; 0 until the entry has been stored. */
    private long identifier;
    private String dateTime;
    private String lastAttemptDateTime;
    private String serverUrl;
    private int timeout;
    private String requestXml;
    private OfflineRequestState state = OfflineRequestState.Pending;
    private OfflineRequest.OfflineRequestType type = OfflineRequest.OfflineRequestType.Unknown;
    private List<String> errorCodes;
    private long registerId;
    private String userRef;

    long getIdentifier() { return identifier; }
    void setIdentifier(long identifier) { this.identifier = identifier; }

    String getDateTime() { return dateTime; }
    void setDateTime(String dateTime) { this.dateTime = dateTime; }

    String getLastAttemptDateTime() { return lastAttemptDateTime; }
    void setLastAttemptDateTime(String lastAttemptDateTime) { this.lastAttemptDateTime = lastAttemptDateTime; }

    String getServerUrl() { return serverUrl; }
    void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    int getTimeout() { return timeout; }
    void setTimeout(int timeout) { this.timeout = timeout; }

    String getRequestXml() { return requestXml; }
    void setRequestXml(String requestXml) { this.requestXml = requestXml; }

    OfflineRequestState getState() { return state; }
    void setState(OfflineRequestState state) { this.state = state; }

    OfflineRequest.OfflineRequestType getType() { return type; }
    void setType(OfflineRequest.OfflineRequestType type) { this.type = type; }

    long getRegisterId() { return registerId; }
    void setRegisterId(long registerId) { this.registerId = registerId; }

    String getUserRef() { return userRef; }
    void setUserRef(String userRef) { this.userRef = userRef; }

    List<String> getErrorCodes() { return errorCodes; }
    void setErrorCodes(List<String> errorCodes) { this.errorCodes = errorCodes; }

    /** Each code followed by a comma, as stored in offline_queue.errors: A and B give "A,B,". */
    String getErrorCodesString() {
        StringBuilder codes = new StringBuilder();
        if (errorCodes != null) {
            for (String code : errorCodes) {
                codes.append(code).append(',');
            }
        }
        return codes.toString();
    }

    /** Reverses getErrorCodesString, skipping empty pieces; null or "" gives an empty list. */
    void setErrorCodesFromString(String codes) {
        errorCodes = new ArrayList<>();
        if (codes != null) {
            for (String code : codes.split(",")) {
                if (code.length() > 0) errorCodes.add(code);
            }
        }
    }

    /** Oldest first; the SDK date format (yyyy-MM-dd-HH-mm-ss) sorts as text. */
    @Override
    public int compareTo(OfflineQueueEntry another) {
        return String.valueOf(dateTime).compareTo(String.valueOf(another.dateTime));
    }

    /** The terminal and merchant a queued request was made for. */
    private String terminalId;
    private String merchantId;

    void setTerminalId(String terminalId) { this.terminalId = terminalId; }
    void setMerchantId(String merchantId) { this.merchantId = merchantId; }
}
