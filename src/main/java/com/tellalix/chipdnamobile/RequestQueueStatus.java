/*
 * A snapshot of the offline request queue for getStatus: the configured storage and value limits,
 * how many requests are pending and failed with their total values, the oldest pending request's
 * date (with its format), pending volumes and totals per request type, and the user references of
 * failed requests.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.List;

/**
 * A plain holder: it is filled through its setters and read through its getters, and it does no
 * counting or checking of its own. Unset fields keep Java defaults: zero for the numbers and null
 * for the strings, maps and list. The setters store the given map and list objects themselves, so
 * later changes to those objects show through the getters.
 */
class RequestQueueStatus {
    private int pendingRequestsStorageLimit;
    private int pendingRequestsValueLimit;
    private long totalNumberOfPendingRequests;
    private long totalNumberOfFailedRequests;
    private long totalPendingValueStored;
    private long totalFailedValueStored;
    /**
     * Text whose meaning depends on dateTimeFormat. The two are set separately, so a reader should
     * take them as a pair.
     */
    private String dateTimeOfOldestStoredRequest;
    private String dateTimeFormat;
    /**
     * Keyed by CEMOfflineRequestType. For a type missing from the map, get() returns null rather
     * than 0, and unboxing that to long throws NullPointerException.
     */
    private HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestVolumes;
    private HashMap<OfflineRequest.CEMOfflineRequestType, Long> pendingRequestTotals;
    /**
     * User references, not amounts. Its size is set independently of totalNumberOfFailedRequests,
     * so the two are not tied together here.
     */
    private List<String> failedOfflineRequests;

    int getPendingRequestsStorageLimit() { return pendingRequestsStorageLimit; }
    void setPendingRequestsStorageLimit(int limit) { this.pendingRequestsStorageLimit = limit; }

    int getPendingRequestsValueLimit() { return pendingRequestsValueLimit; }
    void setPendingRequestsValueLimit(int limit) { this.pendingRequestsValueLimit = limit; }

    long getTotalNumberOfPendingRequests() { return totalNumberOfPendingRequests; }
    void setTotalNumberOfPendingRequests(long count) { this.totalNumberOfPendingRequests = count; }

    long getTotalNumberOfFailedRequests() { return totalNumberOfFailedRequests; }
    void setTotalNumberOfFailedRequests(long count) { this.totalNumberOfFailedRequests = count; }

    long getTotalPendingValueStored() { return totalPendingValueStored; }
    void setTotalPendingValueStored(long value) { this.totalPendingValueStored = value; }

    long getTotalFailedValueStored() { return totalFailedValueStored; }
    void setTotalFailedValueStored(long value) { this.totalFailedValueStored = value; }

    String getDateTimeOfOldestStoredRequest() { return dateTimeOfOldestStoredRequest; }
    void setDateTimeOfOldestStoredRequest(String dateTime) { this.dateTimeOfOldestStoredRequest = dateTime; }

    String getDateTimeFormat() { return dateTimeFormat; }
    void setDateTimeFormat(String dateTimeFormat) { this.dateTimeFormat = dateTimeFormat; }

    HashMap<OfflineRequest.CEMOfflineRequestType, Long> getPendingRequestVolumes() { return pendingRequestVolumes; }
    void setPendingRequestVolumes(HashMap<OfflineRequest.CEMOfflineRequestType, Long> volumes) { this.pendingRequestVolumes = volumes; }

    HashMap<OfflineRequest.CEMOfflineRequestType, Long> getPendingRequestTotals() { return pendingRequestTotals; }
    void setPendingRequestTotals(HashMap<OfflineRequest.CEMOfflineRequestType, Long> totals) { this.pendingRequestTotals = totals; }

    List<String> getFailedOfflineRequests() { return failedOfflineRequests; }
    void setFailedOfflineRequests(List<String> references) { this.failedOfflineRequests = references; }
}
