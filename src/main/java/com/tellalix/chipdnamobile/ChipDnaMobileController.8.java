/*
 * Confirms a transaction already held in the TransactionRegister, applying the caller's final
 * amount, end-of-day tip and surcharge before handing it to processConfirmation.
 * confirmTransaction first claims the shared OperationStatus under its lock so that only one
 * operation runs at a time. It then runs a chain of checks, each of which returns a DECLINED
 * response, holds a per-reference lock from lockManager while confirming, and always resets the
 * status to Idle. Static helpers check surcharges against the limit from AmountFormatter.
 * validateLinkedRefund and declineTransaction screen an original sale before a linked refund, and
 * sendPendingLinkedVoids resends queued recovery voids.
 */
package com.tellalix.chipdnamobile;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

class ChipDnaMobileController implements SmartPosApi {

    /**
     * Read by confirmTransaction to decide whether a registration state blocks confirmation.
     */
    private ChipDnaMobileProperties properties;
    /**
     * Lock keyed by user reference, held only for the processConfirmation call so that two
     * operations on the same transaction cannot interleave.
     */
    private TransactionLocker lockManager;

    static Object lock = new Object();
    static FileLogTree fileLogTree = null;

    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    /**
     * Matched against the whole string by isDigitsOnly, so a partial match is not enough.
     */
    private static final Pattern amountPattern = Pattern.compile("\\d+");

    /**
     * Resends every Pending RecoveryVoid queue entry for one reference in list order. An approved
     * entry is deleted from the queue, and a failed delete is only logged, so the loop goes on. A
     * result that is neither Approved nor Empty leaves the entry Pending for a later call.
     */
    private void sendPendingLinkedVoids(String userReference, OnlineRequestSender sender, TransactionRegister transactionRegister) throws ChipDnaMobileException, TransactionException {
        List<OfflineQueueEntry> pendingLinkedVoids = transactionRegister.getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending, OfflineRequest.OfflineRequestType.RecoveryVoid, userReference);

