/*
 * Confirms an earlier transaction found by its user reference, and handles a linked refund against
 * a stored sale. The shared ChipDnaMobileStatus state is moved from Idle to ProcessingTransaction
 * under its lock, and confirmTransaction always resets it to Idle when it finishes. Between those
 * steps the request goes through a chain of checks against the register entry, and the tip and
 * amount may be updated. The user reference is then locked in the offline manager while doConfirm
 * runs. For a linked refund, queued recovery voids from earlier refunds of the same sale are sent
 * first, then the new refund goes online and its reference is recorded on the sale if it is
 * approved.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The shown code reads configuration from properties and locks user references through
 * offlineManager; it keeps no other per-call state.
 */
class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Supplies the registration flag, API key and fallback currency, and is handed to each
     * CardEaseXML created here.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Holds a lock on one user reference so offline processing leaves that transaction alone
     * during a confirm.
     */
    private OfflineManager offlineManager;

    /**
     * Builds a Parameters response with TRANSACTION_RESULT set. When saleRegisterEntry is null,
     * the caller's cardEaseReference and the configured currency are used and no register update
     * is made.
     */
    private Parameters doProcessLinkedRefundTransaction(TransactionRegisterEntry saleRegisterEntry, DatabaseHelper dbHelper, String userReference, String refundAmount, String cardEaseReference, PaymentMethod paymentMethod) {
        // Create empty parameters to hold response in
        Parameters response = new Parameters();

        // The same CardEaseXML instance carries both the recovery voids and the online refund
        // request.
        CardEaseXML cardEaseXML = new CardEaseXML(properties);

        // Get all recovery voids associated with the linked refund references and send them to the Gateway.
        // Those approved by the Gateway are removed from the offline queue.

        if (saleRegisterEntry != null && saleRegisterEntry.getLinkedRefundRefs() != null && !saleRegisterEntry.getLinkedRefundRefs().isEmpty()) {
            // Any exception from one refund reference stops the whole call before the new refund
            // is sent. Voids already approved for earlier references in the list stay deleted.
            for (String refundRef : saleRegisterEntry.getLinkedRefundRefs()) {
                try
                {
                    processLinkedRefundRecoveryVoids(refundRef, cardEaseXML, dbHelper);
                }
                catch (TransactionException e)
                {
                    // A serious failure occured sending the recovery void request to the Gateway so stop processing
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    // Both exception types give a DECLINED result; only the source of the error
                    // string differs.
                    response.addError(e.getTransactionErrorCode().getErrorString());
                    return response;
                } catch (ChipDnaMobileException e) {
                    // A serious failure occured sending the recovery void request to the Gateway so stop processing
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return response;
                }
            }
        }

        // These stay null when there is no sale entry, and are passed on as they are to the online
        // call.
        Currency currency = null;
        String transactionId = null;
        String maskedPan = null;

        if (saleRegisterEntry != null) {
            currency = saleRegisterEntry.getCurrency();
            // The stored sale's own gateway reference overrides whatever the caller passed in.
            cardEaseReference = saleRegisterEntry.getTransactionDetails().getCardEaseReference();
            transactionId = saleRegisterEntry.getTransactionDetails().getTransactionId();
            maskedPan = saleRegisterEntry.getTransactionDetails().getFullMaskPAN();
        }

        // Used when there is no sale entry or when the sale stored no currency.
        if (currency == null) {
            currency = properties.getCurrency();
        }

        // Process online
        response = doProcessLinkedRefundTransactionOnline(cardEaseXML, currency, cardEaseReference, userReference, refundAmount, transactionId, maskedPan, dbHelper, paymentMethod, saleRegisterEntry);

        // If it is approved then add the linked refund reference (userReference) to the sale transaction detail list of linked updates
        if (saleRegisterEntry != null) {
            // A sale with no earlier linked refunds has a null list, so a new list is created for
            // the first approved refund.
            List<String> saleRegisterEntryLinkedRefundRefs = saleRegisterEntry.getLinkedRefundRefs();
            if (saleRegisterEntryLinkedRefundRefs == null) {
                saleRegisterEntryLinkedRefundRefs = new ArrayList<>();
            }

            // Only an APPROVED online result records the reference. For example, a sale holding
            // [R1] whose refund R2 is approved ends up holding [R1, R2].
            if (response.getValue("TRANSACTION_RESULT").equals("APPROVED")) {
                saleRegisterEntryLinkedRefundRefs.add(userReference);
                saleRegisterEntry.setLinkedRefundRefs(saleRegisterEntryLinkedRefundRefs);
            }

            // The entry is written back even when the refund was not approved. A failed write adds
            // an error but keeps the online TRANSACTION_RESULT, so an approved refund can come
            // back carrying an error.
            try {
                dbHelper.updateTransactionRegistryEntry(saleRegisterEntry);
            } catch (ChipDnaMobileException e) {
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("LinkedRefundTransaction response: %s", response.getLoggableString());
            }
        }

        Timber.i("linkedRefundTransaction response: %s", response.getLoggableString());

        return response;
    }

    // Gets all pending recovery voids associated with the linked refund reference, sends them to the gateway
    // and removes the approved ones from the offline queue
    private void processLinkedRefundRecoveryVoids(String refundRef, CardEaseXML cardEaseXML, DatabaseHelper dbHelper)
            throws ChipDnaMobileException,
            TransactionException
    {
        // Selects only Pending RecoveryVoid entries stored under this one refund reference.
        List<OfflineQueueEntry> pendingRequests = dbHelper.getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending,
                OfflineRequest.OfflineRequestType.RecoveryVoid, refundRef);

        if((pendingRequests != null) && !pendingRequests.isEmpty())
        {
            for(OfflineQueueEntry request : pendingRequests)
            {
                // Each stored request XML is resent to the gateway unchanged.
                RequestResponse response = cardEaseXML.performRequest(request.getRequestXml());
                // Approved voids leave the queue. Results other than Approved and Empty leave the
                // entry pending and move on to the next one. Empty means no reply, and it aborts
                // the remaining voids with ServerCommunicationError.
                if(response.getOnlineResultCode() == OnlineResult.Approved)
                {
                    try
                    {
                        // A failed delete is only logged, so that entry stays Pending and matches
                        // this query again next time.
                        dbHelper.deleteOfflineRequest(request);
                    }catch(ChipDnaMobileException ex){
                        // Remove entry failed
                        Timber.i(ex,"Delete of request failed %s", request.getUserRef());
                    }
                }
                else if(response.getOnlineResultCode() == OnlineResult.Empty)
                {
                    // No response was received from the gateway
                    throw new TransactionException(TransactionErrorCode.ServerCommunicationError);
                }
            }
        }
    }

    /**
     * Reads USER_REFERENCE (required) and the optional AMOUNT, TIP_AMOUNT and CLOSE_TRANSACTION.
     * Each failed check returns TRANSACTION_RESULT DECLINED with one error; otherwise the result
     * comes from doConfirm.
     */
    @Override
    public Parameters confirmTransaction(Parameters requestParameters) {
        // Create empty parameters to hold response in
        Parameters response = new Parameters();

        // If not request parameters then create a empty object to avoid null handling
        if(requestParameters == null){
            // A null request becomes empty and is then declined for the missing user reference.
            requestParameters = new Parameters();
        }

        DatabaseHelper dbHelper;

        // This logs every request, including those later refused because another operation is
        // running.
        Timber.i("confirmTransaction: %s", requestParameters.getLoggableString());

        // Ensure another process is not accessing chip dna mobile
        synchronized(ChipDnaMobileStatus.chipDnaMobileStatusAccessLock){
            // The check and the state change happen under one lock, so only one caller can move
            // the state from Idle. The busy return comes before the try, so the finally below does
            // not reset a state this call never claimed.
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle){
                // Chip dna mobile is not idle and is busy completing a transaction
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            } else {
                // Record Chip Dna mobile is now processing a transaction
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
            }
        }

        // From here on, every return and every exception passes through the finally that restores
        // Idle.
        try
        {
            // Declines when registration is required and a non-empty API key is configured.
            if (properties.getRegisterRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0)
            {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Check user reference
            // Ensures that the plug in application has provided the user reference to be sent back
            if (!requestParameters.containsKey("USER_REFERENCE") || requestParameters.getValue("USER_REFERENCE") == null || requestParameters.getValue("USER_REFERENCE").length() < 1) {
                // Catches a missing key, a null value and an empty string.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }
            String userReference = requestParameters.getValue("USER_REFERENCE");

            // Gain access to local database
            dbHelper = DatabaseHelper.fetch();

            // Look up the transaction for the user reference
            TransactionRegisterEntry registerEntry = null;
            try {
                // A non-declined entry is preferred. The fallback below finds declined or voided
                // entries, so they reach the specific errors further down instead of
                // TransactionNotFound.
                registerEntry = dbHelper.getNonDeclinedTransactionRegisterEntryWithUserReference(userReference);
            } catch (ChipDnaMobileException e) {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            if (registerEntry == null)
            {
                try
                {
                    registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(userReference);
                }
                catch (ChipDnaMobileException e)
                {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
                if (registerEntry == null)
                {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }

            // Account verifications can never be confirmed.
            if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification)
            {
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.ConfirmAccountVerificationNotAllowed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Decline if the delay online processing flag is set
            if (registerEntry.getTransactionDetails() != null && registerEntry.getTransactionDetails().getDelayedOnlineProcessing())
            {
                // A transaction flagged for delayed online processing cannot be confirmed here.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.ConfirmDelayOnlineProcessingNotAllowed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Check that the transaction hasn't alreay been confirmed.
            if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed)
            {
                // A fully confirmed transaction is refused outright. A PartiallyConfirmed one is
                // allowed through here and only checked again further down.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }
            // Both cases report DECLINED; the state decides whether the error says voided or
            // originally declined.
            if (registerEntry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Declined)
            {
                response.add("TRANSACTION_RESULT", "DECLINED");
                if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided)
                {
                    response.addError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());	// If the transaction has been Voided, error differently.
                }
                else
                {
                    response.addError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());	// If the transaction was originally Declined, error differently.
                }
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }
            // Check that we have the card details to process with.  If we haven't we can't process the confirm.
            if (registerEntry.getCompletionDetails() == null)
            {
                // Completion details are required before any confirm can go ahead.
                response.add("TRANSACTION_RESULT", "DECLINED");
                response.addError(TransactionErrorCode.CardDetailsNotFound.getErrorString());
                Timber.i("confirmTransaction response: %s", response.getLoggableString());
                return response;
            }

            // Only the text "False", in any letter case, keeps the transaction open. Any other
            // value, such as "no" or "0", still closes it.
            boolean closeTransaction = true;
            if (requestParameters.containsKey("CLOSE_TRANSACTION") && "False".equalsIgnoreCase(requestParameters.getValue("CLOSE_TRANSACTION")))
            {
                closeTransaction = false;
            }

            // If we aren't closing the transaction then we need to check the device will support Tip Confirmation
            if (!closeTransaction)
            {
                // Leaving the transaction open needs a sale with EndOfDay or Both tipping.
                // Non-sale types pass this check. A voice referral completion is always refused
                // here, whatever its tipping setting.
                if (((registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.EndOfDay) && (registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.Both) &&
                        registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale) || registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)
                {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.EndOfDayTippingNotEnabled.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }

            // An empty string counts the same as a missing value for both amounts.
            String tmpConfirmAmount = requestParameters.getValue("AMOUNT");
            String tmpTipAmount = requestParameters.getValue("TIP_AMOUNT");
            if (tmpConfirmAmount != null && tmpConfirmAmount.length() > 0)
            {
                // Validate the amount
                try {
                    // The confirm amount gets the default checks; the tip below is checked with a
                    // different set of options.
                    ChipDnaMobileUtils.performAmountChecks(tmpConfirmAmount);
                } catch (TransactionException e) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getTransactionErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }
            if (tmpTipAmount != null && tmpTipAmount.length() > 0)
            {
                // Validate the tip amount
                try {
                    ChipDnaMobileUtils.performAmountChecks(tmpTipAmount, false, true);
                } catch (TransactionException e) {
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(e.getTransactionErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }
            }

            // if the transaction has already being partially confirmed, and another partial confirm is being attempted, Fail
            if (registerEntry.getTransactionState() == TransactionRegisterEntry.TransactionState.PartiallyConfirmed && !closeTransaction)
            {
                    // A second partial confirm is refused. Closing a transaction that is already
                    // partially confirmed goes on to the next steps.
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
            }

            //Otherwise Check for tip values supplied to the transaction class
            if (tmpTipAmount != null && tmpTipAmount.length() > 0)
            {
                //Tipping requires a sale with end of day tipping enabled
                if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Sale ||
                        (registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.EndOfDay
                                && registerEntry.getTransactionDetails().getTippingUsed()!= ChipDnaMobileTippingEnum.Both))
                {
                    // A tip is accepted only on a sale with EndOfDay or Both tipping, whether or
                    // not the transaction is being closed.
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    response.addError(TransactionErrorCode.TippingNotAllowed.getErrorString());
                    Timber.i("confirmTransaction response: %s", response.getLoggableString());
                    return response;
                }

                //Store the tip amount
                registerEntry.setGratuity(tmpTipAmount);
                // The tip is stored twice: as the string on the entry and as a long in the
                // details. A parse failure here falls through to the general catch below.
                registerEntry.getTransactionDetails().setGratuityAmount(Long.parseLong(tmpTipAmount));
            }

            // Tells doConfirm whether the sale amount was changed.
            boolean amountChanged = false;
            //Need to check whether the amount has changed and act accordingly!
            if (tmpConfirmAmount != null && tmpConfirmAmount.length() > 0)
            {
                // The amounts are compared as strings, so "1000" against "01000" counts as a
                // change.
                if (!registerEntry.getTransactionDetails().getSaleAmountMinor().equalsIgnoreCase(tmpConfirmAmount))
                {
                    // Only sales can change amount, and not when they were completed Offline or by
                    // VoiceReferral.
                    if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Sale
                            || (registerEntry.getCompletionDetails() != null &&
                            (registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.Offline
                                    || registerEntry.getCompletionDetails().getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)))
                    {
                        response.add("TRANSACTION_RESULT", "DECLINED");
                        response.addError(TransactionErrorCode.AmountModificationNotAllowed.getErrorString());
                        return response;
                    }

                    // The entry amount and the detail sale amount are kept equal.
                    registerEntry.setAmount(tmpConfirmAmount);
                    registerEntry.getTransactionDetails().setSaleAmountMinor(tmpConfirmAmount);
                    amountChanged = true;
                }
            }
            try
            {
                // Lock the user reference against offline processing while confirming
                Timber.i("[Confirm] Pre-Acquire lock for [" + userReference + "]");
                // The lock covers only doConfirm, and the finally releases it even if doConfirm
                // throws.
                offlineManager.setLockedUserReference(userReference);
                Timber.i("[Confirm] Post-Acquire lock for [" + userReference + "]");

                response = doConfirm(dbHelper, registerEntry, closeTransaction, amountChanged);
            }
            finally
            {
                Timber.i("[Confirm] Pre-Release lock for [" + userReference + "]");
                offlineManager.clearLockedUserReference(userReference);
                Timber.i("[Confirm] Post-Release lock for [" + userReference + "]");
            }

        }
        catch (Exception ex)
        {
            // Any partial response is thrown away. This path reports RESULT False instead of
            // TRANSACTION_RESULT.
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "confirmTransaction response: %s", response.getLoggableString());
        }
        finally
        {
            // Ensures that chip dna mobile is always released when confirm finishes
            synchronized(ChipDnaMobileStatus.chipDnaMobileStatusAccessLock){
                // Runs on every path after the state was claimed, including the early DECLINED
                // returns, so the next operation can start.
                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
            }
        }

        // Returns either a DECLINED response from a check, the doConfirm result, or the error
        // response from the catch.
        return response;
    }

}
