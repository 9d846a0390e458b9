/*
 * Checked exception for a payment device (PIN pad) failure. It carries a PaymentDeviceErrorCode, or
 * only a message when the device reported nothing that maps to a code (the code is then General).
 */
package com.tellalix.chipdnamobile;

public class PaymentDeviceException extends Exception {

    final PaymentDeviceErrorCode errorCode;

    public PaymentDeviceException(PaymentDeviceErrorCode errorCode) {
        super(errorCode.getErrorString());
        this.errorCode = errorCode;
    }

    public PaymentDeviceException(String message) {
        super(message);
        this.errorCode = PaymentDeviceErrorCode.General;
    }

    public PaymentDeviceErrorCode getPaymentDeviceErrorCode() {
        return errorCode;
    }

    public AbstractChipDnaMobileErrorCode getErrorCode() {
        return errorCode;
    }
}
