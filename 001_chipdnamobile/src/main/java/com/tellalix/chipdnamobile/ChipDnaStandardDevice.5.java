/*
 * Implements the IChipDnaMobile entry points for a standard payment device: merchant data,
 * available currencies, connect-and-configure, and card reading. Each public method takes a
 * Parameters request, converts a null request to an empty one, and returns a Parameters reply
 * whose RESULT is "True" or "False", with error strings on failure. Any unexpected exception
 * becomes UnexpectedChipDnaError. connectAndConfigure and getCardDetails share the global
 * ChipDnaMobileStatus state under its lock: each proceeds only from Idle and claims a busy state
 * first, so only one such operation runs at a time. The properties and pinpad fields are shared by
 * every method, and getCardDetails replaces properties during its run.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Used both to write the check time and to record which pattern was used, so the later parse
     * in getPaymentPlatformStatus reads the string back with the same pattern, at one-second
     * resolution.
     */
    private static final String PAYMENT_PLATFORM_STATUS_CHECK_TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    /**
     * Configuration read by every method; getCardDetails replaces it with a freshly fetched
     * instance after setting the currency.
     */
    private ChipDnaMobileProperties properties;

    /**
     * Card reader used by getCardDetails; a null value is reported as PinPadNotConnected rather
     * than dereferenced.
     */
    private PinPad pinpad;
    /**
     * Must be a ChipDnaApplication for the tap-to-mobile path, and is passed to LocationUtils for
     * its permission and service checks.
     */
    private Context appContext;
    /**
     * Cache of the most recent platform check; null until the first check, after which each fresh
     * check overwrites it.
     */
    private PaymentPlatformStatus lastPaymentPlatformStatus = null;

    //region Build and send xml

    @Override
    public Parameters getMerchantData(Parameters request) {
        // Holds the failure reply; the catch blocks build a new instance instead so no partly
        // filled entries carry over.
        Parameters errorMessage = new Parameters();

        try {
            if (request == null) {
                request = new Parameters();
            }

            Timber.i("getMerchantData: %s", request.getLoggableString());

            // Refuses with RegistrationRequired only when registration is flagged and a non-empty
            // API key is set; if the key is null or empty the request proceeds to the TMS checks.
            String newApikey = properties.getApiKey();
            if(properties.getRegisterRequired() && (null != newApikey && newApikey.length()>0))
            {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("getMerchantData response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // A ConfigurationException from here skips serialization and is answered with that
            // exception's own error code in the first catch.
            performTmsChecks();

            Parameters merchantDataRequest = new Parameters();
            // The merchant list is serialized into one string value under MERCHANT_DATA.
            merchantDataRequest.add("MERCHANT_DATA", ChipDnaMobileSerializer.serializeMerchantData(getMerchantDataObject()));
            merchantDataRequest.add("RESULT", "True");

            Timber.i("getMerchantData response: %s", merchantDataRequest.getLoggableString());
            return merchantDataRequest;
        } catch (ConfigurationException e) {
            errorMessage = new Parameters();
            errorMessage.addError(e.getConfigurationErrorCode().getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.i("getMerchantData response: %s", errorMessage.getLoggableString());
            return errorMessage;
        } catch (Exception e) {
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "getMerchantData response: %s", errorMessage.getLoggableString());
            return errorMessage;
        }
    }

    /**
     * Builds one Merchant per configured merchant account, copying identifier, name and currencies
     * and converting transaction types and card schemes to their ID lists; an empty account list
     * gives a MerchantData with no merchants.
     */
    private MerchantData getMerchantDataObject() {
        MerchantAccounts merchantAccounts = properties.getMerchantAccounts();

        ArrayList<Merchant> merchantArrayList = new ArrayList<Merchant>();
        Merchant merchant = null;
        // The merchant variable is reassigned on each pass, so each list entry is a separate
        // object.
        for (MerchantAccount merchantAccount : merchantAccounts.merchantAccounts) {
            merchant = new Merchant();

            merchant.setNumber(merchantAccount.getMerchantDetails().getMerchantIdentifier());
            merchant.setName(merchantAccount.getMerchantDetails().getMerchantName());
            merchant.setCurrencies(merchantAccount.merchantCurrencies);

            ArrayList<TransactionTypeID> transactionTypeIDS = new ArrayList<TransactionTypeID>();

            for (MerchantTransactionType merchantTransactionType : merchantAccount.merchantTransactionTypes) {
                // Integer transaction type IDs with no TransactionTypeID mapping are dropped
                // silently, so a merchant can end up with fewer types than are configured, or
                // none.
                if (TransactionTypeID.getTransactionTypeIDForInt(merchantTransactionType.getTransactionTypeId()) != null) {
                    transactionTypeIDS.add(TransactionTypeID.getTransactionTypeIDForInt(merchantTransactionType.getTransactionTypeId()));
                }
            }
            merchant.setTransactionTypes(transactionTypeIDS);

            ArrayList<CardSchemeID> cardSchemeIds = new ArrayList<CardSchemeID>();

            for (MerchantCardScheme merchantCardScheme : merchantAccount.merchantCardSchemes) {
                cardSchemeIds.add(merchantCardScheme.getCardSchemeId());
            }
            merchant.setMerchantCardSchemes(cardSchemeIds);
            // The category code is left-padded with '0' to four characters, for example 742
            // becomes 0742.
            merchant.setCategoryCode(ChipDnaMobileUtils.padLeft(merchantAccount.getMerchantDetails().getMerchantCategoryCode(), '0', 4));
            merchantArrayList.add(merchant);
        }
        return new MerchantData(merchantArrayList);
    }

    /**
     * Copies the terminal's enabled flag, CardEase terminal ID, transaction key, API key and
     * WebMIS credentials from properties into a TerminalStatus.
     */
    private TerminalStatus getTerminalStatusXml() {
        TerminalStatus terminalStatus = new TerminalStatus();
        terminalStatus.setEnabled(properties.isTerminalEnabled());
        terminalStatus.setTerminalId(properties.getCardEaseTerminalId());
        terminalStatus.setTransactionKey(properties.getCardEaseTransactionKey());
        terminalStatus.setApiKey(properties.getApiKey());
        terminalStatus.setWebMisUserName(properties.getWebMISUsername());
        terminalStatus.setWebMisPassword(properties.getWebMISPassword());

        return terminalStatus;
    }

    /**
     * Returns the cached status while it is still fresh; otherwise runs a live CardEase test and
     * caches the result. For example, with an interval of 300 the cache is reused for 301 to 330
     * seconds after the last check.
     */
    private PaymentPlatformStatus getPaymentPlatformStatus() {
        // Reuse the last status until the polling interval (plus a random delay) has passed
        if (lastPaymentPlatformStatus != null) {
            Random timerRandom = new Random();
            int timeInterval = properties.getPaymentPlatformStatusInterval();
            // nextInt(30) gives 0 to 29, so 1 to 30 seconds are added, and each call draws a new
            // value.
            timeInterval = timeInterval + timerRandom.nextInt(30) + 1;
            // Parses with the pattern stored on the cached status itself, not with the class
            // constant.
            DateFormat inputDateFormat = new SimpleDateFormat(lastPaymentPlatformStatus.getPaymentPlatformStatusCheckDateTimeFormat(), Locale.US);
            try {
                Date lastPlatformStatusCheckTime = inputDateFormat.parse(lastPaymentPlatformStatus.getPaymentPlatformStatusCheckDateTime());
                Date nowDate = new Date();
                long diffMilliSec = nowDate.getTime() - lastPlatformStatusCheckTime.getTime();

                // The interval is in seconds and the difference in milliseconds, hence the 1000
                // factor; a difference equal to or beyond the threshold falls through to a new
                // check.
                if (((timeInterval * 1000) > diffMilliSec)) {
                    return lastPaymentPlatformStatus;
                }
            } catch (ParseException e) {
                // An unparseable check time is logged and treated as stale, so a fresh test runs.
                Timber.w(e);
            }
        }

        PaymentPlatformStatus paymentPlatformStatus = new PaymentPlatformStatus();

        // Performs the live test against the platform with the current properties; only an
        // Approved online result counts as Available.
        CardEaseXML cardEaseXML = new CardEaseXML(properties);
        RequestResponse response = cardEaseXML.performTest();

        OnlineResult result = response.getOnlineResultCode();
        if (result == OnlineResult.Approved) {
            paymentPlatformStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Available);
        } else {
            paymentPlatformStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Unavailable);

            // Errors are attached only when the response carries some; an Unavailable status with
            // no error codes has no error list set.
            if (!response.getErrorCodes().isEmpty()) {
                List<String> errors = new ArrayList<String>();
                for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
                    errors.add(errorCode.getErrorString());
                }
                paymentPlatformStatus.setErrors(errors);
            }
        }

        // The local date and time and their format come from the test response, while the check
        // time below is taken from this device's clock.
        paymentPlatformStatus.setLocalDateTime(response.getDateTime());
        paymentPlatformStatus.setLocalDateTimeFormat(response.getLocalDateTimeFormat());

        DateFormat dateFormat = new SimpleDateFormat(PAYMENT_PLATFORM_STATUS_CHECK_TIME_FORMAT, Locale.US);
        paymentPlatformStatus.setPaymentPlatformStatusCheckDateTime(dateFormat.format(new Date().getTime()));
        paymentPlatformStatus.setPaymentPlatformStatusCheckDateTimeFormat(PAYMENT_PLATFORM_STATUS_CHECK_TIME_FORMAT);

        // The cache is overwritten on every fresh check, whether Available or Unavailable, so a
        // failed check is also reused until it goes stale.
        lastPaymentPlatformStatus = paymentPlatformStatus;

        return paymentPlatformStatus;
    }

    /**
     * Combines the static software version, version name and software name into one
     * VersionInformation.
     */
    private VersionInformation getVersionInformation() {
        return new VersionInformation(ChipDnaMobileProperties.getSoftwareVersion(), ChipDnaMobileProperties.getSoftwareVersionName(), ChipDnaMobileProperties.getSoftwareName());
    }

    //endregion

    //region Interface implementation

    @Override
    public synchronized Parameters getAvailableCurrencies(Parameters request) {
        // Filled only by the TMS failure branch; the outer catch replaces it.
        Parameters errorMessage = new Parameters();

        try {
            if (request == null) {
                request = new Parameters();
            }

            Timber.i("getAvailableCurrencies: %s", request.getLoggableString());

            // A TMS configuration failure returns straight away with its own error code; this
            // early return is not written to the response log.
            try {
                performTmsChecks();
            } catch (ConfigurationException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getConfigurationErrorCode().getErrorString());
                return errorMessage;
            }

            Parameters availableCurrenciesRequest = new Parameters();
            // Serializes the currencies from properties into one string under
            // AVAILABLE_CURRENCIES.
            availableCurrenciesRequest.add("AVAILABLE_CURRENCIES", ChipDnaMobileSerializer.serializeAvailableCurrencies(properties.getAvailableCurrencies()));
            availableCurrenciesRequest.add("RESULT", "True");

            Timber.i("getAvailableCurrencies response: %s", availableCurrenciesRequest.getLoggableString());
            return availableCurrenciesRequest;
        } catch (Exception e) {
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "getAvailableCurrencies response: %s", errorMessage.getLoggableString());
            return errorMessage;
        }
    }

    @Override
    public synchronized Parameters connectAndConfigure(Parameters request) {
        // Every validation failure below adds RESULT False plus one error code and returns before
        // the global state is touched, so a rejected request never leaves the SDK busy.
        Parameters errorMessage = new Parameters();

        try {
            if (request == null) {
                request = new Parameters();
            }

            // The payment device point of interaction defaults to enabled when the key is absent,
            // while tap-to-mobile defaults to disabled. A request with PAYMENT_DEVICE_POI=False
            // and no TAP_TO_MOBILE_POI therefore fails with NoPoiSelected.
            boolean isPaymentDevice;
            if (!request.containsKey("PAYMENT_DEVICE_POI")) {
                isPaymentDevice = true;
            } else {
                isPaymentDevice = "True".equalsIgnoreCase(request.getValue("PAYMENT_DEVICE_POI"));
            }

            boolean isTapToMobile = request.containsKey("TAP_TO_MOBILE_POI") && "True".equalsIgnoreCase(request.getValue("TAP_TO_MOBILE_POI"));

            if (!(isPaymentDevice || isTapToMobile)) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(ChipDnaMobileErrorCode.NoPoiSelected.getErrorString());

                Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // With speed optimisation supported, a forced TMS update is dropped from the request
            // here, so forceTmsUpdate below reads false. This match is case-sensitive on "True",
            // while the later read ignores case.
            if (request.containsKey("FORCE_TMS_UPDATE") && request.getValue("FORCE_TMS_UPDATE").equals("True")
                    && properties.getSpeedOptimisationFeaturesSupported()) {
                Timber.i("connectAndConfigure: Removing Force TMS Update = True from request");
                request.remove("FORCE_TMS_UPDATE");
            }

            Timber.i("connectAndConfigure: %s", request.getLoggableString());

            // Set default BLE scan time to zero.
            int bleScanTime = 0;

            // If the BLE_SCAN_TIME parameter is present, validate its value.
            if (request.containsKey("BLE_SCAN_TIME")) {

                // Validated as a string first, so the parse that follows only sees values accepted
                // by isValidBLEScanTime; the value is in seconds and becomes milliseconds, for
                // example 5 becomes 5000.
                String bleScanTimeStr = request.getValue("BLE_SCAN_TIME");
                if (!ChipDnaMobileUtils.isValidBLEScanTime(bleScanTimeStr)) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                // Valid BLE scan time. Convert it to milliseconds.
                bleScanTime = Integer.parseInt(request.getValue("BLE_SCAN_TIME")) * 1000;
            }

            // If the Application identifier is missing, fail.
            if ((properties.getApplicationIdentifier() == null) || (properties.getApplicationIdentifier().isEmpty())) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());

                Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // Without an API key, both the CardEase terminal ID and the transaction key are
            // required; when an API key is set neither is checked.
            if ((properties.getApiKey() == null) || (properties.getApiKey().isEmpty())) {
                if ((properties.getCardEaseTerminalId() == null) || (properties.getCardEaseTerminalId().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.CardEaseTerminalId.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                if ((properties.getCardEaseTransactionKey() == null) || (properties.getCardEaseTransactionKey().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.TransactionKey.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }
            }

            // A payment device connection needs a PIN pad name.
            if (isPaymentDevice) {
                if ((properties.getPinPadName() == null) || (properties.getPinPadName().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.PinPadNameInvalid.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }
            }

            // Tap-to-mobile checks run in this order: application type, initialisation result,
            // location permission or service, API key, then certificate fingerprint. The first
            // failure is the only error returned.
            if (isTapToMobile) {
                if (!(appContext instanceof ChipDnaApplication)) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.InvalidApplicationInstance.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                // The cast is safe because the instanceof check above has already returned for any
                // other context type.
                boolean tapToMobileInitialised = ((ChipDnaApplication) appContext).isTtmInitializedWithSuccess();

                if (!tapToMobileInitialised) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.FailedToInitializeTapToMobile.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                // When both location conditions fail, only the permission error is reported, since
                // it is tested first.
                if (LocationUtils.isLocationPermissionNotGranted(appContext)
                        || LocationUtils.isLocationServiceNotEnabled(appContext)) {
                    errorMessage.add("RESULT", "False");
                    if (LocationUtils.isLocationPermissionNotGranted(appContext)) {
                        errorMessage.addError(ChipDnaMobileErrorCode.LocationPermissionsNotGranted.getErrorString());
                    } else {
                        errorMessage.addError(ChipDnaMobileErrorCode.LocationServiceNotEnabled.getErrorString());
                    }

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                if ((properties.getApiKey() == null) || (properties.getApiKey().isEmpty())) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.ApiKeyMissing.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                if (properties.getCertificateFingerprint() == null || properties.getCertificateFingerprint().isEmpty()) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ChipDnaMobileErrorCode.CertificateFingerprintMissing.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }
            }

            // FORCE_TMS_UPDATE and FULL_TMS_UPDATE need an explicit "True", in any case, to be
            // enabled.
            final boolean forceTmsUpdate = request.containsKey("FORCE_TMS_UPDATE") && "True".equalsIgnoreCase(request.getValue("FORCE_TMS_UPDATE"));
            final boolean fullTmsUpdate = request.containsKey("FULL_TMS_UPDATE") && "True".equalsIgnoreCase(request.getValue("FULL_TMS_UPDATE"));
            // Firmware updates default to being applied; only an explicit "False", in any case,
            // disables them.
            final boolean applyFirmwareUpdate = !request.containsKey("APPLY_FIRMWARE_UPDATE") || !"False".equalsIgnoreCase(request.getValue("APPLY_FIRMWARE_UPDATE"));

            // Recorded separately so the worker can tell an explicit "True" from an absent key,
            // which both give applyFirmwareUpdate true.
            final boolean isFirmwareApplyUpdatePresent = request.containsKey("APPLY_FIRMWARE_UPDATE");

            // The check for Idle and the change to ConnectingToPinPad happen under one lock, so
            // two concurrent callers cannot both start a connection.
            synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                    errorMessage.add("RESULT", "False");
                    errorMessage.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                    Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
                    return errorMessage;
                }

                ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.ConnectingToPinPad);
            }

            // Start a new thread for connecting and configuring.
            final boolean finalIsPaymentDevice = isPaymentDevice;
            final boolean finalIsTapToMobile = isTapToMobile;
            final int finalBleScanTime = bleScanTime;
            // The connection runs on its own thread with the validated flags copied into final
            // locals; this method does not wait for it.
            Thread connectAndConfigure = new Thread(
                    new ConnectAndConfigurable(forceTmsUpdate, fullTmsUpdate, finalBleScanTime, applyFirmwareUpdate,
                            isFirmwareApplyUpdatePresent, finalIsPaymentDevice, finalIsTapToMobile));
            connectAndConfigure.start();

            // "True" means only that the background connect was started, not that it succeeded.
            errorMessage.add("RESULT", "True");
            Timber.i("connectAndConfigure response: %s", errorMessage.getLoggableString());
            return errorMessage;
        } catch (Exception e) {
            // Any unexpected exception, including one after the state was set to
            // ConnectingToPinPad, is answered with UnexpectedChipDnaError.
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "connectAndConfigure response: %s", errorMessage.getLoggableString());
            return errorMessage;
        }
    }

    @Override
    public Parameters getCardDetails(Parameters request) {
        // The finally block reads this variable to decide whether to release the busy state, so
        // every exit path must leave its RESULT set.
        Parameters errorMessage = new Parameters();

        if (request == null) {
            request = new Parameters();
        }

        Timber.i("getCardDetails: %s", request.getLoggableString());

        // Claims the GettingCardDetails state before the try; the busy rejection returns outside
        // the try, so its finally does not reset the state owned by the other operation.
        synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
            if (ChipDnaMobileStatus.getState() != ChipDnaMobileStatusEnum.Idle) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.GettingCardDetails);
        }

        try {
            // Anything other than a fully connected pinpad is refused; a connected but
            // unconfigured pinpad gets a more specific error than a missing or disconnected one.
            if (pinpad == null || pinpad.deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected) {

                errorMessage.add("RESULT", "False");
                if (pinpad != null && pinpad.deviceStatus.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {
                    errorMessage.addError(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                    FirmwareUpdateProperty firmwareUpdate =
                            new FirmwareUpdateProperty(properties.getPinPadName());
                    // FirmwareUpdateRequired is added alongside PinPadNotConfigured only when an
                    // update is both available and critical for the named pinpad.
                    if (firmwareUpdate.isFirmwareUpdateAvailable() &&
                            firmwareUpdate.isFirmwareUpdateCritical()) {
                        errorMessage.addError(ConfigurationErrorCode.FirmwareUpdateRequired.
                                getErrorString());
                    }
                } else {
                    errorMessage.addError(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // Same registration rule as getMerchantData: refused only when registration is flagged
            // and a non-empty API key is set.
            String newApikey = properties.getApiKey();
            if(properties.getRegisterRequired() && (null != newApikey && newApikey.length()>0))
            {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            try {
                // A missing or empty CURRENCY falls back to the configured default currency; with
                // no default it stays null or empty and is passed as is to performCurrencyChecks.
                String cardCurrency = request.getValue("CURRENCY");
                if (cardCurrency == null || cardCurrency.isEmpty()) {
                    Currency defaultCurrency = properties.getCurrency();
                    if (defaultCurrency != null) {
                        cardCurrency = defaultCurrency.getCharCode();
                    }
                }

                // The currency is checked before it is set, so a rejected currency leaves the
                // current setting unchanged.
                performCurrencyChecks(PaymentMethod.Card, cardCurrency);
                setCurrency(cardCurrency, PaymentMethod.Card);

                // Replaces the shared properties after setCurrency, so the TMS and firmware checks
                // and the pinpad call all use the fetched instance.
                properties = ChipDnaMobileProperties.fetch();
                performTmsChecks();
                performFirmwareChecks();

                // Reached only after every check has passed; each of the three typed exceptions
                // above maps to its own error code.
                pinpad.getCardDetails(properties);
            } catch (ConfigurationException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getConfigurationErrorCode().getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            } catch (ChipDnaMobileException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getChipDnaMobileErrorCode().getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            } catch (PaymentDeviceException e) {
                errorMessage.add("RESULT", "False");
                errorMessage.addError(e.getPaymentDeviceErrorCode().getErrorString());

                Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());
                return errorMessage;
            }

            // On success the busy state stays GettingCardDetails, since the finally block releases
            // it only for failure replies.
            errorMessage.add("RESULT", "True");
            Timber.i("getCardDetails response: %s", errorMessage.getLoggableString());

            return errorMessage;
        } catch (Exception e) {
            // The reassigned reply has RESULT False, so the finally block sees a failure and
            // returns the state to Idle.
            errorMessage = new Parameters();
            errorMessage.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            errorMessage.add("RESULT", "False");

            Timber.w(e, "getCardDetails response: %s", errorMessage.getLoggableString());
            return errorMessage;
        } finally {
            // On any failure the operation is over, so release the busy state.
            if ((!errorMessage.containsKey("RESULT") || !"True".equalsIgnoreCase(errorMessage.getValue("RESULT")))) {
                // Covers every failure return inside the try as well as the catch-all, so a failed
                // read never leaves the SDK stuck in GettingCardDetails.
                synchronized (ChipDnaMobileStatus.chipDnaMobileStatusAccessLock) {
                    ChipDnaMobileStatus.setState(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
    }

    //endregion
}
