/*
 * Validates a payment request against the merchant configuration and, if it passes, hands it to a
 * card reader, to Tap to Mobile, or to asynchronous cash or cheque processing. startTransaction
 * first claims the shared OperationStatus by moving it from Idle to ProcessingTransaction. It then
 * runs its checks in a fixed order, turning any rejection into a Parameters response with RESULT
 * False and one or more errors. Card payments go through dispatchTransaction, which picks the
 * point of interaction from the pinPad and tapToMobile fields; PinPad sales also pass through
 * validateTip. Whenever the final RESULT is not True, the status is returned to Idle.
 */
package com.tellalix.chipdnamobile;
import android.content.Context;

import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.function.BiConsumer;

import timber.log.Timber;

class ChipDnaMobileController implements SmartPosApi {
    /**
     * Accepted values for the optional TRANSACTION_POI parameter. dispatchTransaction compares
     * them case-sensitively, so lower-case input is rejected as TransactionPOIInvalid.
     */
    private final static String POI_PAYMENT_DEVICE = "PAYMENT_DEVICE";
    private final static String POI_TAP_TO_MOBILE = "TAP_TO_MOBILE";

    private ChipDnaMobileProperties properties;
    private Context context;

    private PaymentPlatformStatus paymentPlatformStatus = null;
    /**
     * A null value means no PinPad is available. dispatchTransaction treats a PinPad as usable
     * only when its status is exactly DeviceStatusConnected.
     */
    private PinPad pinPad;
    /**
     * A null value means Tap to Mobile is not set up. dispatchTransaction picks it when it is
     * non-null and the PinPad is not usable, or when TRANSACTION_POI asks for it.
     */
    private TapToMobile tapToMobile;
    private static Hashtable<String, String> cache;

    static Object lock = new Object();
    static boolean active = false;
    /**
     * SURCHARGE sales are refused with SurchargeObserverRequired while this set is empty.
     */
    private HashSet<ISurchargeListener> surchargeListeners = new HashSet<ISurchargeListener>();
    /**
     * Declared volatile because startTransaction reads it while holding only its own lock. A
     * SURCHARGE sale fails with SurchargeNotSupported while this is false.
     */
    private volatile boolean surchargeEnabled = false;
    private String lastErrorMessage = null;

    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<IForceAcceptanceListener>();

