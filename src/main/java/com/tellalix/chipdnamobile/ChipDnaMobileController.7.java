/*
 * Serves three SmartPosApi calls: continuing signature capture on a connected PIN pad, handing an
 * Android Activity to an open tap-to-mobile session, and running a linked refund against an
 * earlier sale. Every call reports its outcome through a returned Parameters object carrying
 * RESULT or TRANSACTION_RESULT plus error strings, and never throws to the caller. A linked refund
 * moves through linkedRefundTransaction (state gate, configuration and input checks, finding the
 * original sale locally or online, surcharge check), then processRefund under a per-user-reference
 * lock (settling earlier linked refunds), then buildRefundParameters (online request, register
 * entry, receipts). processRefund finishes by updating the original sale's entry. The global
 * ChipDnaMobileState status keeps two operations from running at once and is put back to Idle when
 * the refund call ends.
 */
package com.tellalix.chipdnamobile;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

class ChipDnaMobileController implements SmartPosApi {

    private PaymentPlatformStatus paymentPlatformStatus = null;
    /**
     * Must be set and connected before continueSignatureCapture can submit anything; a null value
     * is reported as not connected.
     */
    private PinPad pinPad;
    /**
     * Serialises linked refunds per user reference: acquired before processRefund and released in
     * a finally block, so the release runs even when the refund throws.
     */
    private TransactionLocker lockManager;
    /**
     * Null means no tap-to-mobile session is open, and continueRequestedActivity then reports the
     * session as closed.
     */
    private TapToMobile tapToMobile;
    /**
     * Supplies every configuration switch the refund path checks, and is passed to each
     * OnlineRequestSender so online requests use the same settings.
     */
    private ChipDnaMobileProperties properties;
    static Object lock = new Object();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();

