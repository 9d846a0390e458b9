/*
 * Stand-in for the tap-to-pay SDK (com.mastercard.cpos): one payment request. The amount is the
 * 12-digit numeric EMV amount (minor units), the tip a major-unit text.
 */
package com.mastercard.cpos.facade.model;

import java.util.HashMap;

public class InitPaymentRequest {
    private String amountAuthorizedNumeric;
    private String tip;
    private String orderId;
    private String transactionCurrencyCode;
    private HashMap<String, String> configData = new HashMap<>();
    private HashMap<String, String> merchantCustomData;

    public String getAmountAuthorizedNumeric() { return amountAuthorizedNumeric; }
    public void setAmountAuthorizedNumeric(String amount) { amountAuthorizedNumeric = amount; }
    public String getTip() { return tip; }
    public void setTip(String tip) { this.tip = tip; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getTransactionCurrencyCode() { return transactionCurrencyCode; }
    public void setTransactionCurrencyCode(String code) { transactionCurrencyCode = code; }
    public HashMap<String, String> getConfigData() { return configData; }
    public void setConfigData(HashMap<String, String> data) { configData = data; }
    public HashMap<String, String> getMerchantCustomData() { return merchantCustomData; }
    public void setMerchantCustomData(HashMap<String, String> data) { merchantCustomData = data; }
}
