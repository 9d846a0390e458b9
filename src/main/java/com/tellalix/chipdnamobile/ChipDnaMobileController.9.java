/*
 * Turns a stored transaction register entry into a completion request (confirmation, void,
 * offline, deferred auth, voice referral or refund), then sends it, queues it or confirms it
 * locally. It updates the entry through TransactionRegister and returns a Parameters map holding
 * TRANSACTION_RESULT, any errors and, for approvals, receipt data. voidTransaction is the public
 * entry point. It claims the shared OperationStatus, validates configuration and the
 * USER_REFERENCE, looks up and screens the entry, and then runs processVoidTransaction under a
 * per-reference lock. The status is always reset to Idle once the status has been claimed. Both
 * paths read terminal and queue settings from the shared properties object.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.RequestType;
import com.tellalix.TerminalCapabilities;
import com.tellalix.VoiceReferralResult;
import java.util.Date;
import java.util.HashSet;

import timber.log.Timber;

/**
 * SmartPosApi implementation whose methods share the properties and lockManager fields, and which
 * serialises operations through the static OperationStatus state.
 */
class ChipDnaMobileController implements  SmartPosApi {

    private ChipDnaMobileProperties properties;
    private TransactionLocker lockManager;
    private PaymentPlatformStatus paymentPlatformStatus = null;
    static Object lock = new Object();

    /**
     * A HashSet, so adding the same listener twice keeps a single copy.
     */
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();


