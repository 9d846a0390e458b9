/*
 * Hears the end of a receipt print started by PinPad.printReceiptData: whether it printed and, if
 * not, the error code that stopped it.
 */
package com.tellalix.chipdnamobile;

interface PrintResultListener {

    void onPrintResult(boolean success, AbstractChipDnaMobileErrorCode errorCode);
}
