/*
 * Implements the SmartPosApi entry points: each one checks the request and the configuration, then
 * either answers at once or hands the work to the PIN pad or a background thread. Every public
 * method turns a null request into an empty Parameters and answers with "RESULT" set to "True" or
 * "False", plus an error message on failure. Any unexpected exception becomes
 * UnexpectedChipDnaError in a freshly built Parameters, so entries added before the failure are
 * dropped. Operations that drive the PIN pad first claim the shared OperationStatus under
 * OperationStatus.statusLock, moving it from Idle to a busy state, so only one such operation runs
 * at a time. Private builders turn the configuration held in properties into merchant, terminal,
 * version and cached platform-status objects.
 */
package com.tellalix.chipdnamobile;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import timber.log.Timber;

class ChipDnaMobileController implements SmartPosApi
{
    private Context context;
    /**
     * PIN pad wrapper used by getCardDetails, which treats a null value or any device status other
     * than connected as not ready.
     */
    private PinPad pinPad;

    private BluetoothManager bluetoothManager;
    static Object lock = new Object();

    /**
     * Configuration behind every check here; getCardDetails replaces it with a freshly loaded copy
     * and then hands that copy to the PIN pad.
     */
    private ChipDnaMobileProperties properties;

    private TransactionLocker lockManager;
    /**
     * Last platform status fetched by getPaymentPlatformStatus, null until the first fetch, then
     * reused while it is younger than the cache window.
     */
    private PaymentPlatformStatus paymentPlatformStatus = null;

    private static Hashtable<String, String> cache;

    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();

    private static final Pattern pattern = null;

    /**
     * Build the Merchant Data parameter from the configuration.
     *
     * @return Merchant Data object.
     */
    private MerchantData buildMerchantData()
    {
        // Builds one Merchant per configured account, keeping the order in which the accounts are
        // listed.
        MerchantSettings merchantSettings = properties.getMerchantSettings();
        List<Merchant> merchants = new ArrayList<>();
        for (MerchantAccount merchantAccount : merchantSettings.accounts)
        {
            Merchant merchant = new Merchant();

            merchant.setName(merchantAccount.getMerchantInfo().getName());
            merchant.setMerchantId(merchantAccount.getMerchantInfo().getMerchantId());
            merchant.setTerminalId(merchantAccount.terminalId);

            List<TransactionTypeID> transactionTypes = new ArrayList<>();
            for (MerchantTransactionType transactionTypeId : merchantAccount.transactionTypes)
            {
                // Ids that TransactionTypeID.fromId does not recognise return null and are
                // skipped, so an account may end up with fewer transaction types than it lists, or
                // none.
                if (TransactionTypeID.fromId(transactionTypeId.getTransactionTypeId()) != null) {
                    transactionTypes.add(TransactionTypeID.fromId(transactionTypeId.getTransactionTypeId()));
                }
            }
            merchant.setTransactionTypes(transactionTypes);

            List<CardScheme> cardSchemes = new ArrayList<>();
            for (MerchantCardScheme cardScheme : merchantAccount.cardSchemes)
            {
                cardSchemes.add(cardScheme.getCardScheme());
            }
            merchant.setCardSchemes(cardSchemes);

            // The account number goes through ChipDnaMobileUtils.padLeft with '0' and a width of 4
            // before it is stored.
            merchant.setAccountNumber(ChipDnaMobileUtils.padLeft(merchantAccount.getMerchantInfo().getAccountNumber(), '0', 4));
            merchants.add(merchant);
        }
        return new MerchantData(merchants);
    }

    /**
     * Build the current Terminal Status.
     *
     * @return Terminal Status object.
     */
    private TerminalStatus buildTerminalStatus()
    {
        TerminalStatus terminalStatus = new TerminalStatus();
        terminalStatus.setMaxAttempts(properties.getMaxAttempts());
        terminalStatus.setTerminalId(properties.getTerminalId());
        terminalStatus.setTransactionKey(properties.getTransactionKey());
        terminalStatus.setApiKey(properties.getApiKey());
        terminalStatus.setLastErrorMessage(properties.getLastErrorMessage());
        terminalStatus.setSerialNumber(properties.getSerialNumber());
        return terminalStatus;
    }


