/*
 * Stand-in for the gateway library: level-2 purchase data (purchase order number, tax amount).
 */
package com.tellalix;

import java.io.Serializable;

public class PurchaseLevel2Data implements Serializable {
    private static final long serialVersionUID = 1L;

    final String poNumber;
    final String taxAmount;

    public PurchaseLevel2Data(String poNumber, String taxAmount) {
        this.poNumber = poNumber;
        this.taxAmount = taxAmount;
    }
}
