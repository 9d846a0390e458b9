/*
 * Exposes payment operations that callers drive through Parameters key/value maps: terminating the
 * card transaction in progress on the tap-to-mobile reader or pin pad, retrying or deleting a
 * failed offline request queued against a stored transaction, and voiding a stored transaction
 * either online or by dropping its queued request. Each public method turns null input into an
 * empty Parameters, logs the request, and answers with a TRANSACTION_RESULT or RESULT key plus
 * error strings. Unexpected exceptions become an UnexpectedChipDnaError reply. The offline-queue
 * methods share the global OperationStatus with the static lock and active flag: they claim
 * ProcessingTransaction only when idle and restore Idle in a finally block. Transaction state
 * lives in TransactionRegister, and each path updates and saves its entry after the online outcome
 * is known.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.VoiceReferralResult;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

class ChipDnaMobileController implements ChipDnaMobileOperations {
    /**
     * Supplies the endpoint, auth key, application id and the offline-enabled and
     * registration-required flags; retryFailedOfflineRequest writes the registration flag back and
     * saves it.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Builds CompletionDetails for an approved retried request when the register entry still needs
     * completion.
     */
    private CompletionResolver lockManager;
    private PinPad pinPad;
    /**
     * Checked first in terminateTransaction; when present but idle, termination still needs a
     * connected pin pad.
     */
    private TapToMobile tapToMobile;
    private PaymentPlatformStatus paymentPlatformStatus = null;
    // Guards the check of the active flag before an operation takes the status
    static Object lock = new Object();
    /**
     * While true, the offline-queue methods refuse to start and report
     * AnotherOperationBeingProcessed; they read it only while holding lock.
     */
    static boolean active;
    /**
     * A HashSet, so registering the same listener twice keeps a single copy.
     */
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();

    /**
     * Voids a stored transaction and returns the outcome in TRANSACTION_RESULT. With a CardEase
     * reference the void is sent online. Without one but with a queued offline request, it only
     * drops that request. With neither, it is approved straight away. Any branch that sets no
     * result falls through to APPROVED at the end, which marks the entry voided and adds receipts.
     * The entry is saved on every path that reaches the end.
     */
    private Parameters voidTransaction2(TransactionRegisterEntry entrySummary, TransactionRegister transactionRegister) {
        Parameters outputParameters = new Parameters();
        
        // A non-empty CardEase reference means the server holds the transaction, so it has to be
        // voided online.
        if (entrySummary.getTransactionDetails() != null && entrySummary.getTransactionDetails().getCardEaseReference() != null
            && entrySummary.getTransactionDetails().getCardEaseReference().length() > 0) {
            OnlineRequestSender onlineRequestSender = new OnlineRequestSender(properties);

            // A declined transaction has nothing to reverse, unless it is an UnCommittedVoid whose
            // void must be sent again. The entry is returned here without being saved.
            if (entrySummary.getResult() == TransactionRegisterEntry.TransactionResult.Declined && entrySummary.getTransactionDetails().getState() != TransactionStateEnum.UnCommittedVoid) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
                Timber.i("doVoidTransaction response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // These stay null when the entry has no completion details; they are forwarded only
            // for an unconfirmed void that is not a voice referral.
            List<String> errors = null;
            List<String> warnings = null;
            String description = null;
            if (entrySummary.getCompletionDetails() != null) {
                errors = entrySummary.getCompletionDetails().getErrors();
                warnings = entrySummary.getCompletionDetails().getWarnings();
                description = entrySummary.getCompletionDetails().getDescription();
            }
            String xmlRequest = null;
            try {
                // A Confirmed entry is voided by reference alone. A voice-referral completion is
                // voided as a declined referral. Anything else carries its completion errors,
                // warnings and description.
                if (entrySummary.getState() == TransactionRegisterEntry.TransactionState.Confirmed) {
                    xmlRequest = onlineRequestSender.buildVoidRequest(entrySummary.getTransactionDetails().getCardEaseReference(), entrySummary.getTransactionDetails().getTerminalId(), null, null, null, getPaymentType(entrySummary));
                } else if (entrySummary.getCompletionDetails() != null && entrySummary.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                    xmlRequest = onlineRequestSender.buildVoiceReferralVoidRequest(entrySummary.getTransactionReference(), entrySummary.getTransactionDetails().getCardEaseReference(), entrySummary.getTransactionDetails().getAuthorisationCode(), VoiceReferralResult.Declined, entrySummary.getCompletionDetails().getWarnings(), true);
                } else {
                    xmlRequest = onlineRequestSender.buildVoidRequest(entrySummary.getTransactionDetails().getCardEaseReference(), entrySummary.getTransactionDetails().getTerminalId(), errors, warnings, description, getPaymentType(entrySummary));
                }
            } catch (CardEaseXMLRequestException e) {
                e.printStackTrace();                
            }
            // xmlRequest stays null only when building the request threw, so the void is declined
            // as a server request error without contacting the server.
            if (xmlRequest == null) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(TransactionErrorCode.ServerRequestError.getErrorString());
                return outputParameters;
            }
            
            AuthResponse onlineResult = onlineRequestSender.sendVoidRequest(xmlRequest, getPaymentType(entrySummary));

            // Empty results skip this step; their errors are reported only when the void is not
            // queued for later.
            if (onlineResult.getOnlineResult() != OnlineResult.Empty) {
                outputParameters = ChipDnaMobileUtils.appendErrors(outputParameters, onlineResult.getErrors());
            }
            if (onlineResult.getOnlineResult() == OnlineResult.Declined) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                if (onlineResult.getErrors() != null && !onlineResult.getErrors().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode error : onlineResult.getErrors()) {
                        outputParameters.addErrorMessage(error.getErrorString());
                    }
                }
            } else if (onlineResult.getOnlineResult() == OnlineResult.Empty) {
                // With no reply, an unconfirmed entry is queued as a Pending Void with the current
                // endpoint and auth key. TRANSACTION_RESULT is left unset, so the void is approved
                // locally. A Confirmed entry, or offline mode being disabled, instead returns
                // RETRY_REQUEST to the caller.
                if (properties.isOfflineEnabled() && entrySummary.getState() != TransactionRegisterEntry.TransactionState.Confirmed) {
                    OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();
                    offlineQueueEntry.setRequestDate(DateFormatter.format(new Date()));
                    offlineQueueEntry.setRequestXml(xmlRequest);
                    offlineQueueEntry.setRequestState(OfflineQueueEntry.OfflineRequestState.Pending);
                    offlineQueueEntry.setEndpoint(properties.getEndpoint());
                    offlineQueueEntry.setAuthKey(properties.getAuthKey());
                    offlineQueueEntry.setMerchantReference(entrySummary.getMerchantReference());
                    offlineQueueEntry.setTransactionReference(entrySummary.getTransactionReference());
                    offlineQueueEntry.setRequestType(OfflineRequest.OfflineRequestType.Void);

                    try {
                        // The queue entry returned by the register is kept on the transaction
                        // entry, so a later approved void or a deletion can find and remove it.
                        entrySummary.setOfflineQueueEntry(transactionRegister.addOfflineRequest(offlineQueueEntry));
                    } catch (ChipDnaMobileException e) {
                        e.printStackTrace();
                        outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                        outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                        return outputParameters;
                    }
                } else {
                    outputParameters.add("TRANSACTION_RESULT", "RETRY_REQUEST");
                    if (onlineResult.getErrors() != null && !onlineResult.getErrors().isEmpty()) {
                        for (AbstractChipDnaMobileErrorCode error : onlineResult.getErrors()) {
                            outputParameters.addErrorMessage(error.getErrorString());
                        }
                    }
                }
            } else if (onlineResult.getOnlineResult() == OnlineResult.Approved) {
                // An approved void makes any pending queued request for this entry obsolete. A
                // failed removal is only logged, and the void still counts as approved.
                if (entrySummary.getOfflineQueueEntry() != null) {
                    try {
                        transactionRegister.removeOfflineRequest(entrySummary.getOfflineQueueEntry());
                    } catch (ChipDnaMobileException e) {
                        Timber.w(e,"Failed to remove confirm request from the offline queue. Error: %s", e.getChipDnaMobileErrorCode().getErrorString());
                    }
                    entrySummary.setOfflineQueueEntry((OfflineQueueEntry)null);
                }
            }
        } else if (entrySummary.getOfflineQueueEntry() != null) {
            // auto confirmed
            try {
                // Without a CardEase reference the transaction exists only as a queued request, so
                // removing that request voids it. If removal fails, the void is declined and the
                // entry is not saved.
                transactionRegister.removeOfflineRequest(entrySummary.getOfflineQueueEntry());
            } catch (ChipDnaMobileException e) {
                Timber.w(e,"Failed to removed offline auto confirmed transaction from queue");
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                return outputParameters;
            }
            entrySummary.setOfflineQueueEntry((OfflineQueueEntry)null);
        }

        // Worked case: an online Approved reply, a queued offline void, an auto-confirmed entry,
        // or an entry with neither reference nor queue entry all reach here with no result and
        // become APPROVED.
        if (!outputParameters.containsKey("TRANSACTION_RESULT")) {
            outputParameters.add("TRANSACTION_RESULT", "APPROVED");
        }

        // The transaction details, when present, and the register entry move to a voided, declined
        // state and the entry loses its completion details. This happens before the receipts are
        // built, so the receipts reflect the void.
        if ("APPROVED".equalsIgnoreCase(outputParameters.getValue("TRANSACTION_RESULT"))) {
            if (entrySummary.getTransactionDetails() != null) {
                entrySummary.getTransactionDetails().setState(TransactionStateEnum.Void);
                entrySummary.getTransactionDetails().setResult(TransactionResultEnum.Declined);
            }
            entrySummary.setState(TransactionRegisterEntry.TransactionState.Voided);
            entrySummary.setResult(TransactionRegisterEntry.TransactionResult.Declined);
            entrySummary.setCompletionDetails((CompletionDetails)null);

            if (entrySummary.getTransactionDetails() != null) {
                ReceiptBuilder2 receiptBuilder = ReceiptBuilder2.forTransaction(entrySummary.getTransactionDetails());     
                outputParameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(receiptBuilder.getReceiptData()));
                outputParameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder.buildPreformattedReceipt(true));
                outputParameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder.buildPreformattedReceipt(false));
            }
        }
        // Runs for every outcome that reaches the end, including online declines and
        // RETRY_REQUEST. A save failure appends its error and returns without the final log line,
        // keeping whatever result was already set.
        try {
            transactionRegister.saveEntry(entrySummary);
        } catch (ChipDnaMobileException e) {
            e.printStackTrace();
            outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
            return outputParameters;
        }

        Timber.i("voidTransaction response: %s", outputParameters.toLogString());
        return outputParameters;
    }

    /**
     * Cancels the transaction in progress and reports RESULT True or False. A tap-to-mobile
     * transaction in progress is terminated directly. Otherwise the pin pad must be connected and
     * configured before cancelTransaction is called on it.
     */
    @Override
    public Parameters terminateTransaction(Parameters inputParameters) {
        Parameters outputParameters = new Parameters();

        try
        {
            if (inputParameters == null) {
                inputParameters = new Parameters();
            }
            Timber.i("terminateTransaction: %s", inputParameters.toLogString());
            // When a tap-to-mobile reader exists but has no transaction running, the fallback
            // needs a connected pin pad. A missing or disconnected pad is reported as
            // InvalidState, not as a configuration error.
            if (tapToMobile != null) {
                if (tapToMobile.isTransactionInProgress()) {
                    try {
                        tapToMobile.terminateTransaction();
                        outputParameters.add("RESULT", "True");
                        Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                        return outputParameters;
                    } catch (PaymentDeviceException e) {
                        outputParameters.add("RESULT", "False");
                        outputParameters.addErrorMessage(e.getErrorCode().getErrorString());
                        Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                        return outputParameters;
                    }
                }
                if (pinPad == null || !pinPad.isConnected()) {
                    outputParameters.add("RESULT", "False");
                    outputParameters.addErrorMessage(PaymentDeviceErrorCode.InvalidState.getErrorString());
                    Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                    return outputParameters;
                }
            }

            // This check must come before the next one: an unconfigured pad is also not Connected,
            // so swapping them would report PinPadNotConnected. A null pinPad skips this check and
            // fails the next one.
            if ((pinPad != null) && (pinPad.device.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured)) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            if ((pinPad == null) || (pinPad.device.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // A cancelTransaction failure carries its own device error code, reported with RESULT
            // False.
            try {
                pinPad.cancelTransaction();
                outputParameters.add("RESULT", "True");
                Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                return outputParameters;
            } catch (PaymentDeviceException e) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(e.getErrorCode().getErrorString());
                Timber.i("terminateTransaction response: %s", outputParameters.toLogString());
                return outputParameters;
            }
        } catch (Exception e) {
            // Any other exception discards the partial output and answers with
            // UnexpectedChipDnaError and RESULT False.
            final Parameters errorResult = new Parameters();
            errorResult.addErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResult.add("RESULT", "False");
            Timber.w(e,"terminateTransaction response: %s", errorResult.toLogString());
            return errorResult;
        }
    }

    /**
     * Resends the stored XML of a failed offline request, looked up by USER_REFERENCE, and reports
     * TRANSACTION_RESULT. The synchronized modifier serialises calls on this instance, while the
     * OperationStatus and active checks keep it from overlapping other operations. An Empty,
     * Declined or VoiceReferralRequired reply keeps the request queued with its errors and attempt
     * date. Approved or PartialApproval removes the request, records the CardEase reference,
     * resolves completion if needed and returns receipts.
     */
    @Override
    public synchronized Parameters retryFailedOfflineRequest(Parameters inputParameters) {
        Parameters outputParameters = new Parameters();


        if (inputParameters == null) {
            inputParameters = new Parameters();
        }
        Timber.i("retryFailedOfflineRequest: %s", inputParameters.toLogString());

        // Checked before taking the lock, and active is checked again under it. Both failures
        // return before the try, so the finally block never resets a status this call did not set.
        if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            outputParameters.add("TRANSACTION_RESULT", "False");
            outputParameters.addErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
            return outputParameters;
        }

        // Reading active and claiming ProcessingTransaction happen under one lock, so two
        // operations cannot both pass the check.
        synchronized (ChipDnaMobileController.lock) {
            if (ChipDnaMobileController.active) {
                outputParameters.add("TRANSACTION_RESULT", "False");
                outputParameters.addErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // From here every exit passes through the finally block below, which restores Idle.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            try
            {
                checkConfiguration();
            }
            catch (ConfigurationException e)
            {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(e.getErrorCode().getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // An empty application id counts as not configured, the same as null.
            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0)
            {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // USER_REFERENCE must be present and non-empty; it is the merchant reference used to
            // find the register entry.
            if (!inputParameters.containsKey("USER_REFERENCE") || inputParameters.getValue("USER_REFERENCE") == null || inputParameters.getValue("USER_REFERENCE").length() < 1) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            String merchantReference = inputParameters.getValue("USER_REFERENCE");

            TransactionRegister transactionRegister = TransactionRegister.getInstance();
            TransactionRegisterEntry transactionRegisterEntry = null;
            try {
                transactionRegisterEntry = transactionRegister.findEntry(merchantReference);
            } catch (ChipDnaMobileException e) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }
            // Only entries whose queued request is in the Failed state can be retried. A missing
            // entry, a missing queue entry or a Pending request all report TransactionNotFound.
            if (transactionRegisterEntry == null || transactionRegisterEntry.getOfflineQueueEntry() == null || transactionRegisterEntry.getOfflineQueueEntry().getRequestState() != OfflineQueueEntry.OfflineRequestState.Failed) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                outputParameters.addErrorMessage(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }
            outputParameters.add("USER_REFERENCE", merchantReference);


            OfflineQueueEntry offlineRequest = transactionRegisterEntry.getOfflineQueueEntry();

            OnlineRequestSender onlineRequestSender = new OnlineRequestSender(properties);



            // The XML was built when the request was queued, so it is resent unchanged.
            RequestResponse response = onlineRequestSender.sendRequest(offlineRequest.getRequestXml());
            if (response.getOnlineResult() == OnlineResult.Empty || response.getOnlineResult() == OnlineResult.Declined || response.getOnlineResult() == OnlineResult.VoiceReferralRequired) {
                outputParameters.add("TRANSACTION_RESULT", "DECLINED");
                if (response.getErrors() != null && !response.getErrors().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode error : response.getErrors()) {
                        // A RegistrationRequired error from the server sets the persisted
                        // registration flag. A failed save is only logged, and the error is still
                        // reported.
                        if (error.getErrorString().equalsIgnoreCase(TransactionErrorCode.RegistrationRequired.getErrorString())) {
                            properties.setRegistrationRequired(true);
                            try {
                                properties.save();
                            } catch (ChipDnaMobileException e) {
                                Timber.w(e, "Failed to save properties to database");
                            }
                        }
                        outputParameters.addErrorMessage(error.getErrorString());
                    }
                }
                // The error strings are stored on the request, which stays queued, so a later
                // retry or deletion can see why it failed along with the new attempt date.
                List<String> errorMessages = new ArrayList<String>();
                for (AbstractChipDnaMobileErrorCode error : response.getErrors()) {
                    errorMessages.add(error.getErrorString());
                }
                offlineRequest.setErrorMessages(errorMessages);
                offlineRequest.setLastAttemptDate(DateFormatter.format(new Date()));
                try {
                    transactionRegister.saveOfflineRequest(offlineRequest);
                } catch (ChipDnaMobileException e) {
                    outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                }
            } else if (response.getOnlineResult() == OnlineResult.Approved || response.getOnlineResult() == OnlineResult.PartialApproval) {
                try {
                    transactionRegister.removeOfflineRequest(offlineRequest);
                } catch (ChipDnaMobileException e) {
                    outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                }
                // For Offline and DeferredAuth requests, the CardEase reference from this reply is
                // copied onto the transaction details. When the entry has no details, it is
                // returned as CARD_EASE_REFERENCE instead. Other request types keep their existing
                // reference.
                if (offlineRequest.getRequestType() == OfflineRequest.OfflineRequestType.Offline || offlineRequest.getRequestType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
                    if (transactionRegisterEntry.getTransactionDetails() != null) {
                        transactionRegisterEntry.getTransactionDetails().setCardEaseReference(response.getCardEaseReference());
                    } else {
                        outputParameters.add("CARD_EASE_REFERENCE", response.getCardEaseReference());
                    }
                }

                // When completion is still required, the resolver builds CompletionDetails from
                // the entry, the request and the reply, and the queue entry reference is kept.
                // Otherwise the entry is detached from the queue and stamped RequestProcessed with
                // the current date.
                if (transactionRegisterEntry.isCompletionRequired()) {
                    CompletionDetails completionDetails = lockManager.resolveCompletion(transactionRegisterEntry, offlineRequest, response);
                    transactionRegisterEntry.setCompletionDetails(completionDetails);
                } else {
                    transactionRegisterEntry.setOfflineQueueEntry((OfflineQueueEntry)null);
                    transactionRegisterEntry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestProcessed);
                    transactionRegisterEntry.setCompletionDate(DateFormatter.format(new Date()));
                }

                try {
                    // A save failure here is only printed; the approval still stands and receipts
                    // are returned.
                    transactionRegister.saveEntry(transactionRegisterEntry);
                } catch (ChipDnaMobileException e) {
                    e.printStackTrace();
                }

                if (transactionRegisterEntry.getTransactionDetails() != null) {
                    ReceiptBuilder2 receiptBuilder = ReceiptBuilder2.forTransaction(transactionRegisterEntry.getTransactionDetails());            
                    outputParameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(receiptBuilder.getReceiptData()));
                    outputParameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder.buildPreformattedReceipt(true));
                    outputParameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder.buildPreformattedReceipt(false));
                }

                outputParameters.add("TRANSACTION_RESULT", "APPROVED");
            }
            // Any online result other than those tested above adds no TRANSACTION_RESULT, leaving
            // only USER_REFERENCE in the reply.
            Timber.i("retryFailedOfflineRequest response: %s", outputParameters.toLogString());
            return outputParameters;
        } catch (Exception e) {
            // An unexpected exception replaces the output with UnexpectedChipDnaError and RESULT
            // False; the finally block still runs.
            final Parameters errorResult = new Parameters();
            errorResult.addErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResult.add("RESULT", "False");
            Timber.w(e, "retryFailedOfflineRequest response: %s", errorResult.toLogString());
            return errorResult;
        } finally {
            // Runs on every return inside the try, including configuration, reference and lookup
            // failures.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
        }
    }

    /**
     * Removes a failed offline request found by USER_REFERENCE without resending it, and reports
     * RESULT True or False. It uses the same Idle and active guards as retryFailedOfflineRequest,
     * so the two cannot run at once. The queued request is removed first. Only after that is the
     * entry detached and stamped RequestDeleted, so a failed removal leaves the entry untouched.
     */
    @Override
    public synchronized Parameters deleteFailedOfflineRequest(Parameters inputParameters) {

        Parameters outputParameters = new Parameters();
        if (inputParameters == null) {
            inputParameters = new Parameters();
        }
        Timber.i("deleteFailedOfflineRequest: %s", inputParameters.toLogString());

        // A busy status returns before anything is claimed, so the finally block does not run for
        // it.
        if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
            outputParameters.add("RESULT", "False");
            outputParameters.addErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
            Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
            return outputParameters;
        }

        synchronized (ChipDnaMobileController.lock) {
            if (ChipDnaMobileController.active) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }
            // Once set, this status is cleared only by the finally block at the end of the method.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            try
            {
                checkConfiguration();
            }
            catch (ConfigurationException e)
            {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(e.getErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }
            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0)
            {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // The same USER_REFERENCE rule as the retry path: missing, null or empty values are
            // rejected before the register is touched.
            if (!inputParameters.containsKey("USER_REFERENCE") || inputParameters.getValue("USER_REFERENCE") == null || inputParameters.getValue("USER_REFERENCE").length() < 1) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            String merchantReference = inputParameters.getValue("USER_REFERENCE");
            TransactionRegister transactionRegister = TransactionRegister.getInstance();
            TransactionRegisterEntry transactionRegisterEntry = null;

            try {
                transactionRegisterEntry = transactionRegister.findEntry(merchantReference);
            } catch (ChipDnaMobileException e) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }
            // As in the retry path, only a Failed queued request can be deleted; Pending requests
            // are left in the queue.
            if (transactionRegisterEntry == null || transactionRegisterEntry.getOfflineQueueEntry() == null || transactionRegisterEntry.getOfflineQueueEntry().getRequestState() != OfflineQueueEntry.OfflineRequestState.Failed) {
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }
            try {
                // RESULT becomes True as soon as the queued request is gone, before the entry
                // itself is updated.
                transactionRegister.removeOfflineRequest(transactionRegisterEntry.getOfflineQueueEntry());
                outputParameters.add("RESULT", "True");
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                outputParameters.add("RESULT", "False");
                outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            // A failure to save the entry adds an error but leaves RESULT True, because the queued
            // request has already been removed.
            try {
                transactionRegisterEntry.setOfflineQueueEntry((OfflineQueueEntry)null);
                transactionRegisterEntry.setCompletionState(TransactionRegisterEntry.CompletionState.RequestDeleted);
                transactionRegisterEntry.setCompletionDate(DateFormatter.format(new Date()));
                transactionRegister.saveEntry(transactionRegisterEntry);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                outputParameters.addErrorMessage(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
                return outputParameters;
            }

            Timber.i("deleteFailedOfflineRequest response: %s", outputParameters.toLogString());
            return outputParameters;

        } catch (Exception e) {
            // Unexpected exceptions answer with UnexpectedChipDnaError and RESULT False, like the
            // other operations.
            final Parameters errorResult = new Parameters();
            errorResult.addErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorResult.add("RESULT", "False");
            Timber.w(e, "deleteFailedOfflineRequest response: %s", errorResult.toLogString());
            return errorResult;
        } finally {
            // Restores Idle for every path that claimed ProcessingTransaction.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
        }
    }

    /**
     * Handles a queued request on demand by delegating to retryFailedOfflineRequest, so the same
     * rule applies: only a Failed request is resent, and a Pending one reports
     * TransactionNotFound. Replacing null input here only serves the log line, since the delegate
     * does the same.
     */
    @Override
    public Parameters processOfflineRequest(Parameters inputParameters) {
        if (inputParameters == null) {
            inputParameters = new Parameters();
        }
        Timber.i("processOfflineRequest: %s", inputParameters.toLogString());
        return retryFailedOfflineRequest(inputParameters);
    }
}