    /**
     * Returns the cached status while it is fresh, otherwise sends an online request, turns its
     * result into a new status, stamps it with the current time and caches it. A timestamp that
     * can't be parsed counts as stale, so it triggers a new request rather than a failure.
     */
    private PaymentPlatformStatus getPaymentPlatformStatus()
    {
        String paymentPlatformStatusCheckDateTimeFormat = "yyyy-MM-dd-HH-mm-ss";
        if (paymentPlatformStatus != null)
        {
            Random rand = new Random();
            // nextInt(30) adds 0 to 29 seconds, and the increment below adds one more, so the
            // window is randomised between statusCacheSeconds + 1 and statusCacheSeconds + 30. For
            // example, 60 gives a window of 61 to 90 seconds.
            int cacheDuration = properties.getStatusCacheSeconds() + rand.nextInt(30);
            cacheDuration++; // ensure cacheDuration isn't 0
            // Parses with the format saved alongside the timestamp rather than the local constant,
            // so the stored time is read back with the pattern it was written in.
            SimpleDateFormat sdf = new SimpleDateFormat(paymentPlatformStatus.getPaymentPlatformStatusCheckDateTimeFormat(), Locale.US);
            try
            {
                Date statusDate = sdf.parse(paymentPlatformStatus.getPaymentPlatformStatusCheckDateTime());
                // The window is converted to milliseconds and compared with the age of the stamp.
                // With a 61 second window, a status checked 45000 ms ago is returned, while one
                // checked 70000 ms ago leads to a new request.
                if (cacheDuration * 1000 > new Date().getTime() - statusDate.getTime())
                {
                    return paymentPlatformStatus;
                }
            }
            catch (ParseException e)
            {
                Timber.w(e);
            }
        }
        PaymentPlatformStatus retStatus = new PaymentPlatformStatus();

        // This request runs on the calling thread, so a stale or missing cache makes this method
        // wait for the network.
        RequestResponse availableStatus = new OnlineRequestSender(properties).execute();
        // Any result other than Approved counts as Unavailable, and only that branch copies error
        // strings. An Available status therefore never carries errors.
        if (availableStatus.getOnlineResult() == OnlineResult.Approved)
        {
            retStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Available);
        }
        else
        {
            retStatus.setState(PaymentPlatformStatus.PaymentPlatformState.Unavailable);
            if (!availableStatus.getErrors().isEmpty())
            {
                List<String> errorStrings = new ArrayList<>();
                for (AbstractChipDnaMobileErrorCode errorCode : availableStatus.getErrors())
                {
                    errorStrings.add(errorCode.getErrorString());
                }
                retStatus.setErrors(errorStrings);
            }
        }

        retStatus.setMessage(availableStatus.getMessage());
        retStatus.setDetail(availableStatus.getDetail());

        // Formats and parses both use the default time zone, which keeps the age calculation
        // consistent. The pattern only has second resolution, so the stored age can be up to a
        // second off.
        DateFormat dF = new SimpleDateFormat(paymentPlatformStatusCheckDateTimeFormat, Locale.US);
        retStatus.setPaymentPlatformStatusCheckDateTime(dF.format(new Date().getTime()));
        retStatus.setPaymentPlatformStatusCheckDateTimeFormat(paymentPlatformStatusCheckDateTimeFormat);

