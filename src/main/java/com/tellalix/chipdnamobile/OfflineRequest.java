/*
 * Holder of the offline request enums: the request types of the offline queue, and the states and
 * types of the legacy queue that the queue status reports and the migration still use.
 */
package com.tellalix.chipdnamobile;

class OfflineRequest {

    /** States of a legacy offline record. */
    enum CEMOfflineRequestState {
        Pending,
        Failed
    }

    /** Keys of the per-type totals and volumes reported in the request queue status. */
    enum CEMOfflineRequestType {
        Sale,
        SaleConf,
        SaleVoid,
        Refund,
        RefundConf,
        RefundVoid
    }

    /** What a queued request does when it is sent; stored by name in offline_queue.type. */
    enum OfflineRequestType {
        Offline,
        DeferredAuth,
        VoiceReferral,
        Conf,
        Void,
        Refund,
        RecoveryVoid,
        DeviceEvent,
        Unknown
    }
}
