/*
 * Callback giving a success flag plus an AbstractChipDnaMobileErrorCode when printing finishes.
 */
package com.tellalix.chipdnamobile;

interface IPrintingFinishedListener {
    void onPrintingFinished(boolean success, AbstractChipDnaMobileErrorCode errorCode);
}