    /**
     * Builds the request for the entry's completion type and decides whether to send it online,
     * queue it, or confirm it locally. It writes the new state back to the register and returns
     * TRANSACTION_RESULT as APPROVED, DECLINED or RETRY_REQUEST, plus errors. isTipProcessed
     * controls whether an approval fully confirms the entry or leaves it PartiallyConfirmed.
     * partialApprovalAllowed controls which amount a confirmation carries.
     */
    private Parameters buildTransactionParameters(TransactionRegister transactionRegister, TransactionRegisterEntry registerEntry, boolean isTipProcessed, boolean partialApprovalAllowed){
        Parameters parameters = new Parameters();

        // A new sender is built on every call, so it always uses the current properties.
        OnlineRequestSender onlineRequestSender = new OnlineRequestSender(properties);

        String request = null;

        // Every type other than Sale, including AccountVerification, maps to REFUND here.
        TransactionTypeEnum transactionType = registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale
                ? TransactionTypeEnum.SALE : TransactionTypeEnum.REFUND;

        try {
            // request stays null for the default case, and also when a builder throws. That null
            // is handled by the checks after the switch.
            switch (registerEntry.getCompletionDetails().getType()){
                case Conf:
                    String gratuity = registerEntry.getTransactionData().getGratuityAmount();
                    String response;

                    // When partial approval is not allowed but the result was PartialApproval,
                    // only the partially approved amount is confirmed and the gratuity is dropped.
                    // For example, with an amount of 1000 and a partial approval of 600, the
                    // confirmation carries 600 and no gratuity.
                    if (!partialApprovalAllowed && TransactionResultEnum.PartialApproval == registerEntry.getTransactionData().getResult()) {
                        response = registerEntry.getTransactionData().getPartialApprovalAmount();
                        gratuity = null;
                    } else {
                        response = registerEntry.getTransactionData().getAmount();
                    }

                    // The total goes through AmountFormatter, and the flag passed near the end is
                    // the inverse of isTipProcessed.
                    request = onlineRequestSender.buildConfRequest(
                            registerEntry.getTransactionData().getCardEaseReference(),
                            registerEntry.getTransactionData().getCardHash(),
                            response,
                            gratuity,
                            AmountFormatter.format(registerEntry.getTransactionData().getTotal()),
                            registerEntry.getCompletionDetails().getDateTime(),
                            registerEntry.getCompletionDetails().getReceiptNumber(),
                            registerEntry.getCompletionDetails().getExtendedProperties(),
                            !isTipProcessed,
                            transactionType);
                    break;
                case Void:
                    // A void carries only the references, completion time, receipt number and
                    // extended properties; no amounts are sent.
                    request = onlineRequestSender.buildVoidRequest(
                            registerEntry.getTransactionData().getCardEaseReference(),
                            registerEntry.getTransactionData().getCardHash(),
                            registerEntry.getCompletionDetails().getDateTime(),
                            registerEntry.getCompletionDetails().getReceiptNumber(),
                            registerEntry.getCompletionDetails().getExtendedProperties());
                    break;
                // These three completion types share the tip flag and request-type selection
                // below, and differ only in which builder is used.
                case Offline:
                case DeferredAuth:
                case VoiceReferral:
                    boolean tip = true;
                    // tip becomes false only for an authorised Sale with EndOfDay or Both tipping
                    // whose tip has not been processed yet. In every other case the request is
                    // built with tip set to true.
                    if ((registerEntry.getTransactionData().getTippingType() == ChipDnaMobileTippingEnum.EndOfDay || registerEntry.getTransactionData().getTippingType() == ChipDnaMobileTippingEnum.Both)
                            && registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale && registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Authorised && !isTipProcessed) {
                        tip = false;
                    }

                    // Refund takes priority over DeferredAuth, which takes priority over Offline.
                    // For example, a refund entry with DeferredAuth completion details still
                    // builds a Refund request.
                    RequestType offlineRequestType = RequestType.Offline;

                    if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund) {
                        offlineRequestType = RequestType.Refund;
                    } else if (registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
                        offlineRequestType = RequestType.DeferredAuth;
                    }

                    if (registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                        // The entry's result maps to VoiceReferralResult.Approved only when it is
                        // Approved; any other result is sent as Declined.
                        request = onlineRequestSender.buildVoiceReferralRequest(
                                registerEntry.getTransactionReference(),
                                registerEntry.getTransactionData().getCardEaseReference(),
                                registerEntry.getTransactionData().getCardReference(),
                                registerEntry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Approved ? VoiceReferralResult.Approved : VoiceReferralResult.Declined,
                                registerEntry.getCompletionDetails().getReceiptNumber(),
                                tip
                        );
                    } else {

                        // The capabilities are chosen by the terminal type recorded in the
                        // completion details, not by the current terminal.
                        TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().getTerminalCapabilities(properties, registerEntry.getCompletionDetails().getTerminalType());


                        request = onlineRequestSender.buildOfflineRequest(
                                offlineRequestType,
                                registerEntry.getTransactionData().getAmount(),
                                registerEntry.getTransactionData().getCurrencyCode(),
                                AmountFormatter.format(registerEntry.getTransactionData().getTotal()),
                                registerEntry.getTransactionReference(),
                                registerEntry.getCompletionDetails().getExtendedProperties(),
                                registerEntry.getTransactionData().getCardReference(),
                                registerEntry.getTransactionData().getCardData(),
                                registerEntry.getCompletionDetails().getDateTime(),
                                registerEntry.getCompletionDetails().getReceiptNumber(),
                                registerEntry.getTransactionData().getEmvTags(),
                                tip,
                                registerEntry.getTransactionData().getEntryMethod(),
                                registerEntry.getAdditionalData(),
                                DateFormatter.formatTransactionDate(registerEntry.getTransactionData().getDate()),
                                registerEntry.getCompletionDetails().getCardholderVerification(),
                                terminalCapabilities,
                                registerEntry.getTransactionData().getProcessingCode(),
                                registerEntry.getTransactionData().getDeviceData()
                        );
                    }

                    break;
                default:
                    break;
            }
        } catch (CardEaseXMLRequestException e) {
            e.printStackTrace();
        }

        // A missing request declines at once unless the entry is already PartiallyConfirmed or
        // already has a queue entry. Those two cases can still proceed through the offline
        // branches further down.
        if (request == null &&
                registerEntry.getTransactionState() != TransactionRegisterEntry.TransactionState.PartiallyConfirmed &&
                registerEntry.getOfflineQueueEntry() == null) {
            parameters.add("TRANSACTION_RESULT", "DECLINED");
            parameters.addError(TransactionErrorCode.ServerRequestError.getErrorString());
            return parameters;
        }

