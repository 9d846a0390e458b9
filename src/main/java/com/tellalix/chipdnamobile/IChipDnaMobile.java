/*
 * Declares the command surface of the SDK. Almost every operation takes a Parameters request and
 * returns a Parameters result. Events go to listeners that callers register by type. Each listener
 * type has matching add, remove and clear-all methods, so an implementation keeps a separate
 * collection for each type.
 */
package com.tellalix.chipdnamobile;

import android.app.Activity;

/**
 * Package-private, so only classes in this package can implement or refer to it.
 */
interface IChipDnaMobile {

    Parameters setProperties(Parameters requestParams);

    Parameters getAvailablePinPads(Parameters requestParams);

    Parameters requestTmsUpdate(Parameters requestParams);

    Parameters getTransactionInformation(Parameters requestParams);

    Parameters getStatus(Parameters requestParams);

    Parameters getMerchantData(Parameters requestParams);

    Parameters getAvailableCurrencies(Parameters requestParams);

    Parameters connectAndConfigure(Parameters requestParams);

    Parameters getCardDetails(Parameters requestParams);

    Parameters startTransaction(Parameters requestParams);

    Parameters continueSignatureVerification(Parameters requestParams);

    Parameters continueDeferredAuthorization(Parameters requestParams);

    Parameters continueVoiceReferral(Parameters requestParams);

    Parameters continuePartialApproval(Parameters requestParams);

    Parameters continueForceAcceptance(Parameters requestParams);

    Parameters continueIdVerification(Parameters requestParams);

    Parameters continueApplicationSelection(Parameters requestParams);

    Parameters continueSignatureCapture(Parameters requestParams);

    /**
     * The one operation that takes an Android Activity instead of Parameters, so the caller must
     * hold a live activity instance when calling it.
     */
    Parameters continueRequestedActivity(Activity activity);

    Parameters linkedRefundTransaction(Parameters requestParams);

    Parameters confirmTransaction(Parameters requestParams);

    Parameters voidTransaction(Parameters requestParams);

    Parameters terminateTransaction(Parameters requestParams);

    /**
     * Marked deprecated, so calls compile with a warning; the neighbouring
     * deleteFailedOfflineRequest and processOfflineRequest carry no such mark.
     */
    @Deprecated
    Parameters retryFailedOfflineRequest(Parameters requestParams);

    Parameters deleteFailedOfflineRequest(Parameters requestParams);

    Parameters processOfflineRequest(Parameters requestParams);

    Parameters setIdleMessage(Parameters requestParams);

    Parameters processReceipt(Parameters requestParams);

    Parameters disconnect(Parameters requestParams);

    // <editor-fold defaultstate="collapsed" desc="Listener + callback controls">

    void addAvailablePinPadsListener(IAvailablePinPadsListener listener);
    /**
     * Remove and clear-all work on the same listener type as the matching add, so each trio must
     * act on one shared collection.
     */
    void removeAvailablePinPadsListener(IAvailablePinPadsListener listener);
    void clearAllAvailablePinPadsListeners();

    void addConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener);
    void removeConnectAndConfigureFinishedListener(IConnectAndConfigureFinishedListener listener);
    void clearAllConnectAndConfigureFinishedListeners();

    void addDeviceUpdateListener(IDeviceUpdateListener listener);
    void removeDeviceUpdateListener(IDeviceUpdateListener listener);
    void clearAllDeviceUpdateListeners();

    void addConfigurationUpdateListener(IConfigurationUpdateListener listener);
    void removeConfigurationUpdateListener(IConfigurationUpdateListener listener);
    void clearAllConfigurationUpdateListeners();

    void addTransactionUpdateListener(ITransactionUpdateListener listener);
    void removeTransactionUpdateListener(ITransactionUpdateListener listener);
    /**
     * From this point the clear-all names mostly end in the singular Listener, unlike the plural
     * ones above; implementations and callers must use the exact names declared here.
     */
    void clearAllTransactionUpdateListener();

    void addTransactionFinishedListener(ITransactionFinishedListener listener);
    void removeTransactionFinishedListener(ITransactionFinishedListener listener);
    void clearAllTransactionFinishedListener();

    void addDeferredAuthorizationListener(IDeferredAuthorizationListener listener);
    void removeDeferredAuthorizationListener(IDeferredAuthorizationListener listener);
    void clearAllDeferredAuthorizationListener();

    void addSignatureVerificationListener(ISignatureVerificationListener listener);
    void removeSignatureVerificationListener(ISignatureVerificationListener listener);
    void clearAllSignatureVerificationListener();

    void addSignatureCaptureListener(ISignatureCaptureListener listener);
    void removeSignatureCaptureListener(ISignatureCaptureListener listener);
    void clearAllSignatureCaptureListeners();

    void addFirmwareUpdateListener(IFirmwareUpdateListener listener);
    void removeFirmwareUpdateListener(IFirmwareUpdateListener listener);
    void clearAllFirmwareUpdateListeners();

    void addVoiceReferralListener(IVoiceReferralListener listener);
    void removeVoiceReferralListener(IVoiceReferralListener listener);
    void clearAllVoiceReferralListeners();

    void addPartialApprovalListener(IPartialApprovalListener listener);
    void removePartialApprovalListener(IPartialApprovalListener listener);
    void clearAllPartialApprovalListener();

    void addForceAcceptanceListener(IForceAcceptanceListener listener);
    void removeForceAcceptanceListener(IForceAcceptanceListener listener);
    void clearAllForceAcceptanceListener();

    void addVerifyIdListener(IVerifyIdListener listener);
    void removeVerifyIdListener(IVerifyIdListener listener);
    void clearAllVerifyIdListener();

    void addCardDetailsListener(ICardDetailsListener listener);
    void removeCardDetailsListener(ICardDetailsListener listener);
    void clearAllCardDetailsListener();

    void addTmsUpdateListener(ITmsUpdateListener listener);
    void removeTmsUpdateListener(ITmsUpdateListener listener);
    void clearAllTmsUpdateListener();

    void addProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener);
    void removeProcessReceiptFinishedListener(IProcessReceiptFinishedListener listener);
    void clearAllProcessReceiptFinishedListener();

    void addApplicationSelectionListener(IApplicationSelectionListener listener);
    void removeApplicationSelectionListener(IApplicationSelectionListener listener);
    void clearAllApplicationSelectionListener();

    void addUserNotificationListener(IUserNotificationListener listener);
    void removeUserNotificationListener(IUserNotificationListener listener);
    void clearAllUserNotificationListener();

    void addRequestActivityListener(IRequestActivityListener listener);
    void removeRequestActivityListener(IRequestActivityListener listener);
    void clearAllRequestActivityListener();

    /**
     * addCallback takes a ListenerCallback and has no remove or clear counterpart, so a callback
     * registered this way cannot be removed through this interface.
     */
    void addCallback(ListenerCallback listener);

    // </editor-fold>
}
