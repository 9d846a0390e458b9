/*
 * The payment platform part of getStatus: whether the last gateway test was approved, its errors,
 * the gateway's local time and when this device ran the check, each time text with its format.
 */
package com.tellalix.chipdnamobile;

import java.util.List;

class PaymentPlatformStatus {

    enum PaymentPlatformState {
        Available,
        Unavailable
    }

    private PaymentPlatformState state;
    private List<String> errors;
    private String localDateTime;
    private String localDateTimeFormat;
    private String paymentPlatformStatusCheckDateTime;
    private String paymentPlatformStatusCheckDateTimeFormat;

    PaymentPlatformState getState() { return state; }
    void setState(PaymentPlatformState state) { this.state = state; }

    List<String> getErrors() { return errors; }
    void setErrors(List<String> errors) { this.errors = errors; }

    String getLocalDateTime() { return localDateTime; }
    void setLocalDateTime(String localDateTime) { this.localDateTime = localDateTime; }

    String getLocalDateTimeFormat() { return localDateTimeFormat; }
    void setLocalDateTimeFormat(String localDateTimeFormat) { this.localDateTimeFormat = localDateTimeFormat; }

    String getPaymentPlatformStatusCheckDateTime() { return paymentPlatformStatusCheckDateTime; }
    void setPaymentPlatformStatusCheckDateTime(String dateTime) { this.paymentPlatformStatusCheckDateTime = dateTime; }

    String getPaymentPlatformStatusCheckDateTimeFormat() { return paymentPlatformStatusCheckDateTimeFormat; }
    void setPaymentPlatformStatusCheckDateTimeFormat(String format) { this.paymentPlatformStatusCheckDateTimeFormat = format; }
}