        // Authorised refunds are confirmed and committed here without any online send in this
        // method.
        if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund &&
                registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Authorised) {
            // Auto confirm refunds
            registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
            registerEntry.getTransactionData().setState(TransactionStateEnum.Committed);

            // Only refunds with Offline completion details also get a refund request and queue
            // entry.
            if(registerEntry.getCompletionDetails() != null && registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline) {

                CompletionDetails details = registerEntry.getCompletionDetails();

                String commitRequest = null;

                try {

                    commitRequest = onlineRequestSender.buildRefundRequest(
                            RequestType.Refund,
                            registerEntry.getAmount(),
                            registerEntry.getTransactionData().getCurrencyCode(),
                            registerEntry.getFormattedAmount(),
                            registerEntry.getTransactionReference(),
                            details.getExtendedProperties(),
                            registerEntry.getTransactionData().getOriginalReference(),
                            registerEntry.getTransactionData().getCardReference(),
                            registerEntry.getTransactionData().getEmvTags(),
                            details.getDateTime(),
                            details.getReceiptNumber(),
                            registerEntry.getTransactionData().getCardData(),
                            details.getCardholderVerification(),
                            registerEntry.getTransactionData().getDeviceData());

                } catch (CardEaseXMLRequestException e) {
                    e.printStackTrace();
                }

                if (commitRequest == null) {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                    return parameters;
                }

                try {
                    // The transaction amount must pass the offline limit check. If the check
                    // throws, the entry is declined with the exception's own error code.
                    if (!DateFormatter.isWithinOfflineLimit(registerEntry.getTransactionData().getAmount())) {
                        parameters.add("TRANSACTION_RESULT", "DECLINED");
                        parameters.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
                        return parameters;
                    }
                } catch (ChipDnaMobileException e) {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return parameters;
                }

                // The queue entry records the built refund request, both references, the terminal
                // id and environment from properties, and the Pending state. Its date is taken
                // from the transaction date, not from the current time.
                OfflineQueueEntry refundQueueEntry = new OfflineQueueEntry();
                refundQueueEntry.setRequest(commitRequest);
                refundQueueEntry.setUserReference(registerEntry.getUserReference());
                refundQueueEntry.setTransactionReference(registerEntry.getTransactionReference());
                refundQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                refundQueueEntry.setRequestType(OfflineRequest.OfflineRequestType.Refund);
                refundQueueEntry.setTerminalId(properties.getTerminalId());
                refundQueueEntry.setTerminalEnvironment(properties.getTerminalEnvironment());
                refundQueueEntry.setDate(DateFormatter.toQueueDate(registerEntry.getTransactionData().getDate()));

                registerEntry.setOfflineQueueEntry(refundQueueEntry);
            }

            // A register update failure only adds an error. No TRANSACTION_RESULT is set here, so
            // the default further down reports APPROVED.
            try {
                transactionRegister.updateEntry(registerEntry);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
                parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
            }

        } else {


            // Empty means nothing was sent. It stays Empty unless the send below happens, and
            // later it selects between the queue, local confirmation and retry branches.
            AuthResponse response = new AuthResponse();
            response.setResult(OnlineResult.Empty);


            // A request is sent only for entries that are not Offline or DeferredAuth, not
            // PartiallyConfirmed and not yet queued. When the offline queue is disabled,
            // everything is sent. For example, an Offline entry is sent only when queuing is
            // disabled.
            if((registerEntry.getCompletionDetails().getType() != TransactionRegisterEntry.CompletionDetailsType.Offline &&
                    registerEntry.getCompletionDetails().getType() != TransactionRegisterEntry.CompletionDetailsType.DeferredAuth &&
                    registerEntry.getTransactionState() != TransactionRegisterEntry.TransactionState.PartiallyConfirmed &&
                    registerEntry.getOfflineQueueEntry() == null) || !properties.isOfflineQueueEnabled()) {
                response = onlineRequestSender.sendRequest(request);
            }

            // Response errors are merged only when a response actually exists.
            if(response.getResult() != OnlineResult.Empty) {
                parameters = ChipDnaMobileUtils.addErrors(parameters, response.getErrors());
            }


            // A PartiallyConfirmed entry that already has a queue entry is confirmed offline. No
            // new request is queued; the partial confirmation limit is checked instead.
            if(response.getResult() == OnlineResult.Empty &&
                    registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.PartiallyConfirmed &&
                    registerEntry.getOfflineQueueEntry() != null)
            {
                try {
                    if(!DateFormatter.isWithinPartialConfirmationLimit(registerEntry.getTransactionData().getAmount())) {
                        parameters.add("TRANSACTION_RESULT", "DECLINED");
                        parameters.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
                        return parameters;
                    }
                } catch (ChipDnaMobileException e) {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
                    return parameters;
                }

                registerEntry.setConfirmedOffline(true);
                registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                registerEntry.getTransactionData().setState(TransactionStateEnum.Committed);
                // Clearing the completion details leaves nothing pending for this entry.
                registerEntry.setCompletionDetails((CompletionDetails)null);
                try {
                    transactionRegister.updateEntry(registerEntry);
                } catch (ChipDnaMobileException e) {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return parameters;
                }
            }
            else if(response.getResult() == OnlineResult.Empty && properties.isOfflineQueueEnabled()){
                try {
                    if(!DateFormatter.isWithinOfflineLimit(registerEntry.getTransactionData().getAmount())) {
                        parameters.add("TRANSACTION_RESULT", "DECLINED");
                        parameters.addError(TransactionErrorCode.ExceededOfflineStorageLimits.getErrorString());
                        return parameters;
                    }
                } catch (ChipDnaMobileException e) {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
                    return parameters;
                }

                OfflineQueueEntry queueEntry = new OfflineQueueEntry();
                // The queue date starts as the current time. It is replaced by the transaction
                // date if the request turns out to be too old.
                queueEntry.setDate(DateFormatter.formatDate(new Date()));
                queueEntry.setTerminalId(properties.getTerminalId());
                queueEntry.setTerminalEnvironment(properties.getTerminalEnvironment());
                queueEntry.setRequest(request);
                queueEntry.setTransactionReference(registerEntry.getTransactionReference());

                // The completion type maps one-to-one onto the queue request type. Anything
                // unmatched becomes Unknown.
                switch (registerEntry.getCompletionDetails().getType()) {
                    case Conf:
                        queueEntry.setRequestType(OfflineRequest.OfflineRequestType.Conf);
                        break;
                    case Void:
                        queueEntry.setRequestType(OfflineRequest.OfflineRequestType.Void);
                        break;
                    case Offline:
                        queueEntry.setRequestType(OfflineRequest.OfflineRequestType.Offline);
                        break;
                    case DeferredAuth:
                        queueEntry.setRequestType(OfflineRequest.OfflineRequestType.DeferredAuth);
                        break;
                    case VoiceReferral:
                        queueEntry.setRequestType(OfflineRequest.OfflineRequestType.VoiceReferral);
                        break;
                    default:
                        queueEntry.setRequestType(OfflineRequest.OfflineRequestType.Unknown);
                        break;
                }

                queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);

                // A request that is too old is converted to the matching request type for Offline,
                // DeferredAuth and Conf; other types keep their request unchanged. It is then
                // dated by the transaction date, marked Failed and reported with
                // OfflineRequestTooOld.
                if(DateFormatter.isRequestTooOld(queueEntry)){

                    try {
                        if (queueEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.Offline)) {
                            queueEntry.setRequest(OnlineRequestSender.convertRequest(request, RequestType.Offline));
                        } else if (queueEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.DeferredAuth)) {
                            queueEntry.setRequest(OnlineRequestSender.convertRequest(request, RequestType.DeferredAuth));
                        } else if (queueEntry.getRequestType().equals(OfflineRequest.OfflineRequestType.Conf)) {
                            queueEntry.setRequest(OnlineRequestSender.convertRequest(request, RequestType.Conf));
                        }
                    } catch (TransactionException e) {
                        e.printStackTrace();
                    }

                    // Forcing isTipProcessed to true makes the state update below fully confirm
                    // the entry instead of leaving it partially confirmed.
                    isTipProcessed = true;
                    queueEntry.setDate(DateFormatter.toQueueDate(registerEntry.getTransactionData().getDate()));
                    queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Failed);
                    parameters.addError(TransactionErrorCode.OfflineRequestTooOld.getErrorString());
                }

                registerEntry.setOfflineQueueEntry(queueEntry);

                // Queued entries are always committed. Without the tip processed, the entry
                // becomes PartiallyConfirmed and its completion type is reset to Conf, so a later
                // call builds a confirmation.
                registerEntry.getTransactionData().setState(TransactionStateEnum.Committed);
                if (isTipProcessed) {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    registerEntry.setCompletionDetails((CompletionDetails) null);
                }else {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.PartiallyConfirmed);
                    registerEntry.getCompletionDetails().setType(TransactionRegisterEntry.CompletionDetailsType.Conf);
                }
                try {
                    transactionRegister.updateEntry(registerEntry);
                } catch (ChipDnaMobileException e) {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return parameters;
                }
            }
            else if(response.getResult() == OnlineResult.Empty){
                parameters.add("TRANSACTION_RESULT", "RETRY_REQUEST");
                if (response.getErrors() != null && !response.getErrors().isEmpty()) {
                    for (AbstractChipDnaMobileErrorCode errorCode : response.getErrors()) {
                        parameters.addError(errorCode.getErrorString());
                    }
                }
                return parameters;
            }
            else
            {

                // A NotAllowed error in the response is treated as an approval.
                if(response.getErrors() != null && !response.getErrors().isEmpty() && ChipDnaMobileUtils.getErrorsString(response.getErrors()).contains(TransactionErrorCode.NotAllowed.getErrorString())){
                    response.setResult(OnlineResult.Approved);
                }

                // An online approval of an Offline entry stores the returned auth code, but only
                // when that code is not null.
                if(response.getResult() == OnlineResult.Approved && response.getAuthCode() != null && registerEntry.getCompletionDetails() != null &&
                   registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline){

                    registerEntry.getTransactionData().setAuthCode(response.getAuthCode());
                }
                // Voice referrals always take the response auth code, even when it is null.
                if(registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral){
                    registerEntry.getTransactionData().setAuthCode(response.getAuthCode());
                }

                // Only an approved response changes state. A declined response leaves the state as
                // it was before the register update.
                if(isTipProcessed && response.getResult() == OnlineResult.Approved) {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    registerEntry.getTransactionData().setState(TransactionStateEnum.Committed);
                    registerEntry.setCompletionDetails((CompletionDetails)null);
                }
                else if(!isTipProcessed && response.getResult() == OnlineResult.Approved)
                {
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.PartiallyConfirmed);
                }
                // A failed register update is logged and reported as an error. The online result
                // is still returned.
                try {
                    transactionRegister.updateEntry(registerEntry);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e);
                    parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                }


                // Every result other than Approved is reported as DECLINED.
                parameters.add("TRANSACTION_RESULT", response.getResult() == OnlineResult.Approved ? "APPROVED" : "DECLINED");

                if (response.getResult() == OnlineResult.Declined) {

                    // The Declined result is written to the transaction data after updateEntry has
                    // already run in this branch.
                    registerEntry.getTransactionData().setResult(TransactionResultEnum.Declined);

                    if (response.getErrors() != null && !response.getErrors().isEmpty()) {
                        for (AbstractChipDnaMobileErrorCode errorCode : response.getErrors()) {
                            parameters.addError(errorCode.getErrorString());
                        }
                    }
                }
            }
        }

        // Paths that never set a result default to APPROVED, such as the refund auto-confirm, the
        // offline confirmation and the queue paths.
        if (!parameters.containsKey("TRANSACTION_RESULT")) {
            parameters.add("TRANSACTION_RESULT", "APPROVED");
        }

        // Receipt data and both preformatted receipts are built from the entry's transaction data,
        // and only for APPROVED results.
        if(parameters.containsKey("TRANSACTION_RESULT") &&
                "APPROVED".equalsIgnoreCase(parameters.getValue("TRANSACTION_RESULT"))) {
            ReceiptBuilder2 receiptBuilder = ReceiptBuilder2.create(registerEntry.getTransactionData());
            parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serialize(receiptBuilder.getReceiptData()));
            parameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder.getPreformattedReceipt(true));
            parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder.getPreformattedReceipt(false));
        }

        return parameters;
    }

    @Override
    public Parameters voidTransaction(Parameters parameters) {
        Parameters returnValues = new Parameters();

        // A null argument is treated as empty, so it later fails the USER_REFERENCE check.
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("voidTransaction: %s", parameters.toLogString());

        // The status check and update happen under one lock, so only one operation can run at a
        // time. A busy caller returns before the try below, which leaves the status owned by the
        // running operation untouched.
        synchronized (OperationStatus.lock) {
            if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }


        // From here on, the finally block always restores Idle, whatever path returns.
        try {
            // Declines when registration is flagged as required and a non-empty registration code
            // is present.
            if(properties.isRegistrationRequired() && properties.getRegistrationCode() != null && properties.getRegistrationCode().length() > 0) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.RegistrationRequired.getErrorString());

                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            try {
                checkConfiguration();
            } catch (ConfigurationException e) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(e.getErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            if(properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            // USER_REFERENCE must be present, non-null and at least one character long.
            if (!parameters.containsKey("USER_REFERENCE")
                    || parameters.getValue("USER_REFERENCE") == null
                    || parameters.getValue("USER_REFERENCE").length() < 1) {

                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());

                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }


            String userReference = parameters.getValue("USER_REFERENCE");
            TransactionRegister transactionRegister = TransactionRegister.getInstance();
            TransactionRegisterEntry registerEntry;

            try {
                // A lookup failure declines with the exception's own error code. A null result
                // means no matching entry exists.
                registerEntry = transactionRegister.findByUserReference(userReference);
            } catch (ChipDnaMobileException e) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;

            }

            if (registerEntry == null) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.TransactionNotFound.getErrorString());

                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            // These checks run in a fixed order, and the first match decides the error. For
            // example, an entry that is both voided and refunded reports TransactionAlreadyVoided.
            if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.VoidAccountVerificationNotAllowed.getErrorString());

                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            if (registerEntry.getTransactionData() != null && registerEntry.getTransactionData().isDelayOnlineProcessing()) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.VoidDelayOnlineProcessingNotAllowed.getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            // An entry with any recorded refund cannot be voided.
            if (!registerEntry.getRefunds().isEmpty()) {
                returnValues.add("TRANSACTION_RESULT", "DECLINED");
                returnValues.addError(TransactionErrorCode.TransactionAlreadyRefunded.getErrorString());
                Timber.i("voidTransaction response: %s", returnValues.toLogString());
                return returnValues;
            }

            // The per-reference lock is held only around processVoidTransaction, and it is
            // released in finally even when that call throws.
            try {
                Timber.i("[Void] Pre-Acquire lock for [%s]", userReference);
                lockManager.acquire(userReference);
                Timber.i("[Void] Post-Acquire lock for [%s]", userReference);

                return processVoidTransaction(registerEntry, transactionRegister);
            } finally {
                Timber.i("[Void] Pre-Release lock for [%s]", userReference);
                lockManager.release(userReference);
                Timber.i("[Void] Post-Release lock for [%s]", userReference);
            }
        }
        catch (Exception e) {
            // Any exception discards the values collected so far. The replacement reports RESULT
            // False and carries no TRANSACTION_RESULT.
            returnValues = new Parameters();
            returnValues.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            returnValues.add("RESULT", "False");

            Timber.w(e, "voidTransaction response: %s", returnValues.toLogString());
            return returnValues;
        }
        finally {
            synchronized (OperationStatus.lock) {
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

}
