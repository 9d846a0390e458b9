/*
 * A step for MiuraPinPad's writer thread that is not a device command: it is queued among the
 * commands and run by processAction in queue order. The value is an optional argument (for
 * ActionTypePause, the pause in milliseconds as an Integer).
 */
package com.tellalix.chipdnamobile;

class MiuraAction {

    enum MiuraActionType {
        ActionTypeCheckConfiguration, ActionTypeCloseConnection, ActionTypeDeferredAuthCallback,
        ActionTypeDeferredAuthorizationNotification, ActionTypeDelayOnlineProcessing, ActionTypeForcedAcceptanceCallback,
        ActionTypeGetCardDetails, ActionTypeGetNextConfigValidationFile, ActionTypeGetNextP2PEFile,
        ActionTypeIdVerificationCallback, ActionTypeMerchantTerminate, ActionTypeNotifyRebootingDevice,
        ActionTypeOfflineNotification, ActionTypeOnlineAuthorisation, ActionTypeOnlineConfirmation, ActionTypeOnlineVoid,
        ActionTypePartialApprovalCallback, ActionTypePause, ActionTypeSetIdle, ActionTypeSetKeyboardBacklight,
        ActionTypeSignatureCaptureCallback, ActionTypeSignatureVerificationCallback, ActionTypeStartTransaction,
        ActionTypeTerminate, ActionTypeVoiceReferralCallback, ActionTypeVoiceReferralNotification
    }

    private final MiuraActionType type;
    private final Object value;

    MiuraAction(MiuraActionType type) {
        this(type, null);
    }

    MiuraAction(MiuraActionType type, Object value) {
        this.type = type;
        this.value = value;
    }

    MiuraActionType getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
