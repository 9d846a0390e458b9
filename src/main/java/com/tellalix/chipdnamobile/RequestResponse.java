/*
 * The SDK's result of one gateway request: the online result (Empty until mapped), the error codes
 * and, once setCEXResponseDetails has read the gateway answer, its references, card data, date
 * times and extended properties.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.Response;

import java.util.ArrayList;
import java.util.List;

class RequestResponse {
    private OnlineResult onlineResultCode = OnlineResult.Empty;
    private final List<AbstractChipDnaMobileErrorCode> errorCodes = new ArrayList<>();
    private String cardEaseReference;
    private String authCode;
    private String transactionId;
    private String cardHash;
    String cardReference;
    private String par;
    /** The numeric card scheme id of the answer. */
    String cardSchemeReference;
    private String dateTime;
    private String dateTimeUTC;
    private String localDateTimeFormat;
    private Currency currency;
    private List<ExtendedProperty> extendedProperties = new ArrayList<>();

    /** Copies the gateway answer's values; the currency is the answer's or the configured one. */
    void setCEXResponseDetails(Response response, Currency currency) {
        this.currency = currency;
        cardEaseReference = response.getCardEaseReference();
        authCode = response.getAuthCode();
        transactionId = response.getTransactionId();
        cardHash = response.getCardHash();
        cardReference = response.getCardReference();
        par = response.getPaymentAccountReference();
        cardSchemeReference = response.getCardSchemeId();
        dateTime = response.getLocalDateTime();
        dateTimeUTC = response.getUtcDateTime();
        localDateTimeFormat = response.getDateTimeFormat();
        extendedProperties = response.getExtendedProperties();
    }

    OnlineResult getOnlineResultCode() { return onlineResultCode; }

    void setOnlineResultCode(OnlineResult onlineResultCode) { this.onlineResultCode = onlineResultCode; }

    List<AbstractChipDnaMobileErrorCode> getErrorCodes() { return errorCodes; }

    void addErrorCode(AbstractChipDnaMobileErrorCode errorCode) { errorCodes.add(errorCode); }

    String getCardEaseReference() { return cardEaseReference; }

    void setCardEaseReference(String cardEaseReference) { this.cardEaseReference = cardEaseReference; }

    String getAuthCode() { return authCode; }

    void setAuthCode(String authCode) { this.authCode = authCode; }

    String getTransactionId() { return transactionId; }

    String getCardHash() { return cardHash; }

    String getCardReference() { return cardReference; }

    String getPAR() { return par; }

    String getCardSchemeId() { return cardSchemeReference; }

    /** Local date time of the answer, "yyyyMMddHHmmss". */
    String getDateTime() { return dateTime; }

    String getDateTimeUTC() { return dateTimeUTC; }

    String getLocalDateTimeFormat() { return localDateTimeFormat; }

    Currency getCurrency() { return currency; }

    List<ExtendedProperty> getExtendedProperties() { return extendedProperties; }
}
