/*
 * An event queued for the callback thread: its type chooses the listeners, its parameters are
 * what they receive (none for RequestActivity).
 */
package com.tellalix.chipdnamobile;

class ListenerCallback {

    enum CallbackType {
        DeviceUpdate,
        ConfigurationUpdate,
        ProcessUpdate,
        VoiceReferral,
        SignatureVerification,
        IdVerification,
        ForcedAcceptance,
        DeferredAuthorization,
        PartialApproval,
        Surcharge,
        TransactionResult,
        CardDetails,
        ApplicationSelection,
        RequestActivity,
        UserNotification,
        SignatureCapture,
        FirmwareUpdate
    }

    private final CallbackType callbackType;
    private final Parameters parameters;

    ListenerCallback(CallbackType callbackType, Parameters parameters) {
        this.callbackType = callbackType;
        this.parameters = parameters;
    }

    CallbackType getCallbackType() {
        return callbackType;
    }

    Parameters getParameters() {
        return parameters;
    }
}