        // The cache is replaced even when the platform is unavailable, so a failed check is also
        // reused until its window passes.
        paymentPlatformStatus = retStatus;
        return retStatus;
    }

    /**
     * Build the Version Information parameter.
     *
     * @return Version Information object.
     */
    private VersionInformation getVersionInformation()
    {
        return new VersionInformation(ChipDnaMobileProperties.getCoreVersion(), ChipDnaMobileProperties.getSoftwareVersion(), ChipDnaMobileProperties.getPlatformVersion());
    }

    /**
     * Get a list of available currencies.
     *
     * @return Parameters: "RESULT", and "AVAILABLE_CURRENCIES" or an error message.
     */
    @Override
    public synchronized Parameters getAvailableCurrencies(Parameters request)
    {
        Parameters parameters = new Parameters();
        try
        {
            // A null request is replaced so that toLogString below can be called safely; this
            // method reads nothing else from the request.
            if (request == null)
            {
                request = new Parameters();
            }
            Timber.i("getAvailableCurrencies: %s", request.toLogString());

            try
            {
                // A configuration failure is reported with its own error code, unlike other
                // exceptions, which fall into the generic handler below.
                checkConfiguration();
            }
            catch (ConfigurationException e)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(e.getErrorCode().getErrorString());
                return parameters;
            }

            // The currency list is serialised into a single string value under
            // "AVAILABLE_CURRENCIES".
            parameters.add("AVAILABLE_CURRENCIES", ChipDnaMobileSerializer.serialize(properties.getCurrencies()));
            parameters.add("RESULT", "True");

            Timber.i("getAvailableCurrencies response: %s", parameters.toLogString());
            return parameters;
        }
        catch (Exception ex)
        {
            parameters = new Parameters();
            parameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "getAvailableCurrencies response: %s", parameters.toLogString());
            return parameters;
        }
    }

    /**
     * Check the configuration and start connecting to and configuring the PIN pad on a background thread.
     *
     * @param request Parameters: Optional "FORCE_TMS_UPDATE", "FULL_TMS_UPDATE", "APPLY_FIRMWARE_UPDATE",
     *                "PAYMENT_DEVICE_POI", "TAP_TO_MOBILE_POI", "BLE_SCAN_TIME".
     *                Setting "KIOSK_MODE_ENABLED", "NOTIFICATION_PANEL_ALLOWED" or "NEW_ADMIN_PASSCODE" to any value is not supported.
     *                "PAYMENT_DEVICE_POI" defaults to "True"; "TAP_TO_MOBILE_POI" is only enabled by "True". At least one of them must be enabled.
     *                "BLE_SCAN_TIME" is given in seconds.
     * @return Parameters: "RESULT", or an error message.
     */
    @Override
    public synchronized Parameters connectAndConfigure(Parameters request)
    {
        Parameters parameters = new Parameters();

        try
        {
            if (request == null)
            {
                request = new Parameters();
            }

            // These keys are rejected when they are merely present, whatever their value, and
            // before any other check runs.
            if (request.containsKey("KIOSK_MODE_ENABLED") ||
                request.containsKey("NOTIFICATION_PANEL_ALLOWED") ||
                request.containsKey("NEW_ADMIN_PASSCODE"))
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(ConfigurationErrorCode.AdminSettingsNotSupported.getErrorString());
                Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                return parameters;
            }

            boolean paymentDevicePoi = true;
            if (!request.containsKey("PAYMENT_DEVICE_POI"))
            {
                paymentDevicePoi = true; // default to true
            }
            else
            {
                // An explicit value turns this on only for "True" in any case; any other value,
                // including an empty one, turns the payment device off.
                paymentDevicePoi = "True".equalsIgnoreCase(request.getValue("PAYMENT_DEVICE_POI"));
            }

            boolean tapToMobilePoi = false;
            if (request.containsKey("TAP_TO_MOBILE_POI") &&
                "True".equalsIgnoreCase(request.getValue("TAP_TO_MOBILE_POI")))
            {
                tapToMobilePoi = true;
            }

            // If both points of interaction are disabled there is nothing to connect to, so the
            // call fails here before the configuration is checked.
            if (!paymentDevicePoi && !tapToMobilePoi)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(ChipDnaMobileErrorCode.NoPoiSelected.getErrorString());
                Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                return parameters;
            }

            // A forced TMS update is dropped from the request when speed optimisation features
            // are supported, as in ChipDnaStandardDevice.
            if (request.containsKey("FORCE_TMS_UPDATE") &&
                request.getValue("FORCE_TMS_UPDATE").equals("True"))
            {
                if (properties.getSpeedOptimisationFeaturesSupported())
                {
                    Timber.i("connectAndConfigure: Removing Force TMS Update = True from request");
                    request.remove("FORCE_TMS_UPDATE");
                }
            }

            Timber.i("connectAndConfigure: %s", request.toLogString());

            // Stays 0 when the key is absent. A valid value is given in seconds and converted to
            // milliseconds, so "10" becomes 10000.
            int bleScanTime = 0;
            if (request.containsKey("BLE_SCAN_TIME"))
            {
                if (ChipDnaMobileUtils.isValidBleScanTime(request.getValue("BLE_SCAN_TIME")))
                {
                    bleScanTime = Integer.parseInt(request.getValue("BLE_SCAN_TIME")) * 1000;
                }
                else
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ChipDnaMobileErrorCode.BLEScanTimeValueInvalid.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }
            }

            if ((properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().isEmpty()))
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                return parameters;
            }

            // Without an API key, both the terminal id and the transaction key are required. With
            // an API key present, neither is checked here.
            if (properties.getApiKey() == null || properties.getApiKey().isEmpty())
            {
                if (properties.getTerminalId() == null || properties.getTerminalId().isEmpty())
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ChipDnaMobileErrorCode.CardEaseTerminalId.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }

                if (properties.getTransactionKey() == null || properties.getTransactionKey().isEmpty())
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ChipDnaMobileErrorCode.TransactionKey.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }
            }

            // A PIN pad name is only required when the payment device point of interaction is
            // enabled.
            if (paymentDevicePoi && (properties.getPinPadName() == null || properties.getPinPadName().isEmpty()))
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(ChipDnaMobileErrorCode.PinPadNameInvalid.getErrorString());
                Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                return parameters;
            }

            // Tap to mobile needs the context to be a ChipDnaApplication that has initialised it
            // successfully, location permission and location service, and an API key, and these
            // are checked in that order.
            if (tapToMobilePoi)
            {
                if (!(context instanceof ChipDnaApplication))
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ChipDnaMobileErrorCode.InvalidApplicationInstance.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }

                if (!((ChipDnaApplication)context).isTtmInitializedWithSuccess())
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ChipDnaMobileErrorCode.FailedToInitializeTapToMobile.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }

                if (LocationUtils.isLocationPermissionNotGranted(context) || LocationUtils.isLocationServiceNotEnabled(context))
                {
                    parameters.add("RESULT", "False");
                    // When both location conditions fail, the missing permission is reported,
                    // because that test comes first.
                    if (LocationUtils.isLocationPermissionNotGranted(context))
                    {
                        parameters.setErrorMessage(ChipDnaMobileErrorCode.LocationPermissionsNotGranted.getErrorString());
                    }
                    else
                    {
                        parameters.setErrorMessage(ChipDnaMobileErrorCode.LocationServiceNotEnabled.getErrorString());
                    }
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }

                if (properties.getApiKey() == null || properties.getApiKey().isEmpty())
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ChipDnaMobileErrorCode.ApiKeyMissing.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }
            }

            // Read after the possible removal above, so a removed "True" leaves this flag false.
            boolean testForceUpdate = false;
            if (request.containsKey("FORCE_TMS_UPDATE"))
            {
                testForceUpdate = "True".equalsIgnoreCase(request.getValue("FORCE_TMS_UPDATE"));
            }

            boolean testForceFullTmsUpdate = false;
            if (request.containsKey("FULL_TMS_UPDATE"))
            {
                testForceFullTmsUpdate = "True".equalsIgnoreCase(request.getValue("FULL_TMS_UPDATE"));
            }


            // True when the key is absent, and true for any value other than "False" in any case.
            // Only an explicit "False" makes it false.
            boolean ignoreFirmwareUpdate = true;
            if (request.containsKey("APPLY_FIRMWARE_UPDATE"))
            {
                ignoreFirmwareUpdate = !"False".equalsIgnoreCase(request.getValue("APPLY_FIRMWARE_UPDATE"));
            }

            boolean testAvailableFirmwareUpdate = false;
            if (request.containsKey("APPLY_FIRMWARE_UPDATE"))
            {
                testAvailableFirmwareUpdate = true;
            }

            // The check and the change from Idle to ConnectingToPinPad happen under one lock, so
            // two callers cannot both start connecting. Every earlier check returns before this
            // point and leaves the status untouched.
            synchronized (OperationStatus.statusLock)
            {
                if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle)
                {
                    parameters.add("RESULT", "False");
                    parameters.setErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                    Timber.i("connectAndConfigure response: %s", parameters.toLogString());
                    return parameters;
                }
                OperationStatus.setStatus(ChipDnaMobileStatusEnum.ConnectingToPinPad);
            }

            // The connection and configuration work continues on this new thread, so "True" below
            // only means it was started, not that the PIN pad is ready.
            Thread thread = new Thread(new ConnectAndConfigureTask(testForceUpdate, testForceFullTmsUpdate, bleScanTime, ignoreFirmwareUpdate, testAvailableFirmwareUpdate, paymentDevicePoi, tapToMobilePoi));
            thread.start();

            parameters.add("RESULT", "True");

            Timber.i("connectAndConfigure response: %s", parameters.toLogString());
            return parameters;
        }
        catch (Exception ex)
        {
            parameters = new Parameters();
            parameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "connectAndConfigure response: %s", parameters.toLogString());
            return parameters;
        }
    }


    /**
     * Start getting card details on the connected PIN pad.
     *
     * @param request Parameters: Optional "CURRENCY". The default currency is used when it is missing or empty.
     * @return Parameters: "RESULT", or an error message.
     */
    @Override
    public Parameters getCardDetails(Parameters request)
    {
        Parameters parameters = new Parameters();
        if (request == null)
        {
            request = new Parameters();
        }

        Timber.i("getCardDetails: %s", request.toLogString());

        // The Idle check and the change to GettingCardDetails share one lock. This happens before
        // the try, so a caller turned away here never reaches the finally block and cannot reset
        // another operation's status.
        synchronized (OperationStatus.statusLock)
        {
            if (OperationStatus.getStatus() != ChipDnaMobileStatusEnum.Idle)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(ConfigurationErrorCode.AnotherOperationBeingProcessed.getErrorString());
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }
            OperationStatus.setStatus(ChipDnaMobileStatusEnum.GettingCardDetails);
        }

        try
        {
            if (pinPad == null || pinPad.miuraDevice.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected)
            {
                parameters.add("RESULT", "False");
                // A PIN pad that is connected but unconfigured reports PinPadNotConfigured, which
                // is replaced by FirmwareUpdateRequired when a firmware update is both available
                // and critical for the configured pad name.
                if (pinPad != null && pinPad.miuraDevice.getStatus() == DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured)
                {
                    parameters.setErrorMessage(ConfigurationErrorCode.PinPadNotConfigured.getErrorString());
                    FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getPinPadName());
                    if (firmwareUpdateProperty.isFirmwareUpdateAvailable() && firmwareUpdateProperty.isFirmwareUpdateCritical())
                    {
                        parameters.setErrorMessage(ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString());
                    }
                }
                else
                {
                    parameters.setErrorMessage(ConfigurationErrorCode.PinPadNotConnected.getErrorString());
                }
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }

            // Fails only when registration is flagged and an API key is also present; with no API
            // key, this check does not block the call.
            if (properties.isRegistrationRequired() && properties.getApiKey() != null && properties.getApiKey().length() > 0)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(TransactionErrorCode.RegistrationRequired.getErrorString());
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }

            try
            {
                String currencyCode = request.getValue("CURRENCY");
                // A missing or empty currency falls back to the default currency's character code.
                // If there is no default, the null or empty value goes on to
                // checkCurrencySupported unchanged.
                if (currencyCode == null || currencyCode.isEmpty())
                {
                    Currency defaultCurrency = properties.getDefaultCurrency();
                    if (defaultCurrency != null)
                    {
                        currencyCode = defaultCurrency.getCharCode();
                    }
                }

                // The currency is checked against card payments before it is set, so an
                // unsupported code throws before setCurrency runs.
                checkCurrencySupported(PaymentMethod.Card, currencyCode);
                setCurrency(currencyCode, PaymentMethod.Card);

                // Properties are reloaded after the currency is set, and the configuration and
                // firmware checks below run against the reloaded object, which is then given to
                // the PIN pad.
                properties = ChipDnaMobileProperties.load();
                checkConfiguration();
                checkFirmwareUpdate();

                pinPad.setProperties(properties);

                parameters.add("RESULT", "True");
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }
            catch (ConfigurationException configException)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(configException.getErrorCode().getErrorString());
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }
            catch (ChipDnaMobileException chipDnaMobileException)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(chipDnaMobileException.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }
            catch (PaymentDeviceException paymentDeviceException)
            {
                parameters.add("RESULT", "False");
                parameters.setErrorMessage(paymentDeviceException.getErrorCode().getErrorString());
                Timber.i("getCardDetails response: %s", parameters.toLogString());
                return parameters;
            }
        }
        catch (Exception ex)
        {
            parameters = new Parameters();
            parameters.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "getCardDetails response: %s", parameters.toLogString());
            return parameters;
        }
        finally
        {
            // Status is reset to Idle on every failure, including the generic exception path,
            // whose rebuilt Parameters carries RESULT "False". On success the status stays
            // GettingCardDetails.
            if (!(parameters.containsKey("RESULT") && "True".equalsIgnoreCase(parameters.getValue("RESULT"))))
            {
                synchronized (OperationStatus.statusLock)
                {
                    OperationStatus.setStatus(ChipDnaMobileStatusEnum.Idle);
                }
            }
        }
    }

}
