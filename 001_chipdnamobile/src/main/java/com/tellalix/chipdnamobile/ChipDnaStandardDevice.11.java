/*
 * Voids a recorded card transaction and terminates a transaction in progress on a payment device.
 * voidTransaction claims the shared ChipDnaMobileStatus state under its lock, runs configuration
 * and register-entry checks, holds the offline manager's lock on the user reference while
 * doVoidTransaction runs, and always sets the state back to Idle in a finally block.
 * doVoidTransaction either deletes a queued offline request or builds and sends a void or
 * voice-notification XML request, queues it offline when no response comes back, then writes the
 * updated register entry to the database. terminateTransaction stops a running Tap To Mobile
 * transaction first, otherwise the connected pinpad's. Every outcome comes back in a Parameters
 * object holding TRANSACTION_RESULT or RESULT plus error strings, rather than as a thrown
 * exception.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.VoiceReferralResult;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 *  An implementation of ChipDnaMobile which allows card payments to be taken.
 */
class ChipDnaStandardDevice implements IChipDnaMobile  {

    /**
     * Configuration read on every void: register mode, API key, application identifier, offline
     * support, server URL and timeout; it is also handed to each CardEaseXML helper.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Card reader used by terminateTransaction; when null, termination reports PinPadNotConnected,
     * or InvalidState if tapToMobile exists but is idle.
     */
    private PinPad pinpad;
    /**
     * Checked before the pinpad, so a transaction running here is the one that gets terminated.
     */
    private TapToMobile tapToMobile;
    /**
     * Supplies the per-user-reference lock held while doVoidTransaction runs.
     */
    private OfflineManager offlineManager;

    /**
     * Voids the register entry found by the USER_REFERENCE parameter. Each failed check returns
     * early with TRANSACTION_RESULT DECLINED and a single error. Any unexpected exception instead
     * yields RESULT False with UnexpectedChipDnaError. For example, a second call made while the
     * first is still running finds a non-Idle state and is declined with
     * AnotherOperationBeingProcessed.
     */
    @Override
    public Parameters voidTransaction(Parameters parameters) {
        Parameters returnParameters = new Parameters();

        // A null input is treated as empty, so it reaches the USER_REFERENCE check and is declined
        // with UserReferenceMissing instead of throwing.
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("voidTransaction: %s", parameters.getLoggableString());

        // only allow one active transaction
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            // Reading and setting the state inside one synchronized block makes the claim atomic,
            // so two concurrent voids cannot both see Idle.
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                // This return sits outside the try, so the finally that resets the state to Idle
                // does not run; this call never claimed the state and must not release another
                // operation's claim.
                return returnParameters;
            }

            // From here on the state belongs to this call, and the outer finally puts it back to
            // Idle on every path, including exceptions.
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            // in "Register Required" mode a void is refused while an Api Key is set
            if (properties.getRegisterRequired()) {
                if ((properties.getApiKey() != null) && (properties.getApiKey().length() > 0)) {
                    returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                    returnParameters.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                    return returnParameters;
                }
            }

            // check the TMS config for validity
            try {
                // Runs before the application identifier check, so a TMS configuration error is
                // the one reported when both are wrong.
                performTmsChecks();
            } catch (ConfigurationException ce) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(ce.getConfigurationErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() == 0) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // A missing key, a null value and an empty string are all declined the same way.
            if (!parameters.containsKey("USER_REFERENCE") || parameters.getValue("USER_REFERENCE") == null || parameters.getValue("USER_REFERENCE").length() < 1) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            String userRef = parameters.getValue("USER_REFERENCE");
            DatabaseHelper databaseHelper = DatabaseHelper.fetch();

