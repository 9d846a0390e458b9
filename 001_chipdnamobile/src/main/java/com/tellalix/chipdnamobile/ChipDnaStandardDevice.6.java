/*
 * Validates a transaction request and starts it on a card reader, tap-to-mobile or as a cash or
 * cheque sale, while keeping the global operation state consistent. startTransaction claims the
 * shared ChipDnaMobileStatus under its lock and fetches fresh properties. It then runs a fixed
 * chain of checks on the request Parameters, and only after they all pass does it hand card work
 * to processCardTransaction or cash and cheque work to processCashChequeTransaction. Every failure
 * comes back as a Parameters response with RESULT False and an error string rather than as a
 * thrown exception, and the finally block puts the state back to Idle unless RESULT is True.
 * performTransactionListenerChecks and configureTapToMobile read the properties field, so they
 * depend on startTransaction having fetched it first.
 */
package com.tellalix.chipdnamobile;
import android.content.Context;

import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BiConsumer;

import timber.log.Timber;

/**
 * Holds the registered listener sets and the two possible points of interaction, tapToMobile and
 * pinpad, across calls; a null field means that route is unavailable.
 */
class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Handed to tapToMobile.configure; nothing in this class sets it.
     */
    private Context appContext;
    /**
     * Assigned only by startTransaction from ChipDnaMobileProperties.fetch(), so it stays null
     * until the first transaction attempt gets past the busy check.
     */
    private ChipDnaMobileProperties properties;
    /**
     * When non-null, tap-to-mobile counts as available; card routing never checks any further
     * status on it.
     */
    private TapToMobile tapToMobile;
    /**
     * Counts as usable only when non-null and its deviceStatus reports DeviceStatusConnected.
     */
    private PinPad pinpad;

    /**
     * Each listener type is kept in a HashSet, so registering the same listener twice stores it
     * once; performTransactionListenerChecks only tests whether a set is empty.
     */
    private HashSet<ITransactionFinishedListener> transactionFinishedListeners = new HashSet<>();
    private HashSet<IDeferredAuthorizationListener> deferredAuthorizationListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IVoiceReferralListener> voiceReferralListeners = new HashSet<>();
    private HashSet<IPartialApprovalListener> partialApprovalListeners = new HashSet<>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<IApplicationSelectionListener> applicationSelectionListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();
    private HashSet<ISignatureCaptureListener> signatureCaptureListeners = new HashSet<>();
    /**
     * Required only when the card transaction will run on tap-to-mobile; unlike the others, its
     * emptiness test has no null guard and relies on this initializer.
     */
    private HashSet<IRequestActivityListener> requestActivityListeners = new HashSet<>();

    /**
     * Runs the whole validation chain and returns a response whose RESULT is True only when a
     * transaction was actually handed to a device or recorded as cash or cheque. Errors are
     * reported in the response, and the global state is restored to Idle on every path that did
     * not start a transaction.
     */
    @Override
    public synchronized Parameters startTransaction(Parameters parameters) {
        // The response is created up front so the finally block can always inspect it; null
        // parameters are treated as an empty request, which then fails later validation instead of
        // throwing.
        Parameters response = new Parameters();
        if (parameters == null) {
            parameters = new Parameters();
        }
        Timber.i("startTransaction: %s", parameters.getLoggableString());

        // Testing and setting the state inside one lock stops two callers from both seeing Idle.
        // The busy return below happens before the try, so the finally block does not reset a
        // state this call never claimed.
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            // Only one operation may be processed at a time
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            }
            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            // We will default to the card payment method where specified unknown, accepted and defaulted behaviour
            PaymentMethod paymentMethod = PaymentMethod.Card;
            if (parameters.containsKey("PAYMENT_METHOD")) {
                String paymentMethodStr = parameters.getValue("PAYMENT_METHOD");
                if ("CASH".equalsIgnoreCase(paymentMethodStr)) {
                    paymentMethod = PaymentMethod.Cash;
                } else if ("CHEQUE".equalsIgnoreCase(paymentMethodStr)) {
                    paymentMethod = PaymentMethod.Cheque;
                }
            }

            String amount = parameters.getValue("AMOUNT");
            String reference = parameters.getValue("USER_REFERENCE");
            try {

                // Fetch the latest properties
                properties = ChipDnaMobileProperties.fetch();

                // Registration blocks the transaction only when an API key is present; with a null
                // or empty key this check passes.
                if (properties.getRegisterRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("startTransaction response: %s", response.getLoggableString());
                    return response;
                }

                // Where a TMS is involved, make the following initial checks
                performTmsChecks();

                // Check that the payment device detected type and version are currently supported, don't allow transactions if they are not
                performFirmwareChecks();

                // Firstly determine the currency that we should be transacting in
                // Directly from the currency parameter
                // If this is not specified, default to the currency from the properties
                String requestedCurrencyCode = parameters.getValue("CURRENCY");
                // With no CURRENCY in the request, the properties currency is used; if that is
                // null too, null reaches performCurrencyChecks.
                if (requestedCurrencyCode == null || requestedCurrencyCode.isEmpty()) {
                    Currency currencyFromTms = properties.getCurrency();
                    if (currencyFromTms != null) {
                        requestedCurrencyCode = currencyFromTms.getCharCode();
                    }
                }

                performCurrencyChecks(paymentMethod, requestedCurrencyCode);

                setCurrency(requestedCurrencyCode, paymentMethod);

                // Check the reference and that required listeners are attached
                ChipDnaMobileUtils.performReferenceChecks(reference);
                // Missing listeners are collected together so the caller sees every one in a
                // single response. These checks run before the PAYMENT_METHOD default is added
                // below, so they see only the value the caller sent.
                ArrayList<String> errors = performTransactionListenerChecks(parameters);
                for (String error: errors) {
                    response.addError(error);
                }
                // Stops here with RESULT False if the ERRORS entry holds anything.
                if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Strict pass: an unrecognised value throws PaymentMethodInvalid, and cash or
                // cheque must also be enabled in properties. With no value, CARD is written into
                // the request so later lookups of PAYMENT_METHOD find one.
                if (parameters.containsKey("PAYMENT_METHOD")) {
                    String paymentMethodStr = parameters.getValue("PAYMENT_METHOD");
                    if ("CARD".equalsIgnoreCase(paymentMethodStr)) {
                        paymentMethod = PaymentMethod.Card;
                    } else if ("CASH".equalsIgnoreCase(paymentMethodStr)) {
                        if (!properties.areCashTransactionsSupported()) {
                            throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
                        }
                        paymentMethod = PaymentMethod.Cash;
                    } else if ("CHEQUE".equalsIgnoreCase(paymentMethodStr)) {
                        if (!properties.areChequeTransactionsSupported()) {
                            throw new ConfigurationException((ConfigurationErrorCode.ChequeTransactionsNotSupported));
                        }
                        paymentMethod = PaymentMethod.Cheque;
                    } else {
                        throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                    }
                } else {
                    parameters.add("PAYMENT_METHOD", "CARD");
                }

                // if we have a PAN key entry request and it is not supported, throw exception
                if (parameters.containsKey("PAN_KEY_ENTRY")) {
                    // Only the exact string True enables PAN key entry; any other value skips all
                    // four checks below. For example, PAN_KEY_ENTRY=True with any TIPPING_TYPE, on
                    // a setup that allows PAN key entry, fails with PANKeyEntryTippingNotAllowed.
                    boolean panKeyEntry = parameters.getValue("PAN_KEY_ENTRY").equals("True");
                    if (panKeyEntry && !properties.arePANKeyTransactionsSupported()) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTransactionsNotSupported);
                    }
                    if (panKeyEntry && (parameters.getValue("TIPPING_TYPE") != null)) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTippingNotAllowed);
                    }
                    // PAYMENT_METHOD is always present here because the default above fills it in.
                    if (panKeyEntry && !parameters.getValue("PAYMENT_METHOD").equals("CARD")) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryWithoutCardNotAllowed);
                    }
                    if (panKeyEntry && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                        throw new TransactionException(TransactionErrorCode.DelayPanKeyEntryNotAllowed);
                    }
                }

                // Check for a valid transaction type had it been specified
                TransactionTypeEnum transactionType;
                // A transaction type is mandatory. A card REFUND also needs standalone refund
                // support, while cash and cheque refunds skip that check.
                if (parameters.containsKey("TRANSACTION_TYPE")) {
                    String transactionTypeStr = parameters.getValue("TRANSACTION_TYPE");
                    if ("ACCOUNT_VERIFICATION".equalsIgnoreCase(transactionTypeStr)) {
                        transactionType = TransactionTypeEnum.ACCOUNT_VERIFICATION;
                    } else if ("SALE".equalsIgnoreCase(transactionTypeStr)) {
                        transactionType = TransactionTypeEnum.SALE;
                    } else if ("REFUND".equalsIgnoreCase(transactionTypeStr)) {
                        if (paymentMethod == PaymentMethod.Card && !properties.areStandaloneRefundsSupported()) {
                            throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
                        }
                        transactionType = TransactionTypeEnum.REFUND;
                    } else {
                        throw new TransactionException(TransactionErrorCode.TransactionTypeInvalid);
                    }
                } else {
                    throw new TransactionException(TransactionErrorCode.TransactionTypeMissing);
                }

                // Check for delayed processing with account verification
                if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION
                        && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                    throw new TransactionException(TransactionErrorCode.DelayAccountVerificationNotAllowed);
                }

                // Check delay online processing is supported
                if ("True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))
                        && !properties.getDelayOnlineProcessingSupported()) {
                    throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
                }

                // Check auto confirm supported
                if ("True".equals(parameters.getValue("AUTO_CONFIRM"))
                        && !properties.getAutoConfirmSupported()) {
                    throw new TransactionException(TransactionErrorCode.AutoConfirmNotSupported);
                }

                // Enable tipping if requested and supported
                ChipDnaMobileTippingEnum tippingType = ChipDnaMobileTippingEnum.None;

                // Tipping is allowed only on a card SALE. END_OF_DAY together with
                // AUTO_CONFIRM=True matches no branch and falls through to TippingTypeInvalid.
                if (parameters.containsKey("TIPPING_TYPE")) {
                    if (paymentMethod != PaymentMethod.Card || transactionType != TransactionTypeEnum.SALE) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }

                    String tippingTypeStr = parameters.getValue("TIPPING_TYPE");
                    if ("ON_DEVICE_TIPPING".equalsIgnoreCase(tippingTypeStr)) {
                        tippingType = ChipDnaMobileTippingEnum.OnDevice;
                    } else if ("END_OF_DAY".equalsIgnoreCase(tippingTypeStr) && !"True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                        tippingType = ChipDnaMobileTippingEnum.EndOfDay;
                    } else if ("BOTH".equalsIgnoreCase(tippingTypeStr)) {
                        tippingType = ChipDnaMobileTippingEnum.Both;
                    } else {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                }

                // Having tipping and auto confirm is disallowed
                if ((tippingType == ChipDnaMobileTippingEnum.EndOfDay || tippingType == ChipDnaMobileTippingEnum.Both)
                        && "True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                    throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                }

                // Perform amount checks
                if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION
                        && !"True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                    ChipDnaMobileUtils.performAmountChecks(amount);
                } else {
                    if (amount != null) {
                        throw new TransactionException(TransactionErrorCode.AmountInvalid);
                    }
                    if (paymentMethod == PaymentMethod.Cheque || paymentMethod == PaymentMethod.Cash) {
                        throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                    }
                    // Having tipping without an amount is disallowed
                    if (tippingType == ChipDnaMobileTippingEnum.OnDevice ||
                            tippingType == ChipDnaMobileTippingEnum.EndOfDay ||
                            tippingType == ChipDnaMobileTippingEnum.Both) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                }

                // Applied only after every tipping rule has passed; None when no TIPPING_TYPE was
                // given.
                setGratuityEnabled(tippingType);

                // Check CustomerVaultId field if specified
                if (parameters.getValue("CUSTOMER_VAULT_ID") != null && parameters.getValue("CUSTOMER_VAULT_ID").length() > 199) {
                    throw new TransactionException(TransactionErrorCode.CustomerVaultIdInvalid);
                }

                // Check CustomerVaultCommand field if specified
                if (parameters.getValue("CUSTOMER_VAULT_COMMAND") != null && parameters.getValue("CUSTOMER_VAULT_COMMAND").length() > 199) {
                    throw new TransactionException(TransactionErrorCode.CustomerVaultCommandInvalid);
                }

                // Check the MerchantDefined Fields
                errors = ChipDnaMobileUtils.validateMerchantDefinedFields(parameters);
                for (String error: errors) {
                    response.addError(error);
                }
                if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Check the billing information fields
                errors = ChipDnaMobileUtils.validateBillingInformationFields(parameters);
                for (String error: errors) {
                    response.addError(error);
                }
                if (response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // PO number and tax amount failures are caught here and turned into the same
                // RESULT False response the outer handlers would build.
                try {
                    if (parameters.containsKey("PO_NUMBER")) {
                        ChipDnaMobileUtils.performPONumberChecks(parameters.getValue("PO_NUMBER"));
                    }
                    if (parameters.containsKey("TAX_AMOUNT")) {
                        ChipDnaMobileUtils.performTaxAmountChecks(parameters.getValue("TAX_AMOUNT"));
                    }
                } catch (TransactionException e1) {
                    response.add("RESULT", "False");
                    response.addError(e1.getTransactionErrorCode().getErrorString());
                    Timber.i("startTransaction response: %s", response.getLoggableString());
                    return response;
                }

                // processCardTransaction sets RESULT itself, and a False result there still
                // triggers the Idle reset in finally.
                if (paymentMethod == PaymentMethod.Card) {
                    processCardTransaction(parameters, response);
                    Timber.i("startTransaction response: %s", response.getLoggableString());
                    return response;
                }
                // Check for a cash or cheque transaction... if we are processing as such
                if (paymentMethod == PaymentMethod.Cash) {
                    processCashChequeTransaction(amount, reference, ProcessTypeEnum.CASH, transactionType);
                }
                if (paymentMethod == PaymentMethod.Cheque) {
                    processCashChequeTransaction(amount, reference, ProcessTypeEnum.CHEQUE, transactionType);
                }

                response.add("RESULT", "True");
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            } catch (ConfigurationException exception) {
                response.add("RESULT", "False");
                response.addError(exception.getConfigurationErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            } catch (TransactionException transactionException) {
                response.add("RESULT", "False");
                response.addError(transactionException.getTransactionErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            } catch (ChipDnaMobileException chipDnaMobileException) {
                // There has been some form of failure
                response.add("RESULT", "False");
                response.addError(chipDnaMobileException.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.getLoggableString());
                return response;
            }
        } catch (Exception ex) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(ex, "startTransaction response: %s", response.getLoggableString());
        } finally {
            // Runs after every return inside the try, including early validation returns, so only
            // a response with RESULT True leaves the state at ProcessingTransaction.
            if (!(response.containsKey("RESULT") && "True".equalsIgnoreCase(response.getValue("RESULT")))) {
                // If we have not returned the started response at this point, the transaction has not started and we therefore not busy, set the status back to idle
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
        // Reached only after the generic catch above, because every other path returns inside the
        // try.
        return response;
    }

    /**
     * Picks the point of interaction and starts the card transaction, writing RESULT into the
     * caller's response. An explicit TRANSACTION_POI must be PAYMENT_DEVICE or TAP_TO_MOBILE, and
     * that route must be available. Without one, a connected pinpad is preferred and tap-to-mobile
     * is the fallback. Example: no TRANSACTION_POI, pinpad connected and tapToMobile set gives
     * PAYMENT_DEVICE.
     */
    @VisibleForTesting
    protected void processCardTransaction(Parameters parameters, Parameters response) throws ConfigurationException, TransactionException, ChipDnaMobileException {

        PaymentType paymentType = PaymentType.PAYMENT_DEVICE;
        if (parameters.getValue("TRANSACTION_POI") != null) {
            String poiType = parameters.getValue("TRANSACTION_POI");
            // The comparison is exact and case-sensitive, unlike the payment method checks in
            // startTransaction.
            if (!"PAYMENT_DEVICE".equals(poiType) && !"TAP_TO_MOBILE".equals(poiType)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOIInvalid.getErrorString());
                return;
            }
            if ("TAP_TO_MOBILE".equals(poiType)) {
                if (tapToMobile == null) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                    return;
                }
                paymentType = PaymentType.TAP_TO_MOBILE;
            }
            // An explicit PAYMENT_DEVICE request never falls back to tap-to-mobile, even when
            // tapToMobile is available.
            if ("PAYMENT_DEVICE".equals(poiType) && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                return;
            }
        } else {
            // Fails only when neither route can be used: tapToMobile is null and the pinpad is
            // missing or not fully connected.
            if (tapToMobile == null && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                return;
            }
            if (pinpad != null && tapToMobile == null && pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                response.add("RESULT", "False");
                if (pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                    response.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                } else {
                    response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }
                return;
            }
            // Tap-to-mobile is chosen only when the pinpad is missing or not connected; with both
            // available the pinpad wins.
            if (tapToMobile != null && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                paymentType = PaymentType.TAP_TO_MOBILE;
            }
        }

        // Configuration and transaction failures on the tap path are written into the response
        // here, while any other ChipDnaMobileException propagates to startTransaction's handlers.
        if (PaymentType.TAP_TO_MOBILE == paymentType) {
            try {
                tapToMobile.startTransaction(parameters, properties);
                response.add("RESULT", "True");
            } catch (TransactionException transactionException) {
                response.add("RESULT", "False");
                response.addError(transactionException.getTransactionErrorCode().getErrorString());
            } catch (ConfigurationException e) {
                response.add("RESULT", "False");
                response.addError(e.getConfigurationErrorCode().getErrorString());
            }
        } else {
            // A TIP_AMOUNT in the request is refused on the pinpad path before anything is sent to
            // the device.
            if (parameters.getValue("TIP_AMOUNT") != null) {
                response.add("RESULT", "False");
                response.addError(TransactionErrorCode.TipAmountNotAllowed.getErrorString());
                return;
            }
            // Exceptions thrown here are not caught in this method and reach startTransaction's
            // catch blocks, which report RESULT False.
            pinpad.startTransaction(parameters, properties);
            response.add("RESULT", "True");
        }
    }

    /**
     * Configures tapToMobile with the stored appContext and properties and passes its outcome,
     * together with onFinished, to _lambda$configureTapToMobile$2. Both tapToMobile and properties
     * must already be set, or the call receives or dereferences null.
     */
    @VisibleForTesting
    protected void configureTapToMobile(final BiConsumer<Boolean, String> onFinished) {
        tapToMobile.configure(appContext, properties,
                (success, errorMessage) -> _lambda$configureTapToMobile$2(onFinished, success, errorMessage));
    }

    /**
     * Returns every missing-listener error rather than stopping at the first. The finished
     * listener is always required, and the card-specific checks run only when the caller passed
     * PAYMENT_METHOD as CARD in any case. properties must already be fetched.
     */
    ArrayList<String> performTransactionListenerChecks(Parameters parameters) {
        ArrayList<String> errors = new ArrayList<>();

        // Transaction finished listener is always required
        if (transactionFinishedListeners == null || transactionFinishedListeners.isEmpty()) {
            errors.add(ConfigurationErrorCode.TransactionFinishedListenerRequired.getErrorString());
        }

        // Check if the payment method has been specified here as that is enough to determine whether this is card
        if (parameters.containsKey("PAYMENT_METHOD") && parameters.getValue("PAYMENT_METHOD").equalsIgnoreCase("CARD")) {
            if (properties.getPartialApprovalsSupported()) {
                if (partialApprovalListeners == null || partialApprovalListeners.isEmpty()) {
                    errors.add(ConfigurationErrorCode.PartialApprovalListenerRequired.getErrorString());
                }
            }

            // Check PAN key entry and if not required, check the listeners required for an EMV chip transaction
            if (!(parameters.containsKey("PAN_KEY_ENTRY") && parameters.getValue("PAN_KEY_ENTRY").equals("True"))) {
                if (signatureVerificationListeners == null || signatureVerificationListeners.isEmpty()) {
                    errors.add(ConfigurationErrorCode.SignatureVerificationListenerRequired.getErrorString());
                }
                if (properties.getSignatureCaptureSupported()) {
                    if (signatureCaptureListeners == null || signatureCaptureListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.SignatureCaptureListenerRequired.getErrorString());
                    }
                }
                if (PinPadUtils.isChipperPinPad(properties.getPinPadName())) {
                    if (userNotificationListeners == null || userNotificationListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.UserNotificationListenerRequired.getErrorString());
                    }
                    if (applicationSelectionListeners == null || applicationSelectionListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.ApplicationSelectionListenerRequired.getErrorString());
                    }
                }
                if (properties.getDeferredAuthsSupported()) {
                    if (deferredAuthorizationListeners == null || deferredAuthorizationListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.DeferredAuthorizationListenerRequired.getErrorString());
                    }
                }
                if (properties.getForcedAcceptanceSupported()) {
                    if (forceAcceptanceListeners == null || forceAcceptanceListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.ForcedAcceptanceListenerRequired.getErrorString());
                    }
                }

                // Check API key to see if we are in registered mode
                if (properties.getApiKey() == null || properties.getApiKey().length() == 0) {
                    if (voiceReferralListeners == null || voiceReferralListeners.isEmpty()) {
                        errors.add(ConfigurationErrorCode.VoiceReferralListenerRequired.getErrorString());
                    }
                }
            }

            String poiType = parameters.getValue("TRANSACTION_POI");
            // Repeats the default routing rule from processCardTransaction, so a request without
            // TRANSACTION_POI needs a request activity listener exactly when it would run on
            // tap-to-mobile. The local boolean shadows the field name.
            boolean tapToMobile = this.tapToMobile != null && (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);
            if (("TAP_TO_MOBILE".equals(poiType) || (poiType == null && tapToMobile)) && requestActivityListeners.isEmpty()) {
                errors.add(ConfigurationErrorCode.RequestActivityListenerRequired.getErrorString());
            }
        }
        return errors;
    }
}