        if (pendingLinkedVoids != null && !pendingLinkedVoids.isEmpty()) {
            for (OfflineQueueEntry pendingVoid : pendingLinkedVoids) {
                RequestResponse response = sender.sendRequest(pendingVoid.getRequest());

                if (response.getOnlineResult() == OnlineResult.Approved) {
                    try {
                        transactionRegister.deleteOfflineEntry(pendingVoid);
                    } catch (ChipDnaMobileException e) {
                        Timber.i(e, "Delete of request failed %s", pendingVoid.getIdentifier());
                    }
                }
                else if (response.getOnlineResult() == OnlineResult.Empty) {
                    // An Empty result stops the loop, so later entries are not sent. It also
                    // surfaces as a communication error to the caller.
                    throw new TransactionException(TransactionErrorCode.ServerCommunicationError);
                }
            }
        }
    }

    @Override
    public Parameters confirmTransaction(Parameters params) {
        // Every early exit below fills this object with TRANSACTION_RESULT DECLINED plus an error
        // string and returns it.
        Parameters finalResponse = new Parameters();
        boolean closeTransaction = true;
        String surchargeAmount;

        // A null argument is treated as an empty request, so it fails later on the missing
        // USER_REFERENCE instead of throwing.
        if (params == null) {
            params = new Parameters();
        }

        Timber.i("confirmTransaction: %s", params.toLogString());

        // Check and set happen under one lock, so two concurrent callers cannot both see Idle.
        // This return comes before the try, so the finally that resets the status does not run,
        // which is correct because this call never set it.
        synchronized (OperationStatus.lock) {
            ChipDnaMobileStatusEnum status = OperationStatus.getStatus();
            if (status != ChipDnaMobileStatusEnum.Idle) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // From here on, the outer finally always puts the status back to Idle, on every return
            // and on every exception.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            if (properties.isRegistrationRequired() && properties.getRegistrationToken() != null && properties.getRegistrationToken().length() > 0) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // A reference that is absent, null or empty is rejected before any lookup in the
            // register.
            if (params.containsKey("USER_REFERENCE") == false || params.getValue("USER_REFERENCE") == null || params.getValue("USER_REFERENCE").length() < 1) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            String userReference = params.getValue("USER_REFERENCE");
            TransactionRegister transactionRegister = TransactionRegister.getInstance();
            TransactionRegisterEntry linkedTransaction;

            try {
                // A lookup failure is reported with the exception's own error code instead of the
                // generic unexpected error.
                linkedTransaction = transactionRegister.findTransactionByReference(userReference);
            } catch (ChipDnaMobileException e) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // Not found by the first lookup: try the second one before giving up
            if (linkedTransaction == null) {
                try {
                    linkedTransaction = transactionRegister.findTransactionByAlternateReference(userReference);
                } catch (ChipDnaMobileException e) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(e.getChipDnaMobileErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }

                if (linkedTransaction == null) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(TransactionErrorCode.TransactionNotFound.getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }
            }

            // The checks run in a fixed order and the first match wins. For example, a declined
            // transaction that is also Confirmed reports TransactionAlreadyConfirmed.
            if (linkedTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.AccountVerification) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.ConfirmAccountVerificationNotAllowed.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            if (linkedTransaction.getTransactionDetails() != null && linkedTransaction.getTransactionDetails().isDelayOnlineProcessing()) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.ConfirmDelayOnlineProcessingNotAllowed.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            if (linkedTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.Confirmed) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // For a declined original, a Voided state gives TransactionAlreadyVoided and any other
            // state gives TransactionOriginallyDeclined.
            if (linkedTransaction.getTransactionResult() == TransactionRegisterEntry.TransactionResult.Declined) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");

                if (linkedTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.Voided) {
                    finalResponse.setError(TransactionErrorCode.TransactionAlreadyVoided.getErrorString());
                } else {
                    finalResponse.setError(TransactionErrorCode.TransactionOriginallyDeclined.getErrorString());
                }

                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // Completion details are needed further down, when the completion type is read for the
            // tipping and amount checks.
            if (linkedTransaction.getCompletionDetails() == null) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.CardDetailsNotFound.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // Only the value "False", in any letter case, keeps the transaction open. Any other
            // value, or no value at all, closes it.
            if (params.containsKey("CLOSE_TRANSACTION") && "False".equalsIgnoreCase(params.getValue("CLOSE_TRANSACTION")))
                closeTransaction = false;
            if (closeTransaction == false && ((linkedTransaction.getTransactionDetails().getTippingType() != ChipDnaMobileTippingEnum.EndOfDay && linkedTransaction.getTransactionDetails().getTippingType() != ChipDnaMobileTippingEnum.Both) && linkedTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale || linkedTransaction.getCompletionDetails().getCompletionDetailsType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral)) {
                finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                finalResponse.setError(TransactionErrorCode.EndOfDayTippingNotEnabled.getErrorString());
                Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                return finalResponse;
            }

            // Amount and tip are validated only when they are non-empty, and an empty value means
            // the stored one is kept.
            String amount = params.getValue("AMOUNT");
            String tipAmount = params.getValue("TIP_AMOUNT");

            if (amount != null && amount.length() > 0) {
                try {
                    ChipDnaMobileUtils.validateAmount(amount);
                } catch (TransactionException e) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(e.getErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }
            }

            if (tipAmount != null && tipAmount.length() > 0) {
                try {
                    ChipDnaMobileUtils.validateTipAmount(tipAmount, false, true);
                } catch (TransactionException e) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(e.getErrorCode().getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }
            }

            // A partially confirmed transaction may still be closed, but a second confirmation
            // that keeps it open is refused.
            if (linkedTransaction.getTransactionState() == TransactionRegisterEntry.TransactionState.PartiallyConfirmed) {
                if (closeTransaction == false) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(TransactionErrorCode.TransactionAlreadyConfirmed.getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }
            }

            if (tipAmount != null && tipAmount.length() > 0) {
                // A tip is accepted only on a Sale whose tipping type is EndOfDay or Both. It is
                // stored on both the register entry and its details, and the parse is safe here
                // because validateTipAmount already passed.
                if (linkedTransaction.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale && (linkedTransaction.getTransactionDetails().getTippingType() == ChipDnaMobileTippingEnum.EndOfDay || linkedTransaction.getTransactionDetails().getTippingType() == ChipDnaMobileTippingEnum.Both)) {
                    linkedTransaction.setTipAmount(tipAmount);
                    linkedTransaction.getTransactionDetails().setTipAmount(Long.parseLong(tipAmount));
                } else {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(TransactionErrorCode.TippingNotAllowed.getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }
            }

            // Set when the confirmed amount differs from the stored one, then passed on to
            // processConfirmation. The comparison is on strings, so "1000" and "01000" count as
            // different.
            boolean flashResendPending = false;
            if (amount != null && amount.length() > 0 && linkedTransaction.getTransactionDetails().getAmount().equalsIgnoreCase(amount) == false) {
                // Changing the amount is allowed only for a Sale that was not completed Offline or
                // by VoiceReferral.
                if (linkedTransaction.getTransactionType() != TransactionRegisterEntry.TransactionType.Sale || (linkedTransaction.getCompletionDetails() != null && (linkedTransaction.getCompletionDetails().getCompletionDetailsType() == TransactionRegisterEntry.CompletionDetailsType.Offline || linkedTransaction.getCompletionDetails().getCompletionDetailsType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral))) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(TransactionErrorCode.AmountModificationNotAllowed.getErrorString());
                    return finalResponse;
                }

                flashResendPending = true;
                linkedTransaction.setAmount(amount);
                linkedTransaction.getTransactionDetails().setAmount(amount);
            }

            // Apply a surcharge given by the caller to the stored transaction details, or check the stored one
            TransactionDetails details = linkedTransaction.getTransactionDetails();
            // details.getAmount() is read after any amount change above, so the surcharge limit is
            // based on the new amount.
            surchargeAmount = params.getValue("SURCHARGE_AMOUNT");

            if (surchargeAmount != null && !surchargeAmount.isEmpty()) {
                long originalAmount = Long.parseLong(details.getAmount());
                boolean hasExistingSurcharge = details.getSurchargeAmount() != null && !details.getSurchargeAmount().isEmpty();
                // A stored surcharge is what makes the transaction eligible. Without one, any
                // supplied surcharge fails with SurchargeNotSupported.
                long existingSurcharge = hasExistingSurcharge ? Long.parseLong(details.getSurchargeAmount()) : 0;

                String surchargeError = surchargeErrorMessage(surchargeAmount, originalAmount, existingSurcharge, hasExistingSurcharge, details.getSurchargeMaxCalculationType(), details.getSurchargeFlatLimitAmount());

                if (surchargeError != null) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(surchargeError);
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }

                details.setSurchargeAmount(surchargeAmount);
                // Sending "0" stores the zero surcharge and clears the applied flag. Any positive
                // value sets the flag.
                details.setSurchargeApplied(Long.parseLong(surchargeAmount) > 0);

            } else if (details.getSurchargeAmount() != null && !details.getSurchargeAmount().isEmpty()) {
                // Caller omitted the surcharge although the stored one is above the limit
                if (isSurchargeAboveLimit(details.getSurchargeAmount(), Long.parseLong(details.getAmount()), details.getSurchargeMaxCalculationType(), details.getSurchargeFlatLimitAmount())) {
                    finalResponse.add("TRANSACTION_RESULT", "DECLINED");
                    finalResponse.setError(TransactionErrorCode.SurchargeAmountMissing.getErrorString());
                    Timber.i("confirmTransaction response: %s", finalResponse.toLogString());
                    return finalResponse;
                }
            }

            try {
                Timber.i("[Confirm] Pre-Acquire lock for [" + userReference + "]");
                // The release sits in the finally, so the reference is unlocked whether
                // processConfirmation returns or throws.
                lockManager.acquireLock(userReference);
                Timber.i("[Confirm] Post-Acquire lock for [" + userReference + "]");

                // The return value of processConfirmation becomes the response, and the DECLINED
                // checks above have already been passed.
                return processConfirmation(transactionRegister, linkedTransaction, closeTransaction, flashResendPending);
            } finally {
                Timber.i("[Confirm] Pre-Release lock for [" + userReference + "]");
                lockManager.releaseLock(userReference);
                Timber.i("[Confirm] Post-Release lock for [" + userReference + "]");
            }
        } catch (Exception e) {
            // Any exception discards the partly built response and returns a fresh one with RESULT
            // False and the generic UnexpectedChipDnaError.
            finalResponse = new Parameters();
            finalResponse.setError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            finalResponse.add("RESULT", "False");
            Timber.w(e, "confirmTransaction response: %s", finalResponse.toLogString());
            return finalResponse;
        } finally {
            synchronized (OperationStatus.lock) {
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

    /**
     * Returns true only when a positive surcharge that parses as a long is above the limit from
     * AmountFormatter. An empty or unparsable value, a value of zero or less, or a null limit all
     * give false. For example, surcharge "150" with a limit of 100 gives true, and "100" gives
     * false.
     */
    static boolean isSurchargeAboveLimit(String surcharge, long originalAmount, String surchargeMaxCalculationType, int surchargeFlatLimitAmount) {
        if (surcharge == null || surcharge.isEmpty()) {
            return false;
        }
        long surchargeValue;
        try {
            surchargeValue = Long.parseLong(surcharge);
        } catch (NumberFormatException e) {
            return false;
        }
        if (surchargeValue <= 0) {
            return false;
        }
        Long maxLimit = AmountFormatter.getMaximumSurcharge(originalAmount, surchargeMaxCalculationType, surchargeFlatLimitAmount);
        if (maxLimit == null) {
            return false;
        }
        return surchargeValue > maxLimit;
    }

    /**
     * Returns null when the new surcharge is acceptable, otherwise the error string of the first
     * failing check. The order is digits-only format, eligibility, parse, AmountFormatter limit,
     * and then not above the existing surcharge.
     */
    static String surchargeErrorMessage(String newSurchargeStr, long originalAmount, long existingSurcharge, boolean surchargeEligible, String surchargeMaxCalculationType, int surchargeFlatLimitAmount) {
        // The whole-string digit match rejects "", "-5" and "1.50" before parsing, so the catch
        // below is reached only for an overflowing value such as a twenty-digit string.
        if (newSurchargeStr == null || !newSurchargeStr.matches("\\d+")) {
            return TransactionErrorCode.SurchargeAmountInvalid.getErrorString();
        }
        if (!surchargeEligible) {
            return TransactionErrorCode.SurchargeNotSupported.getErrorString();
        }
        long newSurcharge;
        try {
            newSurcharge = Long.parseLong(newSurchargeStr);
        } catch (NumberFormatException e) {
            return TransactionErrorCode.SurchargeAmountInvalid.getErrorString();
        }
        Long maxLimit = AmountFormatter.getMaximumSurcharge(originalAmount, surchargeMaxCalculationType, surchargeFlatLimitAmount);
        if (maxLimit != null && newSurcharge > maxLimit) {
            return TransactionErrorCode.SurchargeAmountExceedsMaximum.getErrorString();
        }
        // A new surcharge may lower the stored one but not raise it. For example, with a stored
        // 200 and a limit of 300, a new 250 passes the limit check but fails here with the same
        // error.
        if (newSurcharge > existingSurcharge) {
            return TransactionErrorCode.SurchargeAmountExceedsMaximum.getErrorString();
        }
        return null;
    }

    /**
     * Returns true when the original transaction fails a check, after declineTransaction has
     * filled the response. It returns false when a linked refund may go ahead. The checks run in
     * order and the first failure is the one reported.
     */
    private boolean validateLinkedRefund(TransactionRegisterEntry linkedTransaction, Parameters finalResponse) {
        if (linkedTransaction.getTransactionDetails() == null) return declineTransaction(finalResponse, TransactionErrorCode.TransactionDetailsNotFound);
        if
                (linkedTransaction.getTransactionDetails().getTransactionType() == TransactionTypeEnum.ACCOUNT_VERIFICATION) return declineTransaction(finalResponse, TransactionErrorCode.RefundAccountVerificationNotAllowed);
        if (linkedTransaction.getTransactionDetails().isDelayOnlineProcessing()) return declineTransaction(finalResponse, TransactionErrorCode.RefundDelayOnlineProcessingNotAllowed);
        if (linkedTransaction.getTransactionDetails().getTransactionType() != TransactionTypeEnum.SALE) return declineTransaction(finalResponse, TransactionErrorCode.TransactionNotSale);
        if (linkedTransaction.getTransactionDetails().getCardEaseReference() == null || linkedTransaction.getTransactionDetails().getCardEaseReference().isEmpty()) return declineTransaction(finalResponse, TransactionErrorCode.CardEaseReferenceMissing);
        if (linkedTransaction.getTransactionDetails().getTransactionResult() == TransactionResultEnum.Declined) return declineTransaction(finalResponse, TransactionErrorCode.TransactionOriginallyDeclined);
        // Only a Committed original passes, after the Sale type, CardEase reference and
        // non-declined result checks have already passed.
        if (linkedTransaction.getTransactionDetails().getTransactionState() != TransactionStateEnum.Committed) return declineTransaction(finalResponse, TransactionErrorCode.TransactionNotCommitted);
        return false;
    }

    /**
     * Always returns true, so a caller can decline and leave in a single return statement. The log
     * label names the linked refund flow.
     */
    private boolean declineTransaction(Parameters finalResponse, TransactionErrorCode transactionErrorCode) {
        finalResponse.add("TRANSACTION_RESULT", "DECLINED");
        finalResponse.setError(transactionErrorCode.getErrorString());
        Timber.i("linkedRefundTransaction response: %s", finalResponse.toLogString());
        return true;
    }

    /**
     * Returns null when the surcharge is acceptable, otherwise the error code. Without a CardEase
     * refund, the surcharge is optional and is checked only for format.
     */
    static TransactionErrorCode validateSurcharge(boolean isRefundWithCardEase, boolean allowsSurcharge, String surcharge, String surchargeMaxCalculationType) {
        boolean hasSurcharge = surcharge != null && !surcharge.isEmpty();

        if (!isRefundWithCardEase) {
            // A surcharge outside int range parses to -1 here, so it is reported as invalid
            // instead of throwing.
            return hasSurcharge && (!isDigitsOnly(surcharge) || parseIntOrDefault(surcharge, -1) < 0) ? TransactionErrorCode.SurchargeAmountInvalid : null;
        }

        // If surcharges are not allowed, only supplying one is an error. If they are allowed, one
        // must be supplied.
        if (!allowsSurcharge) return hasSurcharge ? TransactionErrorCode.SurchargeRefundNotSupported : null;
        if (!hasSurcharge) return TransactionErrorCode.SurchargeAmountMissing;
        if (!isDigitsOnly(surcharge)) return TransactionErrorCode.SurchargeAmountInvalid;

        int surchargeValue = parseIntOrDefault(surcharge, -1);
        if (surchargeValue < 0) return TransactionErrorCode.SurchargeAmountInvalid;
        // The surcharge is compared with the int parsed from the fourth argument, which defaults
        // to 0 when that value is empty or not a number. In that case any positive surcharge
        // exceeds the maximum.
        if (surchargeValue > parseIntOrDefault(surchargeMaxCalculationType, 0)) return TransactionErrorCode.SurchargeAmountExceedsMaximum;

        return null;
    }

    /**
     * Returns the default for null, empty, non-numeric or out-of-range input. For example,
     * "3000000000" gives the default because it is above Integer.MAX_VALUE.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null || value.isEmpty()) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean isDigitsOnly(String value) {
        // A null value is checked first and gives false, so the pattern is never handed null.
        return value != null && amountPattern.matcher(value).matches();
    }
}
