/*
 * A legacy stored transaction request (offline_records table), read back only to migrate it into
 * the transaction register and offline queue. On top of OfflineRecord's request fields it holds the
 * amounts, user reference, request type, how it was authorised, its scope (public requests or the
 * platform's own recovery voids) and the linked CardEase reference.
 */
package com.tellalix.chipdnamobile;

class OfflineTransactionRecord extends OfflineRecord {

    enum AuthType {
        EMPTY,
        OFFLINE,
        VOICE_REFERRAL,
        DEFERRED_AUTH
    }

    enum Scope {
        PUBLIC,
        Platform
    }

    private final String amount;
    private final String gratuity;
    private final String userReference;
    private final CCInternalOfflineRequestType type;
    private final AuthType authType;
    private final Scope scope;
    private final String linkedCardEaseReference;

    OfflineTransactionRecord(String dateAndTime, String amount, String gratuity, String userReference, String serverURL,
                             int serverTimeout, CCInternalOfflineRequestType type, OfflineRequest.CEMOfflineRequestState state,
                             String requestXML, AuthType authType, Scope scope, String linkedCardEaseReference) {
        super(requestXML, dateAndTime, serverURL, serverTimeout, state);
        this.amount = amount;
        this.gratuity = gratuity;
        this.userReference = userReference;
        this.type = type;
        this.authType = authType;
        this.scope = scope;
        this.linkedCardEaseReference = linkedCardEaseReference;
    }

    String getAmount() { return amount; }

    String getGratuity() { return gratuity; }

    String getUserReference() { return userReference; }

    CCInternalOfflineRequestType getType() { return type; }

    AuthType getAuthType() { return authType; }

    Scope getScope() { return scope; }
}
