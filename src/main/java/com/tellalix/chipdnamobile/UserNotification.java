/*
 * A message for the cardholder or merchant during a transaction, reported to
 * IUserNotificationListener as the USER_NOTIFICATION parameter (its getValue, the constant's name).
 */
package com.tellalix.chipdnamobile;

enum UserNotification {
    ChipReadErrorApplicationNotSupportedPleaseRetry,
    ICCFallforward,
    ICCMSRFallforward,
    MSRFallback,
    MSRFallforward,
    PresentOneCardOnly,
    ReferToDevice,
    TryCardAgain;

    String getValue() {
        return name();
    }
}
