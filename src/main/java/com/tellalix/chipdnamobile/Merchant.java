/*
 * One merchant of the MERCHANT_DATA answer of getMerchantData, built from a merchant account.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

/**
 * Plain mutable holder for one merchant's number, name and category code and its lists of
 * currencies, transaction types and card schemes, each field null until its setter runs.
 */
class Merchant {
    private String number;
    private String name;
    private String categoryCode;
    /**
     * The setters store the given lists and the getters return those same lists, so changing a
     * list through a getter changes this merchant.
     */
    private ArrayList<Currency> currencies;
    private ArrayList<TransactionTypeID> transactionTypes;
    private ArrayList<CardSchemeID> merchantCardSchemes;

    String getNumber() { return number; }
    void setNumber(String number) { this.number = number; }

    String getName() { return name; }
    void setName(String name) { this.name = name; }

    String getCategoryCode() { return categoryCode; }
    void setCategoryCode(String categoryCode) { this.categoryCode = categoryCode; }

    ArrayList<Currency> getCurrencies() { return currencies; }
    void setCurrencies(ArrayList<Currency> currencies) { this.currencies = currencies; }

    ArrayList<TransactionTypeID> getTransactionTypes() { return transactionTypes; }
    void setTransactionTypes(ArrayList<TransactionTypeID> transactionTypes) { this.transactionTypes = transactionTypes; }

    ArrayList<CardSchemeID> getMerchantCardSchemes() { return merchantCardSchemes; }
    void setMerchantCardSchemes(ArrayList<CardSchemeID> merchantCardSchemes) { this.merchantCardSchemes = merchantCardSchemes; }
}