    /**
     * Never returns null. The response always carries RESULT as True or False, and any error
     * strings are added to it. The method is synchronized on the controller, and OperationStatus
     * additionally stops a request from starting while any other operation is in progress. True
     * means only that the request was accepted and handed on, not that payment completed.
     */
    @Override
    public synchronized Parameters startTransaction(Parameters parameters) {
        // Ensure a Default instance is created, so the caller needn't worry about checking for null
        if(parameters == null) {
            parameters = new Parameters();
        }

        Parameters response = new Parameters();
        Timber.i("startTransaction: %s", parameters.toLogString());

        // The status is checked and set under one lock, so that two callers cannot both see Idle
        // and both proceed.
        synchronized (OperationStatus.lock) {
            if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("startTransaction response: %s", response.toLogString());
                // This return happens before the try block, so the finally clause below never
                // resets the status that belongs to the operation already running.
                return response;
            }

            // The status is claimed before any validation. Every rejection from here on relies on
            // the finally clause to put it back to Idle.
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.ProcessingTransaction);
        }

        try {
            // This early reading of the payment method is used only for the currency checks.
            // Unknown values are left as Card here and are rejected later, at the full
            // payment-method check.
            PaymentMethod paymentMethod = PaymentMethod.Card; //default

            if(parameters.containsKey("PAYMENT_METHOD"))
            {
                String value = parameters.getValue("PAYMENT_METHOD");

                if("CASH".equalsIgnoreCase(value)) {
                    paymentMethod = PaymentMethod.Cash;
                }
                else if("CHEQUE".equalsIgnoreCase(value)) {
                    paymentMethod = PaymentMethod.Cheque;
                }
            }

            String valueOfAmountRequested = parameters.getValue("AMOUNT");
            String originalTempOrderId = parameters.getValue("USER_REFERENCE");

            try {
                // The field is refreshed on every call. dispatchTransaction and validateTip read
                // it later in the same request.
                properties = ChipDnaMobileProperties.getInstance();

                // The request is refused as RegistrationRequired only when both conditions hold:
                // registration is needed, and a non-empty registration code is stored.
                if (properties.needsRegistration() && properties.getRegistrationCode() != null && properties.getRegistrationCode().length() > 0) {
                    response.add("RESULT", "False");
                    response.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("startTransaction response: %s", response.toLogString());
                    return response;
                }

                // Check configuration
                checkConfiguration();
                checkFirmwareUpdate();

                String charCode = parameters.getValue("CURRENCY");

                // A missing or empty CURRENCY falls back to the configured default. If there is no
                // default either, null is passed on to the currency checks.
                if (charCode == null || charCode.isEmpty()) {
                    Currency defaultCurrency = properties.getDefaultCurrency();

                    if (defaultCurrency != null) {
                        charCode = defaultCurrency.getCharCode();
                    }
                }

                checkCurrencySupported(paymentMethod, charCode);
                setCurrency(charCode, paymentMethod);

                // Check temp order ID
                ChipDnaMobileUtils.validateUserReference(originalTempOrderId);

                // Collect errors for this request
                ArrayList<String> errors = collectErrors(parameters);

                for(String error: errors) {
                    response.addError(error);
                }

                // addError stores the errors under the ERRORS key, so reading that key back shows
                // whether collectErrors reported anything.
                if(response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Payment method
                if(parameters.containsKey("PAYMENT_METHOD"))
                {
                    String paymentMethodField = parameters.getValue("PAYMENT_METHOD");

                    if("CARD".equalsIgnoreCase(paymentMethodField)) {
                        paymentMethod = PaymentMethod.Card;
                    }
                    else if("CASH".equalsIgnoreCase(paymentMethodField)) {
                        if(properties.isCashSupported() == false) {
                            throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
                        }
                        paymentMethod = PaymentMethod.Cash;
                    }
                    else if("CHEQUE".equalsIgnoreCase(paymentMethodField)) {
                        if(properties.isChequeSupported() == false) {
                            throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
                        }
                        paymentMethod = PaymentMethod.Cheque;
                    }
                    else {
                        throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                    }
                }
                else {
                    // This writes into the caller's own Parameters object. Later string checks,
                    // such as the PAN key entry check against "CARD", then see the default value.
                    parameters.add("PAYMENT_METHOD", "CARD");
                }

                // PAN_KEY_ENTRY
                if(parameters.containsKey("PAN_KEY_ENTRY"))
                {
                    // The comparison is case-sensitive, so only the exact string True turns PAN
                    // key entry on. Any other value skips the three restrictions below.
                    boolean panKeyEntry= parameters.getValue("PAN_KEY_ENTRY").equals("True");

                    if(panKeyEntry && !properties.isPanKeyEntrySupported())
                    {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTransactionsNotSupported);
                    }

                    if (panKeyEntry && parameters.getValue("TIPPING_TYPE") != null) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryTippingNotAllowed);
                    }

                    if (panKeyEntry && !parameters.getValue("PAYMENT_METHOD").equalsIgnoreCase("CARD")) {
                        throw new ConfigurationException(ConfigurationErrorCode.PANKeyEntryWithoutCardNotAllowed);
                    }

                    if (panKeyEntry && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                        throw new TransactionException(TransactionErrorCode.DelayPanKeyEntryNotAllowed);
                    }
                }

                // TRANSACTION_TYPE
                if (!parameters.containsKey("TRANSACTION_TYPE")) {
                    throw new TransactionException(TransactionErrorCode.TransactionTypeMissing);
                }

                TransactionTypeEnum transactionType;
                String transactionTypeText = parameters.getValue("TRANSACTION_TYPE");

                // The transaction type is matched case-insensitively. A value other than the three
                // known names is rejected as TransactionTypeInvalid.
                if("ACCOUNT_VERIFICATION".equalsIgnoreCase(transactionTypeText)) {
                    transactionType = TransactionTypeEnum.ACCOUNT_VERIFICATION;
                }
                else if("SALE".equalsIgnoreCase(transactionTypeText)) {
                    transactionType = TransactionTypeEnum.SALE;
                }
                else if("REFUND".equalsIgnoreCase(transactionTypeText)) {
                    // The standalone-refund setting applies only to card refunds. Cash and cheque
                    // refunds pass this check whatever the setting is.
                    if(paymentMethod == PaymentMethod.Card && properties.isStandaloneRefundSupported() == false) {
                        throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
                    }
                    transactionType = TransactionTypeEnum.REFUND;
                }
                else {
                    throw new TransactionException(TransactionErrorCode.TransactionTypeInvalid);
                }

                if(transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                    throw new TransactionException(TransactionErrorCode.DelayAccountVerificationNotAllowed);
                }

                if("True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING")) && !properties.isDelayOnlineProcessingSupported() ) {
                    throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
                }

                if("True".equals(parameters.getValue("AUTO_CONFIRM")) && !properties.isAutoConfirmSupported() ) {
                    throw new TransactionException(TransactionErrorCode.AutoConfirmNotSupported);
                }

                ChipDnaMobileTippingEnum tippingType = ChipDnaMobileTippingEnum.None; //default

                if(parameters.containsKey("TIPPING_TYPE"))
                {
                    // A tipping type is allowed only on a card SALE. For example, a cash sale or a
                    // card refund that carries TIPPING_TYPE fails here before its value is even
                    // read.
                    if(paymentMethod != PaymentMethod.Card || transactionType != TransactionTypeEnum.SALE) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }

                    String tippingTypeText = parameters.getValue("TIPPING_TYPE");

                    if("ON_DEVICE_TIPPING".equalsIgnoreCase(tippingTypeText))
                    {
                        tippingType = ChipDnaMobileTippingEnum.OnDevice;
                    }
                    else if("END_OF_DAY".equalsIgnoreCase(tippingTypeText) && !"True".equals(parameters.getValue("AUTO_CONFIRM")))
                    {
                        tippingType = ChipDnaMobileTippingEnum.EndOfDay;
                    }
                    else if ("BOTH".equalsIgnoreCase(tippingTypeText))
                    {
                        tippingType = ChipDnaMobileTippingEnum.Both;
                    }
                    else
                    {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                }

                // Because END_OF_DAY with AUTO_CONFIRM has already been rejected above, this check
                // in practice catches BOTH combined with AUTO_CONFIRM.
                if ((tippingType == ChipDnaMobileTippingEnum.EndOfDay || tippingType == ChipDnaMobileTippingEnum.Both) && "True".equals(parameters.getValue("AUTO_CONFIRM"))) {
                    throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                }

                // AMOUNT
                if(transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !"True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING")))
                {
                    ChipDnaMobileUtils.parseAmount(valueOfAmountRequested);
                }
                else {
                    // Account verifications and delayed online processing must carry no AMOUNT,
                    // must be card payments, and must use no tipping type.
                    if (valueOfAmountRequested != null) {
                        throw new TransactionException(TransactionErrorCode.AmountInvalid);
                    }

                    if (paymentMethod == PaymentMethod.Cheque || paymentMethod == PaymentMethod.Cash) {
                        throw new TransactionException(TransactionErrorCode.PaymentMethodInvalid);
                    }

                    if (tippingType == ChipDnaMobileTippingEnum.OnDevice || tippingType == ChipDnaMobileTippingEnum.EndOfDay || tippingType == ChipDnaMobileTippingEnum.Both) {
                        throw new TransactionException(TransactionErrorCode.TippingTypeInvalid);
                    }
                }
                // The tipping mode is applied only after every tipping rule above has passed.
                applyTippingMode(tippingType);

                // CUSTOMER_VAULT_ID
                if (parameters.getValue("CUSTOMER_VAULT_ID") != null && parameters.getValue("CUSTOMER_VAULT_ID").length() > 199) {
                    throw new TransactionException(TransactionErrorCode.CustomerVaultIdInvalid);
                }

                if (parameters.getValue("CUSTOMER_VAULT_COMMAND") != null && parameters.getValue("CUSTOMER_VAULT_COMMAND").length() > 199) {
                    throw new TransactionException(TransactionErrorCode.CustomerVaultCommandInvalid);
                }

                // Validate optional fields, adding any errors to the response
                for(String transactionError: ChipDnaMobileUtils.validateOptionalFields(parameters)) {
                    response.addError(transactionError);
                }

                if(response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Validate configurable custom fields, adding any errors to the response
                for(String customError: ChipDnaMobileUtils.validateCustomFields(parameters)) {
                    response.addError(customError);
                }

                if(response.getValue("ERRORS") != null && response.getValue("ERRORS").length() > 0) {
                    response.add("RESULT", "False");
                    return response;
                }

                // Validate the optional PO number and tax amount
                try {
                    // PO_NUMBER and TAX_AMOUNT are checked only when present. A failure returns
                    // the single error from that failure, rather than going through the shared
                    // catch blocks below.
                    if(parameters.containsKey("PO_NUMBER")) {
                        ChipDnaMobileUtils.validatePoNumber(parameters.getValue("PO_NUMBER"));
                    }

                    // Check tax amount if merchant entered tax amount
                    if(parameters.containsKey("TAX_AMOUNT")) {
                        ChipDnaMobileUtils.validateTaxAmount(parameters.getValue("TAX_AMOUNT"));
                    }
                }
                catch(TransactionException e) {
                    response.add("RESULT", "False");
                    response.addError(e.getErrorCode().getErrorString());
                    Timber.i("startTransaction response: %s", response.toLogString());
                    return response;
                }

                // Validate surcharge parameters are valid in conjunction with this transaction
                if("True".equalsIgnoreCase(parameters.getValue("SURCHARGE"))) {
                    if(transactionType != TransactionTypeEnum.SALE) {
                        response.add("RESULT", "False");
                        response.addError(TransactionErrorCode.SurchargeNotSupported.getErrorString());

                        Timber.i("startTransaction response: %s", response.toLogString());
                        return response;
                    }

                    if(surchargeListeners.isEmpty()) {
                        response.add("RESULT", "False");
                        response.addError(TransactionErrorCode.SurchargeObserverRequired.getErrorString());

                        Timber.i("startTransaction response: %s", response.toLogString());
                        return response;
                    }

                    if(!surchargeEnabled) {
                        response.add("RESULT", "False");
                        response.addError(TransactionErrorCode.SurchargeNotSupported.getErrorString());

                        Timber.i("startTransaction response: %s", response.toLogString());
                        return response;
                    }

                    if("True".equalsIgnoreCase(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {
                        response.add("RESULT", "False");
                        response.addError(TransactionErrorCode.SurchargeNotSupported.getErrorString());

                        Timber.i("startTransaction response: %s", response.toLogString());
                        return response;
                    }

                    String streetAddress = parameters.getValue("TRANSACTION_ADDRESS_LINE_1");
                    String city = parameters.getValue("TRANSACTION_ADDRESS_CITY");
                    String state = parameters.getValue("TRANSACTION_ADDRESS_STATE");
                    String postCode = parameters.getValue("TRANSACTION_ADDRESS_ZIP");
                    String country = parameters.getValue("TRANSACTION_ADDRESS_COUNTRY");

                    if((streetAddress != null && !streetAddress.isEmpty()) ||
                            (city != null && !city.isEmpty()) ||
                            (state != null && !state.isEmpty()) ||
                            (postCode != null && !postCode.isEmpty()) ||
                            (country != null && !country.isEmpty())) {
                        // If any part of the address has been entered, they all must have been
                        if(((streetAddress == null || streetAddress.isEmpty()) ||
                                (city == null || city.isEmpty()) ||
                                (state == null || state.isEmpty()) ||
                                (postCode == null || postCode.isEmpty()) ||
                                (country == null || country.isEmpty()))) {
                            response.add("RESULT", "False");
                            response.addError(TransactionErrorCode.TransactionAddressInvalid.getErrorString());

                            Timber.i("startTransaction response: %s", response.toLogString());
                            return response;
                        }
                    }
                    else {
                        // We don't have any address parts. If none previously have been entered then return a general address error
                        if (lastErrorMessage == null || lastErrorMessage.isEmpty()) {
                            response.add("RESULT", "False");
                            response.addError(TransactionErrorCode.TransactionAddressMissing.getErrorString());

                            Timber.i("startTransaction response: %s", response.toLogString());
                            return response;
                        }
                    }
                }

                // All top level validation is complete. Move control depending on payment method
                if (paymentMethod == PaymentMethod.Card) {
                    dispatchTransaction(parameters, response);
                    Timber.i("startTransaction response: %s", response.toLogString());
                    return response;
                } if (paymentMethod == PaymentMethod.Cash) {
                    processTransactionAsync(valueOfAmountRequested, originalTempOrderId, ProcessTypeEnum.CASH, transactionType);
                } if(paymentMethod == PaymentMethod.Cheque) {
                    processTransactionAsync(valueOfAmountRequested, originalTempOrderId, ProcessTypeEnum.CHEQUE, transactionType);
                }

                response.add("RESULT", "True");
                Timber.i("startTransaction response: %s", response.toLogString());
                return response;
            } catch (ConfigurationException e) {
                response.add("RESULT", "False");
                response.addError(e.getErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.toLogString());
                return response;
            } catch (TransactionException e) {
                response.add("RESULT", "False");
                response.addError(e.getErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.toLogString());
                return response;
            } catch (ChipDnaMobileException e) {
                response.add("RESULT", "False");
                response.addError(e.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("startTransaction response: %s", response.toLogString());
                return response;
            }
        } catch (Exception e) {
            response = new Parameters();
            response.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            response.add("RESULT", "False");
            Timber.w(e, "startTransaction response: %s", response.toLogString());
            return response;
        } finally {
            // Only an accepted request, one with RESULT True, keeps the status at
            // ProcessingTransaction. Every other outcome, including a dispatchTransaction
            // rejection, sets it back to Idle.
            if (!response.containsKey("RESULT") || !"True".equalsIgnoreCase(response.getValue("RESULT"))) {
                synchronized (OperationStatus.lock) {
                    OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
    }

    /**
     * Picks the point of interaction and starts the card payment, writing RESULT and any error
     * into the given response instead of returning a value. An explicit TRANSACTION_POI is checked
     * strictly against the device it names. Without one, the PinPad is preferred when it is
     * connected. Exceptions not caught here propagate to the catch blocks in startTransaction.
     */
    @VisibleForTesting
    protected void dispatchTransaction(Parameters parameters, Parameters response) throws ConfigurationException, TransactionException, ChipDnaMobileException {
        PaymentType processType = PaymentType.PAYMENT_DEVICE;

        if(parameters.getValue("TRANSACTION_POI") != null) {
            String poi = parameters.getValue("TRANSACTION_POI");

            // Do a basic top level validate on the POI value
            if(!POI_PAYMENT_DEVICE.equals(poi) && !POI_TAP_TO_MOBILE.equals(poi)) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOIInvalid.getErrorString());
                return;
            }

            if(POI_TAP_TO_MOBILE.equals(poi)) {
                if(tapToMobile == null) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                    return;
                }
                processType = PaymentType.TAP_TO_MOBILE;
            }

            // If it's PAYMENT_DEVICE we need to verify we have a PinPad connected
            if(POI_PAYMENT_DEVICE.equals(poi)) {
                // A PinPad whose status is DeviceStatusConnectedUnconfigured counts as not
                // connected here, just like a missing PinPad.
                if (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                    response.add("RESULT", "False");
                    response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                    return;
                }
            }
        }
        else {
            // Determine whether to use the PinPad or the Tap to Mobile payment device:
            // 1) if neither device is configured, report an error
            if(tapToMobile == null && pinPad == null) {
                response.add("RESULT", "False");
                response.addError(ConfigurationErrorCode.TransactionPOINotConnected.getErrorString());
                return;
            }

            // 2) only the PinPad is configured and it is not connected, so report its status,
            // because that error provides more meaningful detail
            if(pinPad != null && tapToMobile == null && pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {
                response.add("RESULT", "False");

                if(pinPad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                    response.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                }
                else {
                    response.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }
                return;
            }

            // 3) Tap to Mobile is configured and the PinPad is not connected, so use Tap to Mobile
            if(tapToMobile != null && (pinPad == null || pinPad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)) {
                processType = PaymentType.TAP_TO_MOBILE;
            }
        }

        // The labeled block lets a failure break out with RESULT already set to False. This skips
        // the PinPad start and leaves the response in its final form.
        initiatePayment:
        {
            if (PaymentType.TAP_TO_MOBILE == processType) {
                try {
                    // RESULT is set to True only after the start call returns. Its transaction and
                    // configuration errors are turned into RESULT False instead of being thrown.
                    tapToMobile.startTransaction(parameters, properties);
                    response.add("RESULT", "True");
                } catch (TransactionException e) {
                    response.add("RESULT", "False");
                    response.addError(e.getErrorCode().getErrorString());
                    break initiatePayment;
                } catch (ConfigurationException e) {
                    response.add("RESULT", "False");
                    response.addError(e.getErrorCode().getErrorString());
                    break initiatePayment;
                }
            } else {
                // Merchant-entered tips are checked only on the PinPad path. Tap to Mobile
                // requests go on without this check.
                String tipValidateError = validateTip(parameters);
                if (tipValidateError != null) {
                    response.add("RESULT", "False");
                    response.addError(tipValidateError);
                    break initiatePayment;
                }

                // If this call throws, RESULT is never set to True, so startTransaction reports
                // failure and resets the status.
                pinPad.startTransaction(parameters, properties);
                response.add("RESULT", "True");
            }
        }
    }

    /**
     * Returns null when TIP_AMOUNT is absent or valid, and otherwise the error string of the first
     * rule that fails. The rules run in this order: PinPad tip support, transaction context,
     * merchant setting, number format, and total amount. It reads the pinPad and properties
     * fields.
     */
    @VisibleForTesting
    String validateTip(Parameters parameters) {
        String tipAmount = parameters.getValue("TIP_AMOUNT");
        if (tipAmount == null)
        {
            return null;
        }
        if (!pinPad.getCapabilities().supportsTips) // check if PinPad supports Tips
        {
            return TransactionErrorCode.TipAmountNotAllowed.getErrorString();
        }
        // A tip amount is allowed only on a SALE that is not delayed and carries neither
        // TIPPING_TYPE nor ON_DEVICE_TIPPING_PROMPT. A key that is present blocks the tip even if
        // its value is empty.
        if (!"SALE".equalsIgnoreCase(parameters.getValue("TRANSACTION_TYPE")) ||
                "True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING")) ||
                (parameters.containsKey("TIPPING_TYPE")) ||
                (parameters.containsKey("ON_DEVICE_TIPPING_PROMPT"))) // check transaction type, delay online processing, tippingType, onDeviceTippingPrompt
        {
            return TransactionErrorCode.TipAmountNotAllowed.getErrorString();
        } else if (!properties.isMerchantTippingSupported()) // check if merchant tipping is supported
        {
            return ConfigurationErrorCode.MerchantTippingNotSupported.getErrorString();
        } else if (!tipAmount.matches("\\d{1,15}")) {
            return TransactionErrorCode.TipAmountInvalid.getErrorString();
        } else {
            // For example, AMOUNT "1000" with TIP_AMOUNT "150" gives 1150. That total, not the
            // base amount, is checked against the configured minimum and maximum.
            long amountAndTipAmountTotal = Long.parseLong(parameters.getValue("AMOUNT")) + Long.parseLong(tipAmount);
            try {
                // Validate total amount
                ChipDnaMobileUtils.validateAmount(String.valueOf(amountAndTipAmountTotal), false, true,
                        properties.getMinimumAmount(), properties.getMaximumAmount());
            }
            catch (TransactionException e) {
                return e.getErrorCode().getErrorString();
            }
        }
        return null;
    }

    /**
     * Hands the current context and properties fields to Tap to Mobile configuration. The outcome
     * reaches the caller's callback only through forwardConfigureResult, which receives the result
     * flag and message together with that callback.
     */
    @VisibleForTesting
    protected void configureTapToMobile(BiConsumer<Boolean, String> callback) {
        tapToMobile.configure(context, properties, (result, message) -> forwardConfigureResult(callback, result, message));
    }
}
