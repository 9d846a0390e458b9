/*
 * Stand-in for the tap-to-pay SDK (com.mastercard.cpos): the merchant settings a session is prepared
 * with.
 */
package com.mastercard.cpos.facade.model;

public class MerchantSettingsData {
    private String merchantCountryCode;
    private String merchantCurrencyCode;
    private String merchantCategoryCode;

    public String getMerchantCountryCode() { return merchantCountryCode; }
    public void setMerchantCountryCode(String code) { merchantCountryCode = code; }
    public String getMerchantCurrencyCode() { return merchantCurrencyCode; }
    public void setMerchantCurrencyCode(String code) { merchantCurrencyCode = code; }
    public String getMerchantCategoryCode() { return merchantCategoryCode; }
    public void setMerchantCategoryCode(String code) { merchantCategoryCode = code; }
}
