/*
 * Configures the inherited Epson receipt builder with printer index 1 and a -6 bottom margin.
 */
package com.tellalix.chipdnamobile;

class BBPOSReceiptBuilder extends EpsonReceiptBuilder {
    BBPOSReceiptBuilder() {
        printerIndex = 1;
        bottomMarginSize = -6;
    }
}
