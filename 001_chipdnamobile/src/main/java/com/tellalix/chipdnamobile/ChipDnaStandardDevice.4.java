/*
 * Answers two query calls by building a Parameters map of string keys: it looks up one stored
 * transaction by its user reference, and it reports the SDK's current status.
 * getTransactionInformation reads a single register entry through the database helper and turns
 * its internal enums into fixed public strings. getStatus collects values from the shared
 * properties, the pin pad, the offline manager and the TMS data, and the filtering helpers below
 * decide which keys it includes. Both methods log the request and the response. Any unexpected
 * exception becomes a fresh response that holds only RESULT False and the unexpected-error code,
 * so no exception reaches the caller.
 */
package com.tellalix.chipdnamobile;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * properties and offlineManager are read without null checks inside the try blocks, so if either
 * is unset the queries that reach them return only the unexpected-error response. pinpad is the
 * only field that getStatus expects may be null.
 */
@SuppressWarnings("WeakerAccess")
class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * Source of the application identifier, environment flags, pin pad connection details and
     * feature flags; both queries read it on every call and nothing here writes to it.
     */
    private ChipDnaMobileProperties properties;

    /**
     * Used only by getStatus, to read the offline request queue status.
     */
    private OfflineManager offlineManager;

    /**
     * Null means no pin pad object is present; getStatus then reports a disconnected device from
     * the configured name, or no device at all, and skips the firmware keys.
     */
    private PinPad pinpad = null;


    /**
     * Get details of a transaction using its user reference.
     *
     * @return The response parameters.
     */
    @Override
    public synchronized Parameters getTransactionInformation(Parameters requestParameters) {
        // Filled step by step; the unexpected-exception path throws it away and starts a new one,
        // so a half-built lookup result is never returned.
        Parameters parameters = new Parameters();

        try {
            // A null request is treated as an empty one, so it fails the USER_REFERENCE check
            // below with UserReferenceMissing instead of throwing.
            if (requestParameters == null) {
                requestParameters = new Parameters();
            }

            Timber.i("getTransactionInformation: %s", requestParameters.getLoggableString());

            //Validate Application Identifier
            if (properties.getApplicationIdentifier() == null || properties.getApplicationIdentifier().length() < 1) {
                // The application identifier is checked first, so a missing identifier is reported
                // even when the reference is also missing; an empty string counts as missing.
                parameters.add("RESULT", "False");
                parameters.addError(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                return parameters;
            }

            //Validate UserReference
            String reference = requestParameters.getValue("USER_REFERENCE");
            // Null and "" are both rejected; a reference made only of spaces passes through and
            // goes to the lookup.
            if (reference == null || reference.length() == 0) {
                parameters.add("RESULT", "False");
                parameters.addError(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());
                return parameters;
            }

            //Look up the transaction
            DatabaseHelper dbHelper = DatabaseHelper.fetch();
            TransactionRegisterEntry registerEntry = null;
            // A failure that the helper reports as ChipDnaMobileException keeps its own error code
            // in a RESULT False response, while any other exception falls through to the generic
            // handler at the end.
            try {
                registerEntry = dbHelper.getTransactionRegisterEntryByUserReference(reference);
            } catch (ChipDnaMobileException ex) {

                parameters.add("RESULT", "False");
                parameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());
                return parameters;
            }

            // No matching entry is a normal outcome and is answered with TransactionNotFound
            // rather than an exception.
            if (registerEntry == null) {
                parameters.add("RESULT", "False");
                parameters.addError(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());
                return parameters;
            }

            // The success path never adds a RESULT key; only the failure branches set it.
            parameters.add("USER_REFERENCE", registerEntry.getUserRef());

            //Currency and Amount(s)
            if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.AccountVerification) {
                // Reached only for types other than account verification, so verifications report
                // no currency or amounts; the currency is also left out when the entry has none.
                if (registerEntry.getCurrency() != null) {
                    parameters.add("CURRENCY", registerEntry.getCurrency().getCharCode());
                }

                if (registerEntry.getTransactionDetails() != null) {
                    // While delayed online processing is set on the details, both amounts are
                    // withheld. An entry with no details at all reports its stored amounts; for
                    // example, a refund without details gets AMOUNT but no TIP_AMOUNT.
                    if (!registerEntry.getTransactionDetails().getDelayedOnlineProcessing()) {
                        parameters.add("AMOUNT", registerEntry.getAmount());
                        // Refunds never report TIP_AMOUNT, in either branch.
                        if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund)
                            parameters.add("TIP_AMOUNT", registerEntry.getGratuity());
                    }
                } else {
                    parameters.add("AMOUNT", registerEntry.getAmount());
                    if (registerEntry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund)
                        parameters.add("TIP_AMOUNT", registerEntry.getGratuity());
                }
            }

            //Environment
            parameters.add("ENVIRONMENT", registerEntry.getEnvironment());

            // PAR is added only when details exist and carry a value.
            if (registerEntry.getTransactionDetails() != null && registerEntry.getTransactionDetails().getPAR() != null) {
                parameters.add("PAR", registerEntry.getTransactionDetails().getPAR());
            }

            //Transaction State
            switch (registerEntry.getTransactionState()) {
                // Only these five states are published, and Authorised appears as UNCOMMITTED. Any
                // other state adds no TRANSACTION_STATE, and a null state throws here, which the
                // outer handler turns into the generic error response.
                case Authorised:
                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                    break;
                case PartiallyConfirmed:
                    parameters.add("TRANSACTION_STATE", "PARTIALLY_COMMITTED");
                    break;
                case Confirmed:
                    parameters.add("TRANSACTION_STATE", "COMMITTED");
                    break;
                case Voided:
                    parameters.add("TRANSACTION_STATE", "VOIDED");
                    break;
                case Delayed:
                    parameters.add("TRANSACTION_STATE", "DELAYED");
                    break;
            }

            //Transaction Type
            if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale) {
                // Only sales and refunds get TRANSACTION_TYPE; account verifications and every
                // other type leave the key out.
                parameters.add("TRANSACTION_TYPE", "SALE");
            } else if (registerEntry.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund) {
                parameters.add("TRANSACTION_TYPE", "REFUND");
            }

            //Transaction Result
            switch (registerEntry.getTransactionResult()) {
                // Results outside these four add no TRANSACTION_RESULT; as with the state switch,
                // a null result ends in the generic error response.
                case Approved:
                    parameters.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case Declined:
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    break;
                case PartialApproval:
                    parameters.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Voided:
                    parameters.add("TRANSACTION_RESULT", "VOIDED");
                    break;
            }

            if (registerEntry.getOfflineRequest() != null) {
                // An entry with a queued offline request reads as pending unless that request's
                // state is Failed.
                String publicState = "OFFLINE_PENDING";
                if (registerEntry.getOfflineRequest().getState() == OfflineQueueEntry.OfflineRequestState.Failed) {
                    publicState = "OFFLINE_FAILED";
                }
                parameters.add("OFFLINE_STATUS", publicState);

                // OFFLINE_REQUEST_ERRORS is added only when the error code list is present and not
                // empty.
                if (registerEntry.getOfflineRequest().getErrorCodes() != null && registerEntry.getOfflineRequest().getErrorCodes().isEmpty() == false) {
                    parameters.add("OFFLINE_REQUEST_ERRORS", registerEntry.getOfflineRequest().getErrorCodesString());
                }
            }

            //Linked Refunds
            if (registerEntry.getLinkedRefundRefs() != null && !registerEntry.getLinkedRefundRefs().isEmpty()) {
                // All linked refund references go out as one combined string, and only when at
                // least one exists.
                parameters.add("LINKED_REFUND_REFERENCES", registerEntry.getLinkedRefundsAsString());
            }

            // Every key in this block needs the transaction details; an entry without details
            // reports none of them.
            if (registerEntry.getTransactionDetails() != null) {
                //Card Hash Collection
                if (registerEntry.getTransactionDetails().getCardHashes() != null && registerEntry.getTransactionDetails().getCardHashes().isEmpty() == false) {
                    // Card hashes are serialized into one value, and only when the collection is
                    // not empty.
                    parameters.add("CARD_HASH_COLLECTION", ChipDnaMobileSerializer.serializeCardHashes(registerEntry.getTransactionDetails().getCardHashes()));
                }

                //Card Reference
                if (registerEntry.getTransactionDetails().getCardReference() != null && registerEntry.getTransactionDetails().getCardReference().length() > 0) {
                    parameters.add("CARD_REFERENCE", registerEntry.getTransactionDetails().getCardReference());
                }

                //Transaction Id
                if (registerEntry.getTransactionDetails().getTransactionId() != null) {
                    parameters.add("TRANSACTION_ID", registerEntry.getTransactionDetails().getTransactionId());
                }

                //Customer Vault Id
                if (registerEntry.getTransactionDetails().getCustomerVaultId() != null) {
                    parameters.add("CUSTOMER_VAULT_ID", registerEntry.getTransactionDetails().getCustomerVaultId());
                }

                //Date and Time
                if (registerEntry.getTransactionDetails().getDateTime() != null) {
                    // The stored date-time is returned as is and also converted to UTC.
                    // DATE_TIME_FORMAT is added only together with them, so it is present exactly
                    // when a date exists.
                    parameters.add("TRANSACTION_DATE_TIME", registerEntry.getTransactionDetails().getDateTime());
                    parameters.add("TRANSACTION_DATE_TIME_UTC", OfflineUtils.convertPublicDateStringToPublicUtcDateString(registerEntry.getTransactionDetails().getDateTime()));
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }

                //CardEase Reference
                if (registerEntry.getTransactionDetails().getCardEaseReference() != null) {
                    parameters.add("CARD_EASE_REFERENCE", registerEntry.getTransactionDetails().getCardEaseReference());
                }

                //Merchant Defined Fields
                if (registerEntry.getTransactionDetails().getMerchantDefinedFields() != null) {
                    for (Map.Entry<String, String> merchantDefinedField : registerEntry.getTransactionDetails().getMerchantDefinedFields().entrySet()) {
                        if (merchantDefinedField.getKey() != null && merchantDefinedField.getValue() != null) {
                            // The test is contains, not a prefix test:
                            // "X_MERCHANT_DEFINED_FIELD_1" passes and is copied under its own key.
                            // Keys without the marker are logged and dropped, and entries with a
                            // null key or value are skipped without logging.
                            if (merchantDefinedField.getKey().contains("MERCHANT_DEFINED_FIELD_")) {
                                parameters.add(merchantDefinedField.getKey(), merchantDefinedField.getValue());
                            } else {
                                Timber.i("Unexpected key in getMerchantDefinedFields: %s", merchantDefinedField.getKey());
                            }
                        }
                    }
                }
            }

            // Only the processed and deleted completion states are published; any other non-null
            // value adds nothing.
            if (registerEntry.getCompletionState() != null) {
                switch (registerEntry.getCompletionState()) {
                    case RequestProcessed:
                        parameters.add("OFFLINE_COMPLETION_STATE", "PROCESSED");
                        break;
                    case RequestDeleted:
                        parameters.add("OFFLINE_COMPLETION_STATE", "DELETED");
                        break;
                }
            }

            if (registerEntry.getCompletionStateDateTime() != null) {
                // The completion time is stored in the SDK date format and converted to the public
                // format before it is returned.
                parameters.add("OFFLINE_COMPLETION_DATETIME", OfflineUtils.convertSdkDateStringToPublicDateString(registerEntry.getCompletionStateDateTime()));
            }

            Timber.i("getTransactionInformation response: %s", parameters.getLoggableString());

            return parameters;
        } catch (Exception ex) {
            // Earlier keys are dropped, so the caller gets only the error and RESULT False,
            // whatever step failed.
            parameters = new Parameters();
            parameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "getTransactionInformation response: %s", parameters.getLoggableString());
            return parameters;
        }
    }

    /**
     * The getStatus keys that a request can set to "True" to limit the response to them.
     *
     * @return The filterable keys.
     */
    private String[] getFilterableGetStatusParameters() {
        // A new array is built on every call and only membership is checked, so the order has no
        // effect. PAYMENT_PLATFORM_TEST is not listed, so it can never switch filtering on.
        return new String[]{"CHIPDNA_STATUS", "PIN_PAD_NAME", "BLUETOOTH_DEVICE_ID", "PIN_PAD_CONNECTION_TYPE", "PIN_PAD_IP_ADDRESS",
                "PIN_PAD_IP_PORT", "MERCHANT_DISPLAY_NAME", "VERSION_INFORMATION", "ENVIRONMENT", "PAYMENT_DEVICE_STATUS",
                "REQUEST_QUEUE_STATUS", "TMS_STATUS", "TERMINAL_STATUS", "APPLICATION_IDENTIFIER", "LINKED_REFUNDS_SUPPORTED",
                "STANDALONE_REFUNDS_SUPPORTED", "CASH_TRANSACTIONS_SUPPORTED", "CHEQUE_TRANSACTIONS_SUPPORTED",
                "TRANSACTION_HISTORY_SUPPORTED", "REFUND_OPERATOR_PIN_SUPPORTED", "EMAIL_RECEIPTING_SUPPORTED", "SMS_RECEIPTING_SUPPORTED",
                "TIPPING_SUPPORTED", "FIRMWARE_UPDATE_STATUS", "FIRMWARE_UPDATE_AVAILABLE", "OFFLINE_PROCESSING_SUPPORTED",
                "CLIENT_ID", "CLIENT_SECRET", "POS_GUID", "TAP_TO_MOBILE_POI_IDENTIFIER"};
    }

    /**
     * Stops at the first request entry whose value equals "True" ignoring case and whose key is in
     * the list. For example, {"TMS_STATUS":"TRUE"} gives true, while {"TMS_STATUS":"yes"} or
     * {"PAYMENT_PLATFORM_TEST":"True"} gives false.
     */
    private boolean isGetStatusFiltering(final Parameters requestParameters) {
        //At least one of the known keys is set to True
        final List<String> filterableParameters = Arrays.asList(getFilterableGetStatusParameters());
        for (final Parameter parameter : requestParameters.toList()) {
            if ("True".equalsIgnoreCase(parameter.getValue()) && filterableParameters.contains(parameter.getKey())) {
                Timber.i("getStatus is filtering");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the key should be included: always when not filtering, and otherwise only
     * when this key is itself set to "True". For example, with {"ENVIRONMENT":"True"} the
     * ENVIRONMENT check passes and the CHIPDNA_STATUS check fails.
     */
    protected boolean isGetStatusParameterFiltered(final boolean isFiltering, final Parameters requestParameters, final String relaventKey) {

        //Check the general filtering flag
        if (!isFiltering)
            return true;

        //Included if the key is set to True
        final List<String> filterableParameters = Arrays.asList(getFilterableGetStatusParameters());
        // A key missing from the request gives a null value, which does not equal "True", so it is
        // excluded. The list check stops keys outside the filterable set from counting as
        // requested.
        if ("True".equalsIgnoreCase(requestParameters.getValue(relaventKey)) == true && filterableParameters.contains(relaventKey) == true) {
            Timber.i("getStatus is filtering for: %s", relaventKey);
            return true;
        }

        return false;
    }

    /**
     * Get the current ChipDNA Mobile status.
     *
     * @return The response parameters.
     */
    @Override
    public Parameters getStatus(Parameters requestParameters) {
        // Unlike getTransactionInformation, this method is not synchronized.
        Parameters parameters = new Parameters();

        try {
            if (requestParameters == null) {
                requestParameters = new Parameters();
            }

            Timber.i("getStatus: %s", requestParameters.getLoggableString());

            // RESULT is set to True first and stays True even if a queue-status error is added
            // later. Filtering is on only when the request is non-empty and some known key is
            // "True"; a request such as {"ENVIRONMENT":"False"} therefore returns every key.
            parameters.add("RESULT", "True");

            //Filtering applies only when a known key is set to True
            final boolean isFiltering = (!requestParameters.toList().isEmpty() && isGetStatusFiltering(requestParameters));

            //Current Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CHIPDNA_STATUS"))
                parameters.add("CHIPDNA_STATUS", ChipDnaMobileStatus.getStateAsString());

            //Version information
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "VERSION_INFORMATION"))
                parameters.add("VERSION_INFORMATION", ChipDnaMobileSerializer.serializeVersionInformation(getVersionInformation()));

            //Environment
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "ENVIRONMENT")) {
                // The dev redirect flag takes priority over the live flag, so DEV is reported even
                // when live mode is also set.
                if (properties.redirectToDevEnabled()) {
                    parameters.add("ENVIRONMENT", "DEV");
                } else {
                    parameters.add("ENVIRONMENT", (properties.isLiveMode() ? "LIVE" : "STAGING"));
                }
            }

            //Pin Pad Name
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_NAME") && properties.getPinPadName() != null && !properties.getPinPadName().isEmpty()) {
                // Even when requested, the pin pad name and Bluetooth id are left out if they are
                // null or empty.
                parameters.add("PIN_PAD_NAME", properties.getPinPadName());
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "BLUETOOTH_DEVICE_ID") && properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty()) {
                parameters.add("BLUETOOTH_DEVICE_ID", properties.getBluetoothDeviceId());
            }

            // With no configured connection type, no connection keys are added, even if they are
            // requested.
            if (properties.getPinPadConnectionType() != null && !properties.getPinPadConnectionType().isEmpty()) {
                if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_CONNECTION_TYPE"))
                    parameters.add("PIN_PAD_CONNECTION_TYPE", properties.getPinPadConnectionType());

                // The address and port are reported only for the TCP/IP connection type, compared
                // ignoring case.
                if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(properties.getPinPadConnectionType())) {
                    if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_IP_ADDRESS"))
                        parameters.add("PIN_PAD_IP_ADDRESS", properties.getPinPadIpAddress());

                    if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PIN_PAD_IP_PORT"))
                        parameters.add("PIN_PAD_IP_PORT", properties.getPinPadPort());
                }
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "APPLICATION_IDENTIFIER") && properties.getApplicationIdentifier() != null) {
                parameters.add("APPLICATION_IDENTIFIER", properties.getApplicationIdentifier());
            }

            // Each supported-feature key is added only as "True" when the feature is enabled; a
            // disabled feature is left out, not reported as "False".
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "LINKED_REFUNDS_SUPPORTED") && properties.areLinkedRefundsSupported() == true) {
                parameters.add("LINKED_REFUNDS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "STANDALONE_REFUNDS_SUPPORTED") && properties.areStandaloneRefundsSupported() == true) {
                parameters.add("STANDALONE_REFUNDS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CASH_TRANSACTIONS_SUPPORTED") && properties.areCashTransactionsSupported() == true) {
                parameters.add("CASH_TRANSACTIONS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CHEQUE_TRANSACTIONS_SUPPORTED") && properties.areChequeTransactionsSupported() == true) {
                parameters.add("CHEQUE_TRANSACTIONS_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TRANSACTION_HISTORY_SUPPORTED") && properties.isTransactionHistorySupported() == true) {
                parameters.add("TRANSACTION_HISTORY_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "OFFLINE_PROCESSING_SUPPORTED") && properties.isOfflineProcessingSupported() == true) {
                parameters.add("OFFLINE_PROCESSING_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "REFUND_OPERATOR_PIN_SUPPORTED") && properties.isOperatorPinRequiredForRefunds() == true) {
                parameters.add("REFUND_OPERATOR_PIN_SUPPORTED", "True");
            }

            // Email and SMS receipting count as supported when their source is Both or Central;
            // any other source leaves the key out.
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "EMAIL_RECEIPTING_SUPPORTED") && (properties.getReceiptSourceEmail() == ReceiptSourceEnum.Both || properties.getReceiptSourceEmail() == ReceiptSourceEnum.Central)) {
                parameters.add("EMAIL_RECEIPTING_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "SMS_RECEIPTING_SUPPORTED") && (properties.getReceiptSourceSms() == ReceiptSourceEnum.Both || properties.getReceiptSourceSms() == ReceiptSourceEnum.Central)) {
                parameters.add("SMS_RECEIPTING_SUPPORTED", "True");
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TIPPING_SUPPORTED")) {
                // Only the three tipping modes shown are published, and any other value adds
                // nothing. A null value would throw in the switch and end in the generic error
                // response.
                switch (properties.isGratuitySupportAvailable()) {
                    case OnDevice:
                        parameters.add("TIPPING_SUPPORTED", "ON_DEVICE_TIPPING");
                        break;
                    case EndOfDay:
                        parameters.add("TIPPING_SUPPORTED", "END_OF_DAY");
                        break;
                    case Both:
                        parameters.add("TIPPING_SUPPORTED", "BOTH");
                        break;
                }
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "MERCHANT_DISPLAY_NAME") && properties.getMerchantNameAddress() != null) {
                parameters.add("MERCHANT_DISPLAY_NAME", properties.getMerchantNameAddress());
            }

            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "PAYMENT_DEVICE_STATUS")) {
                // There are three outcomes: a live pin pad reports its own status, a configured
                // name without a pin pad gives a disconnected status, and neither leaves the key
                // out.
                if (pinpad != null) {
                    // Device information is refreshed only when the SDK is idle and the pin pad is
                    // connected; otherwise the pin pad's last held status is returned.
                    if (ChipDnaMobileStatus.getState() == ChipDnaMobileStatusEnum.Idle && isPinPadConnected())
                        pinpad.getPinPadInfo(properties);

                    DeviceStatus deviceStatus = pinpad.getStatus();
                    // A configured Bluetooth id replaces the one on the returned status object
                    // before it is serialized.
                    if (properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty())
                        deviceStatus.setBluetoothId(properties.getBluetoothDeviceId());

                    parameters.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                } else if (properties.getPinPadName() != null && !properties.getPinPadName().isEmpty()) {
                    // The status is built only from configuration, with the disconnected state and
                    // the configured name.
                    DeviceStatus deviceStatus = new DeviceStatus();
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
                    deviceStatus.setName(properties.getPinPadName());
                    if (properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty())
                        deviceStatus.setBluetoothId(properties.getBluetoothDeviceId());

                    parameters.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                }
            }

            // The firmware keys need a pin pad whose device status has a non-empty name; a null
            // name throws here and produces the generic error response.
            if (pinpad != null && !pinpad.deviceStatus.getName().isEmpty()) {
                FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(pinpad.deviceStatus.getName());
                // The detailed status is added only when an update is available, while
                // FIRMWARE_UPDATE_AVAILABLE always reports True or False when it is included.
                if (isGetStatusParameterFiltered(isFiltering, requestParameters, "FIRMWARE_UPDATE_STATUS") && firmwareUpdateProperty.isFirmwareUpdateAvailable()) {
                    FirmwareUpdateStatus firmwareUpdateStatus = firmwareUpdateProperty.getFirmwareUpdateStatus();
                    parameters.add("FIRMWARE_UPDATE_STATUS", ChipDnaMobileSerializer.serializeFirmwareUpdateSatus(firmwareUpdateStatus));
                }

                if (isGetStatusParameterFiltered(isFiltering, requestParameters, "FIRMWARE_UPDATE_AVAILABLE")) {
                    parameters.add("FIRMWARE_UPDATE_AVAILABLE", (firmwareUpdateProperty.isFirmwareUpdateAvailable() ? "True" : "False"));
                }
            }

            //Offline Request Queue Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "REQUEST_QUEUE_STATUS")) {
                // A queue-status failure adds that exception's error code, but RESULT stays True
                // and the remaining keys are still built.
                try {
                    parameters.add("REQUEST_QUEUE_STATUS", ChipDnaMobileSerializer.serializeRequestQueueStatus(offlineManager.getRequestQueueStatus()));
                } catch (ChipDnaMobileException ex) {
                    parameters.addError(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            //TMS Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TMS_STATUS")) {
                TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();
                parameters.add("TMS_STATUS", ChipDnaMobileSerializer.serializeTmsStatus(tmsUpdateProperty.getTmsStatus()));
            }

            //Backend connectivity check
            if (requestParameters.containsKey("PAYMENT_PLATFORM_TEST") == true && "True".equalsIgnoreCase(requestParameters.getValue("PAYMENT_PLATFORM_TEST"))) {
                // The platform test ignores filtering: it runs only when PAYMENT_PLATFORM_TEST is
                // explicitly "True", even if other keys are being filtered.
                parameters.add("PAYMENT_PLATFORM_STATUS", ChipDnaMobileSerializer.serializePaymentPlatformStatus(getPaymentPlatformStatus()));
            }

            //Terminal Status
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TERMINAL_STATUS")) {
                // The terminal status data is serialized into a single value.
                parameters.add("TERMINAL_STATUS", ChipDnaMobileSerializer.serializeTerminalStatus(getTerminalStatusXml()));
            }

            //Public client id
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CLIENT_ID") && properties.getClientIdOverride() != null && !properties.getClientIdOverride().isEmpty()) {
                // The client id and secret overrides are reported only when they are non-empty.
                parameters.add("CLIENT_ID", properties.getClientIdOverride());
            }

            //Public client secret
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "CLIENT_SECRET") && properties.getClientSecretOverride() != null && !properties.getClientSecretOverride().isEmpty()) {
                parameters.add("CLIENT_SECRET", properties.getClientSecretOverride());
            }

            //POS Guid
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "POS_GUID") && properties.getPosGuid() != null) {
                // POS_GUID and the tap-to-mobile POI identifier are left out when null; empty
                // strings are still returned.
                parameters.add("POS_GUID", properties.getPosGuid());
            }

            //Tap to mobile POI
            if (isGetStatusParameterFiltered(isFiltering, requestParameters, "TAP_TO_MOBILE_POI_IDENTIFIER") && properties.getTtmPoiIdentifier() != null) {
                parameters.add("TAP_TO_MOBILE_POI_IDENTIFIER", properties.getTtmPoiIdentifier());
            }

            Timber.i("getStatus response: %s", parameters.getLoggableString());
            return parameters;
        } catch (Exception ex) {
            // Replaces any keys built so far, including RESULT True, with a response that holds
            // only the generic error and RESULT False.
            parameters = new Parameters();
            parameters.addError(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            parameters.add("RESULT", "False");
            Timber.w(ex, "getStatus response: %s", parameters.getLoggableString());
            return parameters;
        }
    }

}