    @Override
    public Parameters continueSignatureCapture(Parameters parameters) {

        Parameters response = new Parameters();

        // A null argument is treated as an empty set, so it ends in the SignatureDataMissing
        // branch instead of failing on the log call.
        if (parameters == null) {
            parameters = new Parameters();
        }

        Timber.i("continueSignatureCapture: %s", parameters.toLogString());

        // Connection is checked before the try block, so this early answer carries the
        // configuration error and never the generic unexpected error.
        if (pinPad == null || !pinPad.isConnected()) {
            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
            Timber.i("continueSignatureCapture response: %s", response.toLogString());
            return response;
        }

        try {

            if (parameters.containsKey("SIGNATURE_DATA")) {
                // A false return from submitSignature means the pad was not in a state to take a
                // signature, which is reported as InvalidState and not as missing data.
                if (pinPad.submitSignature(new Signature(parameters.getValue("SIGNATURE_DATA")))) {
                    response.add("RESULT", "True");
                }
                else {
                    response.add("RESULT", "False");
                    response.addError(PaymentDeviceErrorCode.InvalidState.getErrorString());
                }
            }
            else {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.SignatureDataMissing.getErrorString());
            }

            Timber.i("continueSignatureCapture response: %s", response.toLogString());
            return response;
        }
        catch (ChipDnaMobileException e) {
            response.add("RESULT", "False");
            response.addError(e.getChipDnaMobileErrorCode().getErrorString());
            Timber.i("continueSignatureCapture response: %s", response.toLogString());
            return response;
        } catch (Exception e) {
            // Starts a new response so that nothing partly written before the failure goes back
            // alongside the generic error.
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "continueSignatureCapture response: %s", response.toLogString());
            return response;
        }
    }

    @Override
    public Parameters continueRequestedActivity(Activity activity)
    {
        Parameters response = new Parameters();

        if (tapToMobile == null)
        {
            response.add("RESULT", "False");
            response.addError(ConfigurationErrorCode.TapToMobileSessionClosed.getErrorString());
            return response;
        }

        try {
            // The success path returns without logging; only failures are logged.
            tapToMobile.setActivity(activity);
            response.add("RESULT", "True");
            return response;
        }
        catch (ConfigurationException e) {
            response.add("RESULT", "False");
            response.addError(e.getConfigurationErrorCode().getErrorString());
            Timber.i("continueRequestedActivity response: %s", response.toLogString());
            return response;
        }
        catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "continueRequestedActivity response: %s", response.toLogString());
            return response;
        }
    }

    @Override
    public Parameters linkedRefundTransaction(Parameters linkedRefundParameters) {

        Parameters linkedRefundResult = new Parameters();

        if (linkedRefundParameters == null) {
            linkedRefundParameters = new Parameters();
        }

        Timber.i("linkedRefundTransaction: %s", linkedRefundParameters.toLogString());

        try {
            // The Idle test and the change to ProcessingTransaction happen under one lock, so two
            // callers cannot both see Idle and go on; the second one gets
            // AnotherOperationBeingProcessed.
            synchronized (ChipDnaMobileState.lock) {
                if (ChipDnaMobileState.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                    linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                    linkedRefundResult.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                    return linkedRefundResult;
                }
                ChipDnaMobileState.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
            }

            // Declines with RegistrationRequired when registration is enabled and the registration
            // token is non-empty.
            if (properties.isRegistrationEnabled() && properties.getRegistrationToken() != null && properties.getRegistrationToken().length() > 0) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            try {
                // checkConfiguration reports a problem by throwing ConfigurationException, whose
                // code is passed back as the decline reason.
                checkConfiguration();
            } catch (ConfigurationException e) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(e.getConfigurationErrorCode().getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            // Cash and cheque are checked against configuration before any other input is read, so
            // a disabled method is declined even if USER_REFERENCE or AMOUNT is missing.
            if (!properties.isCashEnabled() && "CASH".equalsIgnoreCase(linkedRefundParameters.getValue("PAYMENT_METHOD"))) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(ConfigurationErrorCode.CashTransactionsNotSupported.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            if (!properties.isChequeEnabled() && "CHEQUE".equalsIgnoreCase(linkedRefundParameters.getValue("PAYMENT_METHOD"))) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(ConfigurationErrorCode.ChequeTransactionsNotSupported.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            if (!properties.isLinkedRefundEnabled()) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(ConfigurationErrorCode.LinkedRefundNotSupported.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            if (properties.getApplicationId() == null || properties.getApplicationId().length() == 0) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(ConfigurationErrorCode.ApplicationIdNotConfigured.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            String cardEaseReference;
            String userReference;
            String saleReference;
            String amount;
            String surchargeAmount;
            PaymentMethod paymentMethod;

            // USER_REFERENCE must be present, non-null and at least one character long, and AMOUNT
            // is held to the same rule just below; the format checks come after these two presence
            // checks.
            if (!linkedRefundParameters.containsKey("USER_REFERENCE")
                    || linkedRefundParameters.getValue("USER_REFERENCE") == null
                    || linkedRefundParameters.getValue("USER_REFERENCE").length() < 1) {

                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            if (!linkedRefundParameters.containsKey("AMOUNT")
                    || linkedRefundParameters.getValue("AMOUNT") == null
                    || linkedRefundParameters.getValue("AMOUNT").length() < 1) {

                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(TransactionErrorCode.AmountMissing.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            try {
                // Both validators report problems by throwing; a TransactionException keeps its
                // specific code, and any other ChipDnaMobileException keeps its own code.
                ChipDnaMobileUtils.validateAmount(linkedRefundParameters.getValue("AMOUNT"), false, false);
                ChipDnaMobileUtils.validateUserReference(linkedRefundParameters.getValue("USER_REFERENCE"));
            } catch (TransactionException e) {

                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(e.getTransactionErrorCode().getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            } catch (ChipDnaMobileException e) {
                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            cardEaseReference = linkedRefundParameters.getValue("CARD_EASE_REFERENCE");
            userReference = linkedRefundParameters.getValue("USER_REFERENCE");
            saleReference = linkedRefundParameters.getValue("SALE_REFERENCE");
            amount = linkedRefundParameters.getValue("AMOUNT");
            surchargeAmount = linkedRefundParameters.getValue("SURCHARGE_AMOUNT");

            // With no PAYMENT_METHOD the refund is a card refund. Matching is case-insensitive, so
            // "cash" and "Cash" both select Cash; any value other than CASH, CHEQUE or CARD is
            // declined with PaymentMethodInvalid.
            paymentMethod = PaymentMethod.Card;

            if (linkedRefundParameters.containsKey("PAYMENT_METHOD")) {

                String paymentMethodParameter = linkedRefundParameters.getValue("PAYMENT_METHOD");

                if ("CASH".equalsIgnoreCase(paymentMethodParameter)) {
                    // Cash and cheque were already declined above when disabled, so these throws
                    // only run if configuration changes between the two checks.
                    if (!properties.isCashEnabled()) {
                        throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
                    }

                    paymentMethod = PaymentMethod.Cash;
                } else if ("CHEQUE".equalsIgnoreCase(paymentMethodParameter)) {
                    if (!properties.isChequeEnabled()) {
                        throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
                    }

                    paymentMethod = PaymentMethod.Cheque;
                } else if (!"CARD".equalsIgnoreCase(paymentMethodParameter)) {
                    linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                    linkedRefundResult.addError(TransactionErrorCode.PaymentMethodInvalid.getErrorString());
                    Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                    return linkedRefundResult;
                }
            }

            // Only one of the card ease reference and the sale reference may identify the original sale
            if (cardEaseReference != null
                    && cardEaseReference.length() > 0
                    && saleReference != null
                    && saleReference.length() > 0) {

                linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                linkedRefundResult.addError(TransactionErrorCode.AmbiguousReference.getErrorString());
                Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                return linkedRefundResult;
            }

            // The entry stays null unless a local register lookup by sale reference finds one;
            // later code uses null to mean the original sale details are not available.
            TransactionRegister txnRegister = TransactionRegister.getInstance();
            TransactionRegisterEntry entry = null;

            if (cardEaseReference != null && cardEaseReference.length() != 0)
            {
                // A card ease reference must be exactly 36 characters. This branch skips any local
                // lookup, and its rejection uses RESULT False rather than TRANSACTION_RESULT.
                if (cardEaseReference.length() != 36) {
                    linkedRefundResult.addError(TransactionErrorCode.CardEaseReferenceInvalid.getErrorString());
                    linkedRefundResult.add("RESULT", "False");
                    Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                    return linkedRefundResult;
                }
            }
            else
            {
                if (saleReference != null && saleReference.length() >= 1) {

                    try {
                        // Looks up the original sale in the local register by sale reference; a
                        // lookup failure declines with the register's own error code.
                        entry = txnRegister.findEntry(saleReference);
                    } catch (ChipDnaMobileException e) {
                        linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                        linkedRefundResult.addError(e.getChipDnaMobileErrorCode().getErrorString());
                        Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                        return linkedRefundResult;
                    }

                    if (entry == null) {
                        // Not stored locally: resolve the card ease reference online
                        OnlineRequestSender onlineRequestSender = new OnlineRequestSender(properties);

                        // The second argument is passed as null. A null return means the sale is
                        // unknown online too and is reported as TransactionNotFound; otherwise the
                        // reference found replaces the empty card ease reference.
                        cardEaseReference = onlineRequestSender.findCardEaseReference(saleReference, null);
                        if (cardEaseReference == null) {
                            linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                            linkedRefundResult.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                            Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                            return linkedRefundResult;
                        }
                    } else {

                        // A true return means validateLinkedRefund has already written the decline
                        // into linkedRefundResult, which is then returned as is.
                        if (validateLinkedRefund(entry, linkedRefundResult)) {
                            return linkedRefundResult;
                        }
                    }

                } else {
                    linkedRefundResult.add("TRANSACTION_RESULT", "DECLINED");
                    linkedRefundResult.addError(TransactionErrorCode.SaleReferenceMissing.getErrorString());
                    Timber.i("linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
                    return linkedRefundResult;
                }
            }

            // Surcharge rules can use the original sale only when it was found locally with
            // transaction details. For example, a sale found by card ease reference gives
            // surchargable false and no hash data. A non-null error code from validateSurcharge
            // declines the refund.
            boolean surchargable = (entry != null) && (entry.getTransactionDetails() != null);
            boolean allowNoSurcharge = surchargable && entry.getTransactionDetails().isSurcharged();
            String hashData = surchargable ? entry.getTransactionDetails().getSurchargeAmount() : null;
            TransactionErrorCode error = validateSurcharge(surchargable, allowNoSurcharge, surchargeAmount, hashData);

            if (error != null) {
                // declineTransaction fills in linkedRefundResult, which is then returned just as
                // the inline declines above are.
                declineTransaction(linkedRefundResult, error);
                return linkedRefundResult;
            }

            try {

                Timber.i("[LinkedRefund] Pre-Acquire lock for [" + userReference + "]");
                // The lock is keyed by the user reference, so only refunds with the same user
                // reference wait for each other.
                lockManager.acquire(userReference);
                Timber.i("[LinkedRefund] Post-Acquire lock for [" + userReference + "]");

                return processRefund(entry, txnRegister, userReference, amount, surchargeAmount, cardEaseReference, paymentMethod);
            } finally {
                Timber.i("[LinkedRefund] Pre-Release lock for [" + userReference + "]");
                lockManager.release(userReference);
                Timber.i("[LinkedRefund] Post-Release lock for [" + userReference + "]");
            }
        } catch (Exception e) {
            linkedRefundResult = new Parameters();
            linkedRefundResult.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            linkedRefundResult.add("RESULT", "False");
            Timber.w(e, "linkedRefundTransaction response: %s", linkedRefundResult.toLogString());
            return linkedRefundResult;
        }
        finally {
            // Runs after every return in the method, including the early ones, so the status is
            // always Idle when the call ends.
            synchronized (ChipDnaMobileState.lock) {
                ChipDnaMobileState.setStatus(ChipDnaMobileStatusEnum.Idle);
            }
        }
    }

    /**
     * Sends the refund online and turns the reply into the response and a new REFUND register
     * entry. An Empty online result returns DECLINED with no register entry. Approved or Declined
     * with a response code gives full details and receipts. Any other outcome is stored as Unknown
     * and Declined. The entry is written last, and a failure to write it only adds an error to a
     * response that is otherwise complete.
     */
    private Parameters buildRefundParameters(OnlineRequestSender onlineRequestSender, Currency currency, String cardEaseReference, String userReference, String amount, String surchargeAmount, String transRef, String mpn, TransactionRegister txnRegister, PaymentMethod paymentMethod, TransactionRegisterEntry entry) {
        Parameters parameters = new Parameters();
        AuthResponse resultOfRefund;
        String refundAmount = amount;
        // The surcharge is folded into the amount sent online through AmountFormatter.addAmounts,
        // but the register entry below keeps the amount as given. A surcharge that does not parse
        // as a long is only logged, and the amount is sent unchanged.
        if (surchargeAmount != null && !surchargeAmount.isEmpty()) {
            try {
                refundAmount = String.valueOf(AmountFormatter.addAmounts(amount, Long.parseLong(surchargeAmount)));
            } catch (NumberFormatException e) {
                Timber.w(e, "linkedRefundTransaction: could not fold surcharge into refund amount");
            }
        }
        resultOfRefund = onlineRequestSender.sendLinkedRefund(cardEaseReference, refundAmount, surchargeAmount, userReference, transRef, paymentMethod, getPaymentType(entry));
        // Online errors are copied into the response before the result is checked, so they appear
        // even on an approved refund.
        if (resultOfRefund.getErrors() != null && !resultOfRefund.getErrors().isEmpty()) {
            for (AbstractChipDnaMobileErrorCode errorCode : resultOfRefund.getErrors()) {
                parameters.addError(errorCode.getErrorString());
            }
            parameters = ChipDnaMobileUtils.appendErrors(parameters, resultOfRefund.getErrors());
        }
        if (resultOfRefund.getResult() == OnlineResult.Empty) {
            parameters.add("TRANSACTION_RESULT", "DECLINED");
            return parameters;
        }
        // A currency returned online replaces the one passed in, which came from the original sale
        // or the configured default.
        if (resultOfRefund.getCurrency() != null) {
            currency = resultOfRefund.getCurrency();
        }
        TransactionRegisterEntry transactionRegisterEntry = new TransactionRegisterEntry();
        transactionRegisterEntry.setAmount(amount);
        transactionRegisterEntry.setUserReference(userReference);
        // The environment label follows the configuration: LIVE first, then DEV, and STAGING for
        // anything else.
        if (properties.isLiveEnvironment()) {
            transactionRegisterEntry.setEnvironment("LIVE");
        } else if (properties.isDevEnvironment()) {
            transactionRegisterEntry.setEnvironment("DEV");
        } else {
            transactionRegisterEntry.setEnvironment("STAGING");
        }
        transactionRegisterEntry.setCurrency(currency);
        transactionRegisterEntry.setTransactionType(TransactionTypeEnum.REFUND);
        transactionRegisterEntry.setTerminalId(properties.getTerminalId());
        transactionRegisterEntry.setMerchantId(properties.getMerchantId());
        transactionRegisterEntry.setDateTime(DateFormatter.format(new Date()));
        // Full details need both a final Approved or Declined result and a response code; for
        // example, Approved without a response code falls to the Unknown and Declined branch at
        // the end.
        if ((resultOfRefund.getResult() == OnlineResult.Approved || resultOfRefund.getResult() == OnlineResult.Declined) && resultOfRefund.getResponseCode() != null) {
            // mpn is the masked PAN of the original sale, passed in by processRefund when the sale
            // was found locally; it is null otherwise.
            String cardholder = AmountFormatter.getCardholderName(resultOfRefund, mpn);
            ProcessTypeEnum processType;
            // Without local details from the original sale, only cash and cheque refunds get a
            // process type; a card refund resolved online keeps a null process type.
            if (entry == null || entry.getTransactionDetails() == null) {
                processType = null;
                if (paymentMethod == PaymentMethod.Cash) {
                    processType = ProcessTypeEnum.CASH;
                } else if (paymentMethod == PaymentMethod.Cheque) {
                    processType = ProcessTypeEnum.CHEQUE;
                }
            } else {
                processType = entry.getTransactionDetails().getProcessType();
            }
            // An online approval maps to Approved and Committed; a decline maps to Declined and
            // UnCommitted.
            TransactionDetails transactionDetails = new TransactionDetails(amount, 0L, currency, resultOfRefund.getCardEaseReference(), resultOfRefund.getResponseCode(), resultOfRefund.getMaskedPan(), resultOfRefund.getPar(), cardholder, AmountFormatter.formatDateTime(resultOfRefund.getDateTime()), resultOfRefund.getResult() == OnlineResult.Approved ? TransactionResultEnum.Approved : TransactionResultEnum.Declined, resultOfRefund.getResult() == OnlineResult.Approved ? TransactionStateEnum.Committed : TransactionStateEnum.UnCommitted, processType, TransactionTypeEnum.REFUND, null);
            transactionDetails.setTerminalId(properties.getTerminalId());
            // A masked PAN from the reply takes priority, and the original sale's masked PAN is
            // used when the reply has none.
            transactionDetails.setMaskedPan(resultOfRefund.getMaskedPan() != null ? resultOfRefund.getMaskedPan() : mpn);
            transactionDetails.setAuthCode(resultOfRefund.getAuthCode());
            transactionDetails.setPaymentType(getPaymentType(entry));
            if (surchargeAmount != null && !surchargeAmount.isEmpty()) {
                // The surcharge string is stored as given, but the surcharged flag needs a
                // positive integer value. For example, "50" sets it true, while "0" or an
                // unparsable string falls back to 0 and sets it false.
                transactionDetails.setSurcharged(parseIntOrDefault(surchargeAmount, 0) > 0);
                transactionDetails.setSurchargeAmount(surchargeAmount);
            }
            if (resultOfRefund.getCardHash() != null) {
                transactionDetails.setCardHashes(Arrays.asList(new CardHash(resultOfRefund.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform)));
            }
            if (resultOfRefund.paymentToken != null) {
                transactionDetails.setPaymentToken(resultOfRefund.paymentToken);
            }
            transactionRegisterEntry.setTransactionDetails(transactionDetails);
            // A declined refund is stored with an Unknown state, while an approved one is stored
            // as Confirmed.
            if (resultOfRefund.getResult() == OnlineResult.Declined) {
                transactionRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
                transactionRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
                parameters.add("TRANSACTION_RESULT", "DECLINED");
            } else {
                transactionRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                transactionRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
                parameters.add("TRANSACTION_RESULT", "APPROVED");
                // TRANSACTION_ID is only added for an approval with a non-empty auth code, while
                // AUTH_CODE below is added whenever the code is non-null.
                if (!(resultOfRefund.getAuthCode() == null || resultOfRefund.getAuthCode().length() == 0)) {
                    parameters.add("TRANSACTION_ID", resultOfRefund.getAuthCode());
                }
            }
            // Merchant and customer copies are built from the same details, one with the flag true
            // and one with false.
            ReceiptBuilder2 receiptBuilder2 = new ReceiptBuilder2(transactionDetails, true);
            parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(receiptBuilder2.getReceiptData()));
            parameters.add("PREFORMATTED_MERCHANT_RECEIPT", receiptBuilder2.buildPreformattedReceipt(true));
            parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", receiptBuilder2.buildPreformattedReceipt(false));
            if (transactionDetails.getAuthCode() != null) {
                parameters.add("AUTH_CODE", transactionDetails.getAuthCode());
            }
            if (!(transactionDetails.getCardHashes() == null || transactionDetails.getCardHashes().isEmpty())) {
                parameters.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(transactionDetails.getCardHashes()));
            }
            // The card scheme is worked out from the masked PAN; CARD_SCHEME_ID is left out when
            // no scheme matches.
            CardSchemeID cardSchemeId = CardSchemeID.fromMaskedPan(transactionDetails.getMaskedPan());
            if (cardSchemeId != null) {
                CardSchemeIdEnum cardSchemeIdEnum = CardSchemeIdEnum.fromInt(cardSchemeId.getCardSchemeID());
                String cardSchemeIdString = cardSchemeIdEnum != null ? String.valueOf(cardSchemeIdEnum) : null;
                if (cardSchemeIdString != null) {
                    parameters.add("CARD_SCHEME_ID", cardSchemeIdString);
                }
            }
            if (transactionDetails.getCardReference() != null) {
                parameters.add("CARD_REFERENCE", transactionDetails.getCardReference());
            }
            if (transactionDetails.getCardEaseReference() != null) {
                parameters.add("CARD_EASE_REFERENCE", transactionDetails.getCardEaseReference());
            }
            if (transactionDetails.getMaskedPan() != null) {
                parameters.add("MASKED_PAN", transactionDetails.getMaskedPan());
            }
            // The date time is formatted by AmountFormatter.formatDateTime, and DATE_TIME_FORMAT
            // tells the caller how to read it.
            if (transactionDetails.getDateTime().length() > 0) {
                parameters.add("TRANSACTION_DATE_TIME", transactionDetails.getDateTime());
                parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
            }
            if (resultOfRefund.getPar() != null) {
                parameters.add("PAR", resultOfRefund.getPar());
            }
        } else {
            transactionRegisterEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Unknown);
            transactionRegisterEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
            parameters.add("TRANSACTION_RESULT", "DECLINED");
        }
        // The fields from here on are added for every result except Empty, including the Unknown
        // and Declined branch.
        if (currency != null) {
            parameters.add("CURRENCY", currency.getCharCode());
        }
        if (userReference != null) {
            parameters.add("USER_REFERENCE", userReference);
        }
        parameters.add("TRANSACTION_TYPE", "REFUND");
        if (amount != null) {
            parameters.add("AMOUNT", amount);
        }
        // The UTC time comes from the online reply itself and is left out when the reply has none.
        String trustedTime = AmountFormatter.getUtcDateTime((RequestResponse) resultOfRefund);
        if (trustedTime != null) {
            parameters.add("TRANSACTION_DATE_TIME_UTC", trustedTime);
        }
        try {
            txnRegister.addEntry(transactionRegisterEntry);
            return parameters;
        } catch (ChipDnaMobileException e2) {
            parameters.addError(e2.getChipDnaMobileErrorCode().getErrorString());
            return parameters;
        }
    }

    /**
     * Settles any refunds already linked to the original sale, then builds and sends this refund,
     * then records its user reference on the original sale if it was approved. Values taken from a
     * local entry take priority over the ones passed in.
     */
    private Parameters processRefund(TransactionRegisterEntry entry, TransactionRegister txnRegister, String userReference, String amount, String surchargeAmount, String cardEaseReference, PaymentMethod paymentMethod) {
        Parameters parameters = new Parameters();

        final OnlineRequestSender onlineRequestSender = new OnlineRequestSender(properties);

        // Settle the refunds already linked to the original sale first
        if (entry != null && entry.getLinkedRefundReferences() != null && !entry.getLinkedRefundReferences().isEmpty()) {
            // Each earlier linked refund goes through recoverPendingVoids before the new one is
            // sent; the first failure declines the whole refund with nothing sent online.
            for (String ref : entry.getLinkedRefundReferences()) {
                try {
                    recoverPendingVoids(ref, onlineRequestSender, txnRegister);
                }
                catch (TransactionException e)
                {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(e.getTransactionErrorCode().getErrorString());
                    return parameters;
                }
                catch (ChipDnaMobileException e)
                {
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.addError(e.getChipDnaMobileErrorCode().getErrorString());
                    return parameters;
                }
            }
        }

        Currency currency = null;
        String transRef = null;
        String mpn = null;

        if (entry != null) {
            currency = entry.getCurrency();
            // A local entry's card ease reference replaces the one passed in. These reads need the
            // entry to carry transaction details, or the failure ends in the caller's generic
            // error.
            cardEaseReference = entry.getTransactionDetails().getCardEaseReference();
            transRef = entry.getTransactionDetails().getTransactionReference();
            mpn = entry.getTransactionDetails().getMaskedPan();
        }


        // If there is no local entry, or the entry has no currency, the configured default
        // currency is used.
        if (currency == null) {
            currency = properties.getDefaultCurrency();
        }

        Parameters linkedRefundResponse = buildRefundParameters(onlineRequestSender, currency, cardEaseReference, userReference, amount, surchargeAmount, transRef, mpn, txnRegister, paymentMethod, entry);

        if (entry != null) {
            List<String> userReferenceList = entry.getLinkedRefundReferences();
            if (userReferenceList == null)
                userReferenceList = new ArrayList<>();

            // buildRefundParameters sets TRANSACTION_RESULT on every path, so this comparison
            // always has a value. Only approved refunds join the list that later refunds of the
            // same sale settle first.
            if (linkedRefundResponse.getValue("TRANSACTION_RESULT").equals("APPROVED")) {
                userReferenceList.add(userReference);
                entry.setLinkedRefundReferences(userReferenceList);
            }

            try {
                // The entry is written back even after a decline, and a write failure adds an
                // error without changing the refund result.
                txnRegister.updateEntry(entry);
            } catch (ChipDnaMobileException e) {
                linkedRefundResponse.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("LinkedRefundTransaction response: %s", linkedRefundResponse.toLogString());
            }
        }
        Timber.i("linkedRefundTransaction response: %s", linkedRefundResponse.toLogString());
        return linkedRefundResponse;
    }
}