            TransactionRegisterEntry transactionRegisterEntry;
            try {
                // A lookup failure is reported with the exception's own error code, while a null
                // result is handled separately below as TransactionNotFound.
                transactionRegisterEntry = databaseHelper.getTransactionRegisterEntryByUserReference(userRef);
            } catch (ChipDnaMobileException e) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            if (transactionRegisterEntry == null) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // if the transaction type is Account Verification then attempting to void it will be caught here
            if (transactionRegisterEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.VoidAccountVerificationNotAllowed.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // Entries without transaction details skip this check and continue; doVoidTransaction
            // then treats them as having no reference to void online.
            if (transactionRegisterEntry.getTransactionDetails() != null) {
                if (transactionRegisterEntry.getTransactionDetails().getDelayedOnlineProcessing()) {
                    returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                    returnParameters.addError(TransactionErrorCode.VoidDelayOnlineProcessingNotAllowed.getErrorString());
                    Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                    return returnParameters;
                }
            }

            // Stops a second void of the same entry, because an approved void sets the entry state
            // to Voided.
            if (transactionRegisterEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // do not allow void transaction if a refund is already linked to this transaction
            if (!transactionRegisterEntry.getLinkedRefundRefs().isEmpty()) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionAlreadyRefunded.getErrorString());
                Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            try {
                Timber.i("[Void] Pre-Acquire lock for [" + userRef + "]");
                // The lock is taken only after every validation passes, and the inner finally
                // releases it even if doVoidTransaction throws, before the outer catch and finally
                // run.
                offlineManager.setLockedUserReference(userRef);
                Timber.i("[Void] Post-Acquire lock for [" + userRef + "]");

                // The returned object replaces returnParameters entirely, so nothing added earlier
                // survives.
                returnParameters = doVoidTransaction(transactionRegisterEntry, databaseHelper);
                return returnParameters;
            } finally {
                Timber.i("[Void] Pre-Release lock for [" + userRef + "]");
                offlineManager.clearLockedUserReference(userRef);
                Timber.i("[Void] Post-Release lock for [" + userRef + "]");
            }
        }
        catch(Exception e){
            // A fresh Parameters discards any partial output, so the caller sees only RESULT False
            // and the generic error, with no TRANSACTION_RESULT.
            returnParameters = new Parameters();
            returnParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            returnParameters.add("RESULT", "False");
            Timber.w(e, "voidTransaction response: %s", returnParameters.getLoggableString());
            return returnParameters;
        }
        finally{
            // Runs after every return inside the try, including the early declines, releasing the
            // claim made above.
            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

    /**
     * Performs the entry stage validation and executes the void request.
     * @param entry The transaction to void.
     * @param databaseHelper A reference to the active DatabaseHelper object to use.
     * @return The result of the void processing.
     */
    private Parameters doVoidTransaction(final TransactionRegisterEntry entry, final DatabaseHelper databaseHelper) {
        Parameters returnParameters = new Parameters();

        // without a CardEase reference no void request is sent; only a queued offline request is removed
        if (entry.getTransactionDetails() == null || entry.getTransactionDetails().getCardEaseReference() == null || entry.getTransactionDetails().getCardEaseReference().length() <= 0) {

            // Deleting a still-queued request cancels the transaction without contacting the
            // server; if the entry has neither a reference nor an offline request, nothing is sent
            // and the void falls through to APPROVED.
            if (entry.getOfflineRequest() != null) {

                // If the OfflineRequest is still in the Offline Data Queue delete it now.
                try {
                    databaseHelper.deleteOfflineRequest(entry.getOfflineRequest());
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to removed offline auto confirmed transaction from queue");
                    returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                    returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return returnParameters;
                }

                // Cleared on the entry so the register update below no longer refers to the
                // deleted queue row.
                entry.setOfflineRequest(null);
            }
        }
        else{
            CardEaseXML xmlHelper = new CardEaseXML(properties);

            // decline the void if the original transaction was declined
            if (entry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Declined && entry.getTransactionDetails().getState() != TransactionStateEnum.UnCommittedVoid) {
                // Reached for an entry recorded as Declined, unless its details are in the
                // UnCommittedVoid state, which is allowed to go on and send a request.
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
                Timber.i("doVoidTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            // These stay null for entries without completion details, and only the unconfirmed,
            // non-voice-referral request uses them.
            List<ICCTag> iccTags = null;
            List<ExtendedProperty> extendedProperties = null;
            String encryptedData = null;
            if (entry.getCompletionDetails()!= null) {
                iccTags = entry.getCompletionDetails().getTransactionIccTags();
                extendedProperties = entry.getCompletionDetails().getExtendedProperties();
                encryptedData = entry.getCompletionDetails().getEncryptedTrack2();
            }

            String xml = null;

            try {
                // A confirmed transaction is voided by reference and transaction id alone; an
                // unconfirmed one also carries the completion ICC tags, extended properties and
                // encrypted track data, or is sent as a Declined voice notification when it was
                // completed by voice referral.
                if (entry.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed) {
                    xml = xmlHelper.generateVoidRequestXML(entry.getTransactionDetails().getCardEaseReference(), entry.getTransactionDetails().getTransactionId(), null, null, null, getPaymentType(entry));
                }
                else {
                    if (entry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                        xml = xmlHelper.generateVoiceNotificationRequestXML(entry.getUserRef(), entry.getTransactionDetails().getCardEaseReference(), entry.getTransactionDetails().getAuthCode(), VoiceReferralResult.Declined, entry.getCompletionDetails().getExtendedProperties(), true);
                    } else {
                        xml = xmlHelper.generateVoidRequestXML(entry.getTransactionDetails().getCardEaseReference(), entry.getTransactionDetails().getTransactionId(), iccTags, extendedProperties, encryptedData, getPaymentType(entry));
                    }
                }
            }
            catch (CardEaseXMLRequestException e) {
                e.printStackTrace();
            }

            // Covers a request that could not be generated, since a CardEaseXMLRequestException
            // above leaves xml null.
            if (xml == null) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                returnParameters.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                return returnParameters;
            }

            // Only Declined, Empty and Approved are handled below; any other result code leaves
            // TRANSACTION_RESULT unset, so it becomes APPROVED further down.
            AuthResponse response = xmlHelper.performRequest(xml, getPaymentType(entry));

            // return the error descriptions unless no response was received
            if (response.getOnlineResultCode() != OnlineResult.Empty)
                 returnParameters = ChipDnaMobileUtils.addErrorDescriptionParameter(returnParameters, response.getErrorCodes());

            if (response.getOnlineResultCode() == OnlineResult.Declined) {
                returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
                        returnParameters.addError(errorCode.getErrorString());
                    }
                }
            } else if (response.getOnlineResultCode() == OnlineResult.Empty) {
                // With no response, an unconfirmed transaction is queued for later sending when
                // offline processing is supported; a confirmed one, or any transaction when
                // offline processing is off, returns RETRY_REQUEST with the response's errors.
                if (properties.isOfflineProcessingSupported() && entry.getTransactionState() != TransactionRegisterEntry.TransactionState.Confirmed) {

                    // The queued entry stores the exact XML already built, the current server URL
                    // and timeout, and links back to the register entry by identifier and user
                    // reference.
                    OfflineQueueEntry offlineRequest = new OfflineQueueEntry();
                    offlineRequest.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                    offlineRequest.setRequestXml(xml);
                    offlineRequest.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                    offlineRequest.setServerUrl(properties.getServerUrl());
                    offlineRequest.setTimeout(properties.getServerTimeout());
                    offlineRequest.setRegisterId(entry.getIdentifier());
                    offlineRequest.setUserRef(entry.getUserRef());
                    offlineRequest.setType(OfflineRequest.OfflineRequestType.Void);

                    try {
                        offlineRequest = databaseHelper.addOfflineQueueEntry(offlineRequest);
                        // The stored entry returned by the database is kept, and
                        // TRANSACTION_RESULT stays unset, so the void is reported APPROVED and the
                        // entry marked Voided while the request waits in the queue.
                        entry.setOfflineRequest(offlineRequest);
                    } catch (ChipDnaMobileException e) {
                        e.printStackTrace();
                        returnParameters.add("TRANSACTION_RESULT", "DECLINED");
                        returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                        return returnParameters;
                    }

                } else {
                    returnParameters.add("TRANSACTION_RESULT", "RETRY_REQUEST");
                    if (response.getErrorCodes() != null && !response.getErrorCodes().isEmpty()) {
                        for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
                            returnParameters.addError(errorCode.getErrorString());
                        }
                    }
                }
            } else if (response.getOnlineResultCode() == OnlineResult.Approved) {
                // After an approved void, any pending offline request for this transaction is
                // removed; a failed delete is only logged and does not change the APPROVED result.
                if (entry.getOfflineRequest() != null) {
                    try {
                        databaseHelper.deleteOfflineRequest(entry.getOfflineRequest());
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e, "Failed to remove confirm request from the offline queue. Error: %s", e.getChipDnaMobileErrorCode().getErrorString());
                    }

                    entry.setOfflineRequest(null);
                }
            }
        }

        // if we did not set the transaction result in one of the above blocks then set it to APPROVED
        if (!returnParameters.containsKey("TRANSACTION_RESULT"))
            returnParameters.add("TRANSACTION_RESULT", "APPROVED");

        // update the register entry with the result
        // this void transaction has been approved and so is now in the Voided state
        if ("APPROVED".equalsIgnoreCase(returnParameters.getValue("TRANSACTION_RESULT"))) {
            // Both the details and the register entry are marked Declined as well as Void or
            // Voided, and completion details are dropped, so a later void of the same entry stops
            // at the TransactionAlreadyVoided check.
            entry.getTransactionDetails().setState(TransactionStateEnum.Void);
            entry.getTransactionDetails().setResult(TransactionResultEnum.Declined);
            entry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided);
            entry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
            entry.setCompletionDetails(null);

            // only add the receipt text here if the transaction result was APPROVED
            ReceiptData receiptData = ReceiptData.getReceiptData(entry.getTransactionDetails());
            // Receipts are built from the details after their state was set to Void; true asks for
            // the merchant copy and false for the customer copy.
            returnParameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptData.getAllFields()));
            returnParameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptData.getPreformattedReceiptText(true));
            returnParameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptData.getPreformattedReceiptText(false));
        }

        try {
            // The entry is written back on every path that gets this far, so a newly queued
            // offline request or a removed one is saved even when the void was declined or must be
            // retried.
            databaseHelper.updateTransactionRegistryEntry(entry);
        } catch (ChipDnaMobileException e) {
            e.printStackTrace();
            // A save failure adds an error but keeps the TRANSACTION_RESULT already set, so the
            // caller can receive APPROVED together with this error.
            returnParameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
            return returnParameters;
        }

        Timber.i("voidTransaction response: %s", returnParameters.getLoggableString());
        return returnParameters;
    }

    /**
     * Stops whichever device has a transaction running and reports RESULT True or False; unlike
     * voidTransaction it never reads or changes the shared status state. For example, an idle Tap
     * To Mobile with a disconnected pinpad returns InvalidState, while the same pinpad with no Tap
     * To Mobile returns PinPadNotConnected.
     */
    @Override
    public Parameters terminateTransaction(Parameters parameters) {
        Parameters returnParameters;

        try {
            if (parameters == null) {
                parameters = new Parameters();
            }

            Timber.i("terminateTransaction: %s", parameters.getLoggableString());

            // terminate the Tap To Mobile transaction if one is being processed
            if (tapToMobile != null) {
                // Tap To Mobile takes priority even when a pinpad is also connected.
                if (tapToMobile.isTransactionInProgress()) {
                    try {
                        tapToMobile.terminateTransaction();
                        returnParameters = new Parameters();
                        returnParameters.add("RESULT", "True");
                        Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                        return returnParameters;
                    } catch (PaymentDeviceException e) {
                        returnParameters = new Parameters();
                        returnParameters.add("RESULT", "False");
                        returnParameters.addError(e.getPaymentDeviceErrorCode().getErrorString());
                        Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                        return returnParameters;
                    }
                } else if (pinpad == null || !pinpad.isConnected()) {
                    returnParameters = new Parameters();
                    returnParameters.add("RESULT", "False");
                    returnParameters.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
                    Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                    return returnParameters;
                }
            }

            // if the pinpad is configured terminate its current transaction
            if (pinpad != null && pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "False");
                returnParameters.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            } else if (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "False");
                returnParameters.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }

            try {
                // Reached only with a pinpad that is not null and has status
                // DeviceStatusConnected.
                pinpad.terminateTransaction();
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "True");
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            } catch (PaymentDeviceException e) {
                returnParameters = new Parameters();
                returnParameters.add("RESULT", "False");
                returnParameters.addError(e.getPaymentDeviceErrorCode().getErrorString());
                Timber.i("terminateTransaction response: %s", returnParameters.getLoggableString());
                return returnParameters;
            }
        }
        catch(Exception e){
            // Catches runtime failures from either device path and returns RESULT False with the
            // generic error.
            returnParameters = new Parameters();
            returnParameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            returnParameters.add("RESULT", "False");
            Timber.w(e, "terminateTransaction response: %s", returnParameters.getLoggableString());
            return returnParameters;
        }
    }
}
