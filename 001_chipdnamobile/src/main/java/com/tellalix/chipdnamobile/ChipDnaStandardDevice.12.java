/*
 * Retries or deletes a failed offline request, found by its user reference, and sets or clears the
 * pin pad's idle text. Retry and delete use the same guard. The global status must be Idle, and
 * the static busy flag is checked under the static lock before the status moves to
 * ProcessingTransaction. A finally block puts the status back to Idle. Both methods then run the
 * TMS checks, require an application identifier and a USER_REFERENCE, load the register entry from
 * the database and act only when its offline request is in the Failed state. Retry resends the
 * stored request XML and updates the queue and register from the online result, and
 * processOfflineRequest simply delegates to it.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {
    /**
     * Configuration that supplies the application identifier, is passed to CardEaseXML, and is
     * saved when the host reports that registration is required.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Used only after an approval, to build the close confirmation request when the register entry
     * needs a post-commit close.
     */
    private OfflineManager offlineManager;
    /**
     * May be null, so setIdleMessage checks for null and for a live connection before any call on
     * it.
     */
    private PinPad pinpad;

    /**
     * Retry a failed offline request.
     *
     * @param requestParameters Unsolicited Request parameters
     * @return Unsolicited Request response parameters
     */
    @Override
    public synchronized Parameters retryFailedOfflineRequest(Parameters requestParameters){
        Parameters response = new Parameters();
        ReceiptData receiptData;
        RequestResponse cexResponse;
        OfflineQueueEntry requestEntry = null;
        TransactionRegisterEntry registerEntry;
        String userRef;

        // A null argument becomes an empty set, so the checks below report a missing
        // USER_REFERENCE instead of throwing.
        if (requestParameters == null) requestParameters = new Parameters();

        Timber.i( "retryFailedOfflineRequest: %s", requestParameters.getLoggableString());

        // This check runs outside the try, so returning here leaves the global status as it was;
        // only the finally block below resets it.
        if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
            response.add("TRANSACTION_RESULT", "False");
            response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        }
        // Checking the busy flag and setting the status under the shared static lock means only
        // one thread at a time can reach this point. Once the status is ProcessingTransaction, the
        // Idle checks in the other operations fail until the finally block runs.
        synchronized (failedTransactionRequestLock) {
            if (processingFailedTransaction) {
                response.add("TRANSACTION_RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        // Every return inside this try, early declines included, passes through the finally that
        // restores Idle. Any unexpected exception discards the partly built response and returns
        // only UnexpectedChipDnaError with RESULT False.
        try {
            try {
                // A ConfigurationException from the TMS checks becomes a DECLINED result carrying
                // that exception's error code.
                performTmsChecks();
            }catch (ConfigurationException e) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(e.getConfigurationErrorCode().getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // A null or zero-length application identifier declines the call before the database
            // is touched.
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError( ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // The reference must be present, non-null and non-empty, so a value of "" fails the
            // length check and returns UserReferenceMissing.
            if (!requestParameters.containsKey("USER_REFERENCE")
                    || requestParameters.getValue("USER_REFERENCE") == null
                    || requestParameters.getValue("USER_REFERENCE").length() < 1) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            userRef = requestParameters.getValue("USER_REFERENCE");

            DatabaseHelper dbHelper = DatabaseHelper.fetch();

            //Get the TransactionRegisterEntry by user reference
            try {
                // A database failure during the lookup is reported as DECLINED with the database's
                // own error code.
                registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(userRef);
            }catch (ChipDnaMobileException e) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // Only an entry whose attached offline request is in the Failed state can be retried.
            // A missing entry, an entry with no request, or a request in any other state all
            // report TransactionNotFound.
            if (registerEntry == null || registerEntry.getOfflineRequest() == null
                    || registerEntry.getOfflineRequest().getState() != OfflineQueueEntry.OfflineRequestState.Failed ) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            // The reference is echoed back only from here on, so the earlier declines never carry
            // USER_REFERENCE.
            response.add("USER_REFERENCE", userRef);

            requestEntry = registerEntry.getOfflineRequest();
            //try the request xml again and update the request entry based on response
            CardEaseXML cardEaseXML = new CardEaseXML(properties);
            // The stored request XML is sent again unchanged, and the online result code of the
            // reply chooses the branch below. A code outside both groups leaves TRANSACTION_RESULT
            // unset, with only USER_REFERENCE in the response.
            cexResponse = cardEaseXML.performRequest(requestEntry.getRequestXml());

            // Empty, Declined and VoiceReferralRequired all count as a decline. The request stays
            // queued, and only its error list and last attempt time change.
            if (cexResponse.getOnlineResultCode() == OnlineResult.Empty
                    || cexResponse.getOnlineResultCode() == OnlineResult.Declined
                    || cexResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                //attach error codes and record the attempt time
                if (cexResponse.getErrorCodes() != null && !cexResponse.getErrorCodes().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode errorCode : cexResponse.getErrorCodes()){
                        // A RegistrationRequired error sets the register-required flag and saves
                        // the properties. A failed save is only logged, and every code is still
                        // added to the response.
                        if (errorCode.getErrorString().equalsIgnoreCase(TransactionErrorCode.RegistrationRequired.getErrorString())){
                            properties.setRegisterRequired(true);
                            try {
                                properties.save();
                            } catch (ChipDnaMobileException e) {
                                Timber.w(e, "Failed to save properties to database");
                            }
                        }
                        response.addError(errorCode.getErrorString());
                    }
                }

                // The same error strings are stored on the queue entry together with the current
                // time in the SDK date format, so the entry records the outcome of its latest
                // attempt.
                List<String> errorCodes = new ArrayList<>();

                for (AbstractChipDnaMobileErrorCode code: cexResponse.getErrorCodes()) {
                    errorCodes.add(code.getErrorString());
                }

                requestEntry.setErrorCodes(errorCodes);
                requestEntry.setLastAttemptDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));

                try {
                    // If the queue entry cannot be updated, an error is added, but the result
                    // stays DECLINED.
                    dbHelper.updateOfflineQueueEntry(requestEntry);
                } catch (ChipDnaMobileException e) {
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }

            } else if (cexResponse.getOnlineResultCode() == OnlineResult.Approved
                    || cexResponse.getOnlineResultCode() == OnlineResult.PartialApproval){
                //handle removal
                try {
                    // On approval or partial approval the queued request is deleted. A failed
                    // delete only adds an error, and the result still ends as APPROVED.
                    dbHelper.deleteOfflineRequest(requestEntry);
                } catch (ChipDnaMobileException e) {
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }

                // For Offline and DeferredAuth requests, the new CardEase reference is stored in
                // the transaction details when they exist. Otherwise it is returned to the caller
                // as CARD_EASE_REFERENCE.
                if (requestEntry.getType() == OfflineRequest.OfflineRequestType.Offline
                        || requestEntry.getType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
                    if (registerEntry.getTransactionDetails() != null) {
                        registerEntry.getTransactionDetails().setCardEaseReference(cexResponse.getCardEaseReference());
                    } else {
                        response.add("CARD_EASE_REFERENCE", cexResponse.getCardEaseReference());
                    }
                }

                // When a post-commit close is required, the register entry is given a new queue
                // entry generated from this reply and is not marked complete. Otherwise the
                // request is detached and the entry is marked RequestProcessed with the current
                // time.
                if (registerEntry.isPostCommitCloseRequired()) {
                    OfflineQueueEntry postCloseRequest = offlineManager.generateCloseConfirmation(registerEntry, requestEntry, cexResponse);
                    registerEntry.setOfflineRequest(postCloseRequest);
                } else {
                    registerEntry.setOfflineRequest(null);
                    registerEntry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestProcessed);
                    registerEntry.setCompletionStateDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                }

                try {
                    // A failure to persist the register entry is only printed, and the response is
                    // unaffected.
                    dbHelper.updateTransactionRegistryEntry(registerEntry);
                } catch (ChipDnaMobileException e) {
                    e.printStackTrace();
                }

                //add receipt data when the transaction details are known
                if (registerEntry.getTransactionDetails() != null) {
                    // The receipt is built from the stored transaction details: serialized receipt
                    // fields, plus preformatted merchant text (true) and customer text (false).
                    receiptData = ReceiptData.getReceiptData(registerEntry.getTransactionDetails());
                    response.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
                    response.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
                    response.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
                }
                response.add("TRANSACTION_RESULT", "APPROVED");
            }

            Timber.i( "retryFailedOfflineRequest response: %s", response.getLoggableString());
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "retryFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        } finally {
            // Runs for every exit from the try, returning the status to Idle.
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
        }
        return response;
    }

    /**
     * Delete a failed offline request.
     *
     * @param requestParameters Unsolicited Request parameters
     * @return Unsolicited Request response parameters
     */
    @Override
    public synchronized Parameters deleteFailedOfflineRequest(Parameters requestParameters){
        Parameters response = new Parameters();
        OfflineQueueEntry requestEntry;
        String userRef;
        TransactionRegisterEntry registerEntry;

        // As in retry, a null argument becomes empty, so the later checks report
        // UserReferenceMissing.
        if (requestParameters == null) requestParameters = new Parameters();

        Timber.i( "deleteFailedOfflineRequest: %s", requestParameters.getLoggableString());
        
        // Failures in this method report under RESULT, except the busy-flag rejection just below,
        // which uses TRANSACTION_RESULT.
        if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        }
        // This is the same lock, flag and status change as in retry, so a retry and a delete
        // cannot overlap.
        synchronized (failedTransactionRequestLock) {
            if (processingFailedTransaction) {
                response.add("TRANSACTION_RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }
        // Every return inside this try passes through the finally that restores Idle. An
        // unexpected exception replaces the response with UnexpectedChipDnaError and RESULT False.
        try {
            try {
                performTmsChecks();
            } catch (ConfigurationException e) {
                response.add("RESULT", "False");
                response.addError(e.getConfigurationErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            if (!requestParameters.containsKey("USER_REFERENCE")
                    || requestParameters.getValue("USER_REFERENCE") == null
                    || requestParameters.getValue("USER_REFERENCE").length() < 1) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }
            userRef = requestParameters.getValue("USER_REFERENCE");

            //get tx entry
            DatabaseHelper dbHelper = DatabaseHelper.fetch();
            //Get the TransactionRegisterEntry by user reference
            try {
                registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(userRef);
            }catch (ChipDnaMobileException e) {
                response.add("RESULT", "False");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            // Only a request in the Failed state can be deleted. Any other case reports
            // TransactionNotFound.
            if (registerEntry == null || registerEntry.getOfflineRequest() == null
                    || registerEntry.getOfflineRequest().getState() != OfflineQueueEntry.OfflineRequestState.Failed) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            requestEntry = registerEntry.getOfflineRequest();
            //delete the request
            try {
                // RESULT True is added as soon as the queue delete succeeds. If the register
                // update below then fails, the response holds True and an error together.
                dbHelper.deleteOfflineRequest(requestEntry);
                response.add("RESULT", "True");
            }catch (ChipDnaMobileException e) {
                e.printStackTrace();
                response.add("RESULT", "False");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            //mark the register entry as deleted
            try {
                // The register entry is detached from its request and marked RequestDeleted with
                // the current time, which keeps its history after the queued request is gone.
                registerEntry.setOfflineRequest(null);
                registerEntry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestDeleted);
                registerEntry.setCompletionStateDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));

                dbHelper.updateTransactionRegistryEntry(registerEntry);
            }catch (ChipDnaMobileException e) {
                e.printStackTrace();
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
                return response;
            }

            Timber.i( "deleteFailedOfflineRequest response: %s", response.getLoggableString());
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "deleteFailedOfflineRequest response: %s", response.getLoggableString());
            return response;
        } finally {
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
        }
        return response;
    }

    /**
     * Retry the failed offline request named in the parameters.
     *
     *   @param requestParameters Unsolicited Request parameters
     *   @return Unsolicited Request response parameters
     */
    @Override
    public Parameters processOfflineRequest(Parameters requestParameters){

        // This method adds no checks of its own, so its result is always exactly what
        // retryFailedOfflineRequest returns. It is not synchronized, but the method it calls is.
        if (requestParameters == null) requestParameters = new Parameters();
        Timber.i( "processOfflineRequest: %s", requestParameters.getLoggableString());

        return retryFailedOfflineRequest(requestParameters);
    }

    /**
     * Set the default display message.
     *
     *   @param requestParameters Unsolicited Request parameters
     *   @return Unsolicited Request response parameters
     */
    @Override
    public Parameters setIdleMessage(Parameters requestParameters){
        String message;
        Parameters response = new Parameters();
        // -1 is the value used when DISPLAY_TIME is absent, and it is passed to displayText
        // unchanged.
        int displayTime = -1;

        // Unlike retry and delete, this method only requires Idle and never changes the global
        // status. Any unexpected exception yields UnexpectedChipDnaError with RESULT False.
        try {
            if (requestParameters == null) requestParameters = new Parameters();

            Timber.i( "setIdleMessage: %s", requestParameters.getLoggableString());

            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            // The pin pad must both exist and report itself connected before any text is sent.
            if (pinpad == null || !pinpad.isConnected()) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            // The message must be present and non-null. An empty string passes and is shown as is.
            if (!requestParameters.containsKey("IDLE_MESSAGE") || requestParameters.getValue("IDLE_MESSAGE") == null ) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTextMissing.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }
            message = requestParameters.getValue("IDLE_MESSAGE");

            // A key that is present with a non-numeric or null value makes parseInt throw, which
            // is reported as DisplayTimeInvalid.
            if(requestParameters.containsKey("DISPLAY_TIME")){
                try {
                    displayTime = Integer.parseInt(requestParameters.getValue("DISPLAY_TIME"));
                }catch (NumberFormatException e){
                    response.add("RESULT", "False");
                    response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());
                    Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                    return response;
                }
            }

            // Only the upper bound is enforced. For example, 2147484 is rejected, while 0 or -5
            // pass through to the pin pad.
            if (displayTime > 2147483) {
                response.add("RESULT", "False");
                response.addError(PaymentDeviceErrorCode.DisplayTimeInvalid.getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            try {
                // The literal CLEAR_MESSAGE, in any letter case, clears the display instead of
                // showing text, and the display time is then ignored.
                if ("CLEAR_MESSAGE".equalsIgnoreCase(message)) {
                    pinpad.clearText();
                } else {
                    pinpad.displayText(message, displayTime);
                }
            } catch (PaymentDeviceException e) {
                response.add("RESULT", "False");
                response.addError(e.getPaymentDeviceErrorCode().getErrorString());
                Timber.i( "setIdleMessage response: %s", response.getLoggableString());
                return response;
            }

            response.add("RESULT", "True");
            Timber.i( "setIdleMessage response: %s", response.getLoggableString());
            return response;
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "setIdleMessage response: %s", response.getLoggableString());
            return response;
        }
    }

    /**
     * Static, so retry and delete on every instance share the same lock for the busy check.
     */
    static Object failedTransactionRequestLock = new Object();
    /**
     * Read under that lock; when true, retry and delete reject with AnotherOperationBeingProcessed
     * before changing the status.
     */
    static boolean processingFailedTransaction = false;

}
