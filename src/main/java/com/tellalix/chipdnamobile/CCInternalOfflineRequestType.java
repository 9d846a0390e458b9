/*
 * Request types of the legacy offline records (offline_records table), read back by DatabaseHelper
 * when it migrates them into the transaction register and offline queue.
 */
package com.tellalix.chipdnamobile;

enum CCInternalOfflineRequestType {
    Sale,
    SaleConf,
    SaleVoid,
    Refund,
    RefundConf,
    RefundVoid,
    RecoveryVoid
}
