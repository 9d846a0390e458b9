/*
 * Answers three read-only queries, each taking a Parameters bag of string keys and returning a new
 * Parameters response. getTransactionInformation looks up a stored transaction by user reference
 * and flattens its register entry into response keys. getStatus reports SDK, device, configuration
 * and queue status, narrowed to requested fields when the caller asks for specific ones.
 * getMerchantData returns serialized merchant data once registration and configuration checks
 * pass. Each method turns a null request into an empty Parameters and logs the request and
 * response; any unexpected exception becomes a RESULT "False" response with the
 * UnexpectedChipDnaError message instead of being thrown.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The methods here read properties, pinPad and lockManager but never assign them, so they must be
 * set before any query. If properties or lockManager is still null, the first dereference throws,
 * and the outer catch turns that into the generic failure response.
 */
class ChipDnaMobileController implements SmartPosApi {
    private static ChipDnaMobileController instance; // singleton class
    private Context context;
    /**
     * The configuration source for every query. All three methods dereference it without a null
     * check.
     */
    private ChipDnaMobileProperties properties;
    /**
     * May be null. getStatus treats null as no live reader and then falls back to a disconnected
     * DeviceStatus when a pin pad name is configured.
     */
    private PinPad pinPad;
    /**
     * Queried by getStatus for REQUEST_QUEUE_STATUS. Its ChipDnaMobileException is caught there
     * and turned into an error message.
     */
    private TransactionLocker lockManager;
    private boolean invalidated;
    private BluetoothManager bluetoothManager2;
    private volatile boolean busy2;
    private PaymentPlatformStatus paymentPlatformStatus = null;
    static Object lock = new Object();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();

    /**
     * Synchronized, so lookups on the same controller run one at a time. Returns RESULT False with
     * a specific error for a missing application identifier, a missing USER_REFERENCE, a register
     * lookup failure or an unknown reference. The success path adds no RESULT key at all, only the
     * transaction fields.
     */
    @Override
    /**
     * Get transaction information for a requested transaction
     * Use this function to obtain the status information for the specified transaction
     */
    public synchronized Parameters getTransactionInformation(Parameters p) {
        Parameters response = new Parameters();

        try {
            if(p == null) {
                p = new Parameters();
            }

            Timber.i("getTransactionInformation: %s", p.toLogString());

            String userReference;
            TransactionRegister register;
            TransactionRegisterEntry entry;

            // Checked before the user reference, so an unconfigured application identifier takes
            // priority over every other error. This is the only early return that does not log the
            // response.
            if(this.properties.getApplicationIdentifier() == null || this.properties.getApplicationIdentifier().length() < 1) {
                response.add("RESULT", "False");
                response.setErrorMessage(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid.getErrorString());
                return response;
            }

            // An empty string is rejected the same way as an absent key.
            userReference = p.getValue("USER_REFERENCE");
            if(userReference == null || userReference.length() == 0) {
                response.add("RESULT", "False");
                response.setErrorMessage(TransactionErrorCode.UserReferenceMissing.getErrorString());
                Timber.i("getTransactionInformation response: %s", response.toLogString());
                return response;
            }

            register = TransactionRegister.getInstance();

            try {
                // A lookup failure reports the exception's own error code. A null result is
                // handled separately below as TransactionNotFound.
                entry = register.findEntry(userReference);
            } catch (ChipDnaMobileException ex) {
                response.add("RESULT", "False");
                response.setErrorMessage(ex.getChipDnaMobileErrorCode().getErrorString());
                Timber.i("getTransactionInformation response: %s", response.toLogString());
                return response;
            }

            if (entry == null) {
                response.add("RESULT", "False");
                response.setErrorMessage(TransactionErrorCode.TransactionNotFound.getErrorString());
                Timber.i("getTransactionInformation response: %s", response.toLogString());
                return response;
            }

            response.add("USER_REFERENCE", entry.getUserReference());

            // Account verifications get no CURRENCY, AMOUNT or TIP_AMOUNT keys. For other types, a
            // surcharge-exempt transaction omits AMOUNT and TIP_AMOUNT, and refunds never report
            // TIP_AMOUNT.
            if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.AccountVerification) {
                if (entry.getCurrency() != null)
                    response.add("CURRENCY", entry.getCurrency().getCharCode());

                if (entry.getTransactionDetails() != null) {
                    if (!entry.getTransactionDetails().isSurchargeExempt()) {
                        response.add("AMOUNT", entry.getAmount());
                        if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund)
                            response.add("TIP_AMOUNT", entry.getTipAmount());
                    }
                } else {
                    // An entry with no details is treated like a non-exempt one, so amounts are
                    // still reported.
                    response.add("AMOUNT", entry.getAmount());
                    if (entry.getTransactionType() != TransactionRegisterEntry.TransactionType.Refund)
                        response.add("TIP_AMOUNT", entry.getTipAmount());
                }
            }

            TransactionDetails details = entry.getTransactionDetails();
            // Runs after the plain AMOUNT step and writes AMOUNT again with the surcharge added.
            // For example, a surcharge string "150" is parsed to 150 and passed with the entry
            // amount to AmountFormatter.addSurcharge, alongside SUBTOTAL_AMOUNT and
            // SURCHARGE_AMOUNT.
            if (details != null && details.isSurchargeApplied() &&
                details.getSurchargeAmount() != null && !details.getSurchargeAmount().isEmpty()) {
                try {
                    // Parsing happens before any key is added. A non-numeric surcharge therefore
                    // leaves out all three surcharge keys and only logs a warning.
                    long surchargeAmount = Long.parseLong(details.getSurchargeAmount());
                    response.add("SUBTOTAL_AMOUNT", details.getSubtotalAmount());
                    response.add("SURCHARGE_AMOUNT", details.getSurchargeAmount());
                    if (entry.getAmount() != null) {
                        response.add("AMOUNT", String.valueOf(
                            AmountFormatter.addSurcharge(entry.getAmount(), surchargeAmount)));
                    }
                } catch (NumberFormatException e) {
                    Timber.w(e, "getTransactionInformation: could not parse surcharge amount");
                }
            }

            // Always emitted for a found entry, whatever its type or state.
            response.add("ENVIRONMENT", entry.getEnvironment());

            if(entry.getTransactionDetails() != null && entry.getTransactionDetails().getPar() != null)
                response.add("PAR", entry.getTransactionDetails().getPar());

            // Maps internal states to external strings; Authorised is reported as UNCOMMITTED. Any
            // other state adds no TRANSACTION_STATE. A null state makes the enum switch throw,
            // which ends in the generic failure response.
            switch (entry.getTransactionState()) {
                case Authorised:
                    response.add("TRANSACTION_STATE", "UNCOMMITTED");
                    break;
                case PartiallyConfirmed:
                    response.add("TRANSACTION_STATE", "PARTIALLY_COMMITTED");
                    break;
                case Confirmed:
                    response.add("TRANSACTION_STATE", "COMMITTED");
                    break;
                case Voided:
                    response.add("TRANSACTION_STATE", "VOIDED");
                    break;
                case Delayed:
                    response.add("TRANSACTION_STATE", "DELAYED");
                    break;
            }

            // Only Sale and Refund get a TRANSACTION_TYPE, so an account verification has none.
            if (entry.getTransactionType() == TransactionRegisterEntry.TransactionType.Sale)
                response.add("TRANSACTION_TYPE", "SALE");
            else if (entry.getTransactionType() == TransactionRegisterEntry.TransactionType.Refund)
                response.add("TRANSACTION_TYPE", "REFUND");

            // Same mapping rule as the state switch: unlisted results add nothing, and a null
            // result throws into the generic failure.
            switch (entry.getTransactionResult()) {
                case Approved:
                    response.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case Declined:
                    response.add("TRANSACTION_RESULT", "DECLINED");
                    break;
                case PartialApproval:
                    response.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Voided:
                    response.add("TRANSACTION_RESULT", "VOIDED");
                    break;
            }

            // A queue entry's presence marks the transaction as offline. Every request state
            // except Failed is reported as OFFLINE_PENDING.
            if (entry.getOfflineQueueEntry() != null) {
                String offlineState = "OFFLINE_PENDING";

                if (entry.getOfflineQueueEntry().getRequestState() == OfflineQueueEntry.OfflineRequestState.Failed)
                    offlineState = "OFFLINE_FAILED";

                response.add("OFFLINE_STATUS", offlineState);

                // Error text is added only when the error list is non-empty.
                if (entry.getOfflineQueueEntry().getErrors() != null && !entry.getOfflineQueueEntry().getErrors().isEmpty())
                    response.add("OFFLINE_REQUEST_ERRORS", entry.getOfflineQueueEntry().getErrorText());
            }

            // Reported only when at least one linked refund exists.
            if (entry.getLinkedRefunds() != null && !entry.getLinkedRefunds().isEmpty())
                response.add("LINKED_REFUND_REFERENCES", entry.getLinkedRefundReferences());

            if (entry.getTransactionDetails() != null) {
                // The card hash collection is serialized to a single string value, and only when
                // non-empty.
                if (entry.getTransactionDetails().getCardHashes() != null && !entry.getTransactionDetails().getCardHashes().isEmpty())
                    response.add("CARD_HASH_COLLECTION",
                            ChipDnaMobileSerializer.serialize(entry.getTransactionDetails().getCardHashes()));

                if(entry.getTransactionDetails().getCardReference() != null && entry.getTransactionDetails().getCardReference().length() > 0)
                    response.add("CARD_REFERENCE", entry.getTransactionDetails().getCardReference());

                if(entry.getTransactionDetails().getTransactionId() != null)
                    response.add("TRANSACTION_ID", entry.getTransactionDetails().getTransactionId());

                if(entry.getTransactionDetails().getCustomerVaultId() != null)
                    response.add("CUSTOMER_VAULT_ID", entry.getTransactionDetails().getCustomerVaultId());

                // The local and UTC date-times are emitted together, with DATE_TIME_FORMAT giving
                // the dd/MM/yyyy HH:mm:ss pattern. None of the three keys appear without a
                // date-time.
                if(entry.getTransactionDetails().getTransactionDateTime() != null) {
                    response.add("TRANSACTION_DATE_TIME", entry.getTransactionDetails().getTransactionDateTime());
                    response.add("TRANSACTION_DATE_TIME_UTC",
                            DateFormatter.toUtc(entry.getTransactionDetails().getTransactionDateTime()));
                    response.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }

                if (entry.getTransactionDetails().getCardEaseReference() != null) {
                    response.add("CARD_EASE_REFERENCE", entry.getTransactionDetails().getCardEaseReference());
                }

                Map<String, String> merchantDefinedFields = entry.getTransactionDetails().getMerchantDefinedFields();
                if (merchantDefinedFields != null) {
                    for (Map.Entry<String, String> fieldEntry : merchantDefinedFields.entrySet()) {
                        if (fieldEntry.getKey() != null && fieldEntry.getValue() != null) {
                            // Uses contains rather than a prefix test, so any key holding the
                            // marker anywhere is passed through as is. Other keys are logged and
                            // dropped, and entries with a null key or value are skipped silently.
                            if (fieldEntry.getKey().contains("MERCHANT_DEFINED_FIELD_"))
                                response.add(fieldEntry.getKey(), fieldEntry.getValue());
                            else
                                Timber.i("Unexpected key in getMerchantDefinedFields: %s", fieldEntry.getKey());
                        }
                    }
                }
            }

            // Null-checked, unlike the earlier switches. States other than processed and deleted
            // add nothing.
            if (entry.getOfflineCompletionState() != null) {
                switch (entry.getOfflineCompletionState()) {
                    case RequestProcessed:
                        response.add("OFFLINE_COMPLETION_STATE", "PROCESSED");
                        break;
                    case RequestDeleted:
                        response.add("OFFLINE_COMPLETION_STATE", "DELETED");
                        break;
                }
            }

            if (entry.getOfflineCompletionDateTime() != null)
                response.add("OFFLINE_COMPLETION_DATETIME", DateFormatter.format(entry.getOfflineCompletionDateTime()));

            Timber.i("getTransactionInformation response: %s", response.toLogString());
            return response;
        } catch (Exception ex) {
            Parameters exceptionResponse = new Parameters();
            exceptionResponse.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            exceptionResponse.add("RESULT", "False");
            Timber.w(ex, "getTransactionInformation response: %s", exceptionResponse.toLogString());
            return exceptionResponse;
        }
    }

    /**
     * A new array is built on each call. It is the whitelist of keys that can switch getStatus
     * into filtering mode and be selected individually. PAYMENT_PLATFORM_TEST is not listed, so it
     * never enables filtering.
     */
    private String[] getStatusFieldNames() {
        return new String[]{
                "CHIPDNA_STATUS",
                "PIN_PAD_NAME",
                "BLUETOOTH_DEVICE_ID",
                "PIN_PAD_CONNECTION_TYPE",
                "PIN_PAD_IP_ADDRESS",
                "PIN_PAD_IP_PORT",
                "MERCHANT_DISPLAY_NAME",
                "VERSION_INFORMATION",
                "ENVIRONMENT",
                "PAYMENT_DEVICE_STATUS",
                "REQUEST_QUEUE_STATUS",
                "TMS_STATUS",
                "TERMINAL_STATUS",
                "APPLICATION_IDENTIFIER",
                "LINKED_REFUNDS_SUPPORTED",
                "STANDALONE_REFUNDS_SUPPORTED",
                "SURCHARGING_SUPPORTED",
                "CASH_TRANSACTIONS_SUPPORTED",
                "CHEQUE_TRANSACTIONS_SUPPORTED",
                "TRANSACTION_HISTORY_SUPPORTED",
                "REFUND_OPERATOR_PIN_SUPPORTED",
                "EMAIL_RECEIPTING_SUPPORTED",
                "SMS_RECEIPTING_SUPPORTED",
                "TIPPING_SUPPORTED",
                "FIRMWARE_UPDATE_STATUS",
                "FIRMWARE_UPDATE_AVAILABLE",
                "OFFLINE_PROCESSING_SUPPORTED",
                "CLIENT_ID",
                "CLIENT_SECRET",
                "POS_GUID",
                "TAP_TO_MOBILE_POI_IDENTIFIER",
                "KIOSK_MODE_ENABLED",
                "NOTIFICATION_PANEL_ALLOWED",
                "ADMIN_PASSCODE_IS_DEFAULT",
                "KIOSK_SETTINGS_APPLIED"
        };
    }

    /**
     * Returns true as soon as one parameter has a value equal to "true" (ignoring case) and a
     * whitelisted key. For example, {CHIPDNA_STATUS=TRUE} gives true, while {CHIPDNA_STATUS=false}
     * or {FOO=true} give false, and the caller then returns the full status.
     */
    private boolean isStatusFilterRequested(Parameters p) {
        List<String> statusFieldNames = Arrays.asList(getStatusFieldNames());

        for(Parameter parameter : p.toList()){
            if(Boolean.TRUE.toString().equalsIgnoreCase(parameter.getValue())){
                if(statusFieldNames.contains(parameter.getKey())){
                    Timber.i("getStatus is filtering");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the key should be included in the response. Without filtering every key is
     * included. With filtering, only a whitelisted key whose request value is "true" is included:
     * for {ENVIRONMENT=true}, ENVIRONMENT gives true and CHIPDNA_STATUS gives false.
     */
    protected boolean isStatusKeyFiltered(boolean isFiltering, Parameters p, String key) {
        if (!isFiltering) return true;

        List<String> statusFieldNames = Arrays.asList(getStatusFieldNames());

        if (Boolean.TRUE.toString().equalsIgnoreCase(p.getValue(key))) {
            if (statusFieldNames.contains(key)) {
                Timber.i("getStatus is filtering for: %s", key);
                return true;
            }
        }

        return false;
    }

    /**
     *Get the current status of Chip DNA Mobile
     * Use this function to obtain the current status of Chip DNA Mobile
     */
    @Override
    public Parameters getStatus(Parameters p){
        // RESULT True is added first, and no later step changes it, even when the queue status
        // sets an error message. Only the outer catch produces RESULT False. Each section checks
        // its key through isStatusKeyFiltered.
        Parameters response = new Parameters();

        ChipDnaMobileStatusEnum status;

        try {
            if (p == null) p = new Parameters();

            Timber.i("getStatus: %s", p.toLogString());

            response.add("RESULT", "True");

            boolean isFiltering = false;

            // An empty request skips the scan entirely and returns the full status.
            if (!p.toList().isEmpty()) {
                // check if the requested filters were selected
                isFiltering = isStatusFilterRequested(p);
            }

            if (isStatusKeyFiltered(isFiltering, p, "CHIPDNA_STATUS")) {
                response.add("CHIPDNA_STATUS", OperationStatus.getStatusString());
            }

            if (isStatusKeyFiltered(isFiltering, p, "VERSION_INFORMATION")) {
                response.add("VERSION_INFORMATION",
                    ChipDnaMobileSerializer.serialize(getVersionInformation()));
            }

            // Flags are tested in a fixed order, so dev beats sandbox, which beats live. If none
            // is set the result falls back to STAGING.
            if (isStatusKeyFiltered(isFiltering, p, "ENVIRONMENT")) {
                if (this.properties.isDevEnvironment())
                    response.add("ENVIRONMENT", "DEV");
                else if (this.properties.isSandbox())
                    response.add("ENVIRONMENT", "SANDBOX");
                else if (this.properties.isLive())
                    response.add("ENVIRONMENT", "LIVE");
                else
                    response.add("ENVIRONMENT", "STAGING");
            }

            if (isStatusKeyFiltered(isFiltering, p, "PIN_PAD_NAME")) {
                if (this.properties.getPinPadName() != null && !this.properties.getPinPadName().isEmpty())
                    response.add("PIN_PAD_NAME", this.properties.getPinPadName());
            }

            if (isStatusKeyFiltered(isFiltering, p, "BLUETOOTH_DEVICE_ID")) {
                if (this.properties.getBluetoothDeviceId() != null
                        && !this.properties.getBluetoothDeviceId().isEmpty())
                    response.add("BLUETOOTH_DEVICE_ID", this.properties.getBluetoothDeviceId());
            }

            // The connection-type check sits outside the filter, so IP fields need a non-empty
            // type even when requested alone. IP address and port appear only for
            // TCPIP_CONNECTION_TYPE, matched ignoring case, and are added without a null check.
            if (this.properties.getPinPadConnectionType() != null
                    && !this.properties.getPinPadConnectionType().isEmpty()) {
                if (isStatusKeyFiltered(isFiltering, p, "PIN_PAD_CONNECTION_TYPE"))
                    response.add("PIN_PAD_CONNECTION_TYPE", this.properties.getPinPadConnectionType());

                if ("TCPIP_CONNECTION_TYPE"
                    .equalsIgnoreCase(this.properties.getPinPadConnectionType())) {
                    if (isStatusKeyFiltered(isFiltering, p, "PIN_PAD_IP_ADDRESS"))
                        response.add("PIN_PAD_IP_ADDRESS", this.properties.getPinPadIpAddress());

                    if (isStatusKeyFiltered(isFiltering, p, "PIN_PAD_IP_PORT"))
                        response.add("PIN_PAD_IP_PORT", this.properties.getPinPadIpPort());
                }
            }

            if (isStatusKeyFiltered(isFiltering, p, "APPLICATION_IDENTIFIER")) {
                if (this.properties.getApplicationIdentifier() != null)
                    response.add("APPLICATION_IDENTIFIER", this.properties.getApplicationIdentifier());
            }

            // Check if Linked refunds is supported
            if (isStatusKeyFiltered(isFiltering, p, "LINKED_REFUNDS_SUPPORTED")) {
                // Each support flag is emitted only as "True". A false capability leaves the key
                // out rather than reporting "False".
                if (this.properties.isLinkedRefundsSupported())
                    response.add("LINKED_REFUNDS_SUPPORTED", "True");
            }

            // Check if standalone refunds is supported
            if (isStatusKeyFiltered(isFiltering, p, "STANDALONE_REFUNDS_SUPPORTED")) {
                if (this.properties.isStandaloneRefundsSupported())
                    response.add("STANDALONE_REFUNDS_SUPPORTED", "True");
            }

            // Check if surcharging is supported
            if (isStatusKeyFiltered(isFiltering, p, "SURCHARGING_SUPPORTED")) {
                if (this.properties.isSurchargingSupported())
                    response.add("SURCHARGING_SUPPORTED", "True");
            }

            // Check if cash transactions are supported
            if (isStatusKeyFiltered(isFiltering, p, "CASH_TRANSACTIONS_SUPPORTED")) {
                if (this.properties.isCashTransactionsSupported())
                    response.add("CASH_TRANSACTIONS_SUPPORTED", "True");
            }

            // Check if cheque transactions are supported
            if (isStatusKeyFiltered(isFiltering, p, "CHEQUE_TRANSACTIONS_SUPPORTED")) {
                if (this.properties.isChequeTransactionsSupported())
                    response.add("CHEQUE_TRANSACTIONS_SUPPORTED", "True");
            }

            // Check if transaction history is supported
            if (isStatusKeyFiltered(isFiltering, p, "TRANSACTION_HISTORY_SUPPORTED")) {
                if (this.properties.isTransactionHistorySupported())
                    response.add("TRANSACTION_HISTORY_SUPPORTED", "True");
            }

            // Check if offline processing is supported
            if (isStatusKeyFiltered(isFiltering, p, "OFFLINE_PROCESSING_SUPPORTED")) {
                if (this.properties.isOfflineProcessingSupported())
                    response.add("OFFLINE_PROCESSING_SUPPORTED", "True");
            }

            // Check if refund operator pin is supported
            if (isStatusKeyFiltered(isFiltering, p, "REFUND_OPERATOR_PIN_SUPPORTED")) {
                if (this.properties.isRefundOperatorPinSupported())
                    response.add("REFUND_OPERATOR_PIN_SUPPORTED", "True");
            }

            //Check if email receipting is supported
            if (isStatusKeyFiltered(isFiltering, p, "EMAIL_RECEIPTING_SUPPORTED")) {
                // Emailing counts as supported only for the Both or Central receipt sources. Any
                // other source, or null, leaves the key out.
                if (this.properties.getEmailReceiptSource() == ReceiptSourceEnum.Both
                        || this.properties.getEmailReceiptSource() == ReceiptSourceEnum.Central)
                    response.add("EMAIL_RECEIPTING_SUPPORTED", "True");
            }

            // Check if SMS receipting is supported
            if (isStatusKeyFiltered(isFiltering, p, "SMS_RECEIPTING_SUPPORTED")) {
                // Same rule as email, applied to the SMS receipt source.
                if (this.properties.getSmsReceiptSource() == ReceiptSourceEnum.Both
                        || this.properties.getSmsReceiptSource() == ReceiptSourceEnum.Central)
                    response.add("SMS_RECEIPTING_SUPPORTED", "True");
            }

            if (isStatusKeyFiltered(isFiltering, p, "TIPPING_SUPPORTED")) {
                // Modes other than the three listed add nothing. A null tipping mode makes the
                // switch throw, which ends in the generic failure.
                switch (this.properties.getTippingMode()) {
                    case OnDevice:
                        response.add("TIPPING_SUPPORTED", "ON_DEVICE_TIPPING");
                        break;
                    case EndOfDay:
                        response.add("TIPPING_SUPPORTED", "END_OF_DAY");
                        break;
                    case Both:
                        response.add("TIPPING_SUPPORTED", "BOTH");
                        break;
                }
            }

            if (isStatusKeyFiltered(isFiltering, p, "MERCHANT_DISPLAY_NAME")) {
                if (this.properties.getMerchantDisplayName() != null)
                    response.add("MERCHANT_DISPLAY_NAME", this.properties.getMerchantDisplayName());
            }

            if (isStatusKeyFiltered(isFiltering, p, "PAYMENT_DEVICE_STATUS")) {
                if (pinPad != null) {
                    // if we are not busy update the properties to ensure config changes are reflected
                    status = OperationStatus.getCurrentStatus();
                    // Current properties are pushed to the pin pad only when the SDK is idle and
                    // connected. An operation in progress therefore keeps its configuration while
                    // the status is read.
                    if (status == ChipDnaMobileStatusEnum.Idle && isPinPadConnected())
                        pinPad.updateProperties(this.properties);

                    // check for a connected device
                    DeviceStatus dStatus = pinPad.getDeviceStatus();

                    // A configured Bluetooth device id replaces the one in the reader's reported
                    // status.
                    if (this.properties.getBluetoothDeviceId() != null && !this.properties.getBluetoothDeviceId().isEmpty())
                        dStatus.setBluetoothDeviceId(this.properties.getBluetoothDeviceId());

                    response.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serialize(dStatus));
                } else if (this.properties.getPinPadName() != null && !this.properties.getPinPadName().isEmpty()) {
                    // return a disconnected status if a pin pad is configured
                    DeviceStatus dStatus = new DeviceStatus();
                    // Builds a placeholder status from configuration alone, so a configured but
                    // absent reader still appears as disconnected. If there is no pin pad and no
                    // name, PAYMENT_DEVICE_STATUS is omitted.
                    dStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
                    dStatus.setPinPadName(this.properties.getPinPadName());
                    if (this.properties.getBluetoothDeviceId() != null && !this.properties.getBluetoothDeviceId().isEmpty())
                        dStatus.setBluetoothDeviceId(this.properties.getBluetoothDeviceId());

                    response.add("PAYMENT_DEVICE_STATUS", ChipDnaMobileSerializer.serialize(dStatus));
                }
            }

            // Firmware keys need a pin pad whose device has a non-empty name, and this check runs
            // before the filter checks. A null device or name throws into the generic failure.
            if (pinPad != null && !pinPad.device.getName().isEmpty()) {
                FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(pinPad.device.getName());
                // The detailed update status is added only when an update is available.
                // FIRMWARE_UPDATE_AVAILABLE itself is always "True" or "False".
                if (isStatusKeyFiltered(isFiltering, p, "FIRMWARE_UPDATE_STATUS")) {
                    if (firmwareUpdateProperty.isFirmwareUpdateAvailable())
                        response.add("FIRMWARE_UPDATE_STATUS", ChipDnaMobileSerializer.serialize(firmwareUpdateProperty.getFirmwareUpdateStatus()));
                }

                if (isStatusKeyFiltered(isFiltering, p, "FIRMWARE_UPDATE_AVAILABLE"))
                    response.add("FIRMWARE_UPDATE_AVAILABLE", (firmwareUpdateProperty.isFirmwareUpdateAvailable()) ? "True" : "False");
            }

            if (isStatusKeyFiltered(isFiltering, p, "REQUEST_QUEUE_STATUS")) {
                try {
                    // A failure here sets the error message while RESULT stays True and the
                    // remaining sections still run.
                    RequestQueueStatus reqQueueStatus = this.lockManager.getRequestQueueStatus();
                    response.add("REQUEST_QUEUE_STATUS", ChipDnaMobileSerializer.serialize(reqQueueStatus));
                } catch (ChipDnaMobileException ex) {
                    response.setErrorMessage(ex.getChipDnaMobileErrorCode().getErrorString());
                }
            }

            if (isStatusKeyFiltered(isFiltering, p, "TMS_STATUS")) {
                TmsStatus tmsStatus = ConfigStore.getInstance().getTmsStatus();
                response.add("TMS_STATUS", ChipDnaMobileSerializer.serialize(tmsStatus));
            }

            // An explicit opt-in outside the filter mechanism: the value must be "True" whether or
            // not filtering is on. Because the key is not whitelisted,
            // {PAYMENT_PLATFORM_TEST=True} alone returns the full status plus the platform status.
            if (p.containsKey("PAYMENT_PLATFORM_TEST") && "True".equalsIgnoreCase(p.getValue("PAYMENT_PLATFORM_TEST"))) {
                PaymentPlatformStatus platformStatus = getPaymentPlatformStatus();
                response.add("PAYMENT_PLATFORM_STATUS", ChipDnaMobileSerializer.serialize(platformStatus));
            }

            if (isStatusKeyFiltered(isFiltering, p, "TERMINAL_STATUS")) {
                // check the terminal status
                TerminalStatus terminalStatus = buildTerminalStatus();
                // The terminal status is built on every unfiltered or TERMINAL_STATUS-selected
                // call and serialized into one value.
                response.add("TERMINAL_STATUS", ChipDnaMobileSerializer.serialize(terminalStatus));
            }

            // Credential and identifier fields are added only when set. CLIENT_ID and
            // CLIENT_SECRET also require a non-empty value.
            if (isStatusKeyFiltered(isFiltering, p, "CLIENT_ID")) {
                if (this.properties.getClientId() != null && !this.properties.getClientId().isEmpty())
                    response.add("CLIENT_ID", this.properties.getClientId());
            }

            if (isStatusKeyFiltered(isFiltering, p, "CLIENT_SECRET")) {
                if (this.properties.getClientSecret() != null && !this.properties.getClientSecret().isEmpty())
                    response.add("CLIENT_SECRET", this.properties.getClientSecret());
            }

            if (isStatusKeyFiltered(isFiltering, p, "POS_GUID")) {
                if (this.properties.getPosGuid() != null) {
                    response.add("POS_GUID", this.properties.getPosGuid());
                }
            }

            if (isStatusKeyFiltered(isFiltering, p, "TAP_TO_MOBILE_POI_IDENTIFIER")) {
                if (this.properties.getTapToMobilePoiIdentifier() != null) {
                    response.add("TAP_TO_MOBILE_POI_IDENTIFIER", this.properties.getTapToMobilePoiIdentifier());
                }
            }

            Timber.i("getStatus response: %s", response.toLogString());
            return response;
        } catch (Exception ex) {
            Parameters exceptionResponse = new Parameters();
            exceptionResponse.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            exceptionResponse.add("RESULT", "False");
            Timber.w(ex, "getStatus response: %s", exceptionResponse.toLogString());
            return exceptionResponse;
        }
    }

    /**
     *Get merchant data for the current integration
     * Use this function to obtain merchant data for the current integration
     */
    @Override
    public Parameters getMerchantData(Parameters p) {
        // Returns RESULT True with a serialized MERCHANT_DATA value. Otherwise it returns RESULT
        // False with a registration, configuration or generic error.
        Parameters response = new Parameters();

        try {
            if(p == null) {
                p = new Parameters();
            }

            Timber.i("getMerchantData: %s", p.toLogString());

            // check for a referral registration token
            if (this.properties.isRegistrationRequired()) {
                // Refuses only when registration is required and a non-empty token is present.
                // Required registration with no token falls through to the configuration check.
                if (this.properties.getRegistrationToken() != null &&
                        this.properties.getRegistrationToken().length() > 0) {

                    response.add("RESULT", "False");
                    response.setErrorMessage(TransactionErrorCode.RegistrationRequired.getErrorString());
                    Timber.i("getMerchantData response: %s", response.toLogString());
                    return response;
                }
            }

            // Runs before buildMerchantData, so a ConfigurationException stops the call before any
            // MERCHANT_DATA is added.
            checkConfiguration();

            response.add("MERCHANT_DATA", ChipDnaMobileSerializer.serialize(buildMerchantData()));
            response.add("RESULT", "True");

            Timber.i("getMerchantData response: %s", response.toLogString());
            return response;
        } catch (ConfigurationException ex) {
            Parameters exceptionResponse = new Parameters();
            exceptionResponse.setErrorMessage(ex.getErrorCode().getErrorString());
            exceptionResponse.add("RESULT", "False");

            Timber.i("getMerchantData response: %s", exceptionResponse.toLogString());
            return exceptionResponse;
        } catch (Exception ex) {
            Parameters exceptionResponse = new Parameters();
            exceptionResponse.setErrorMessage(ChipDnaMobileErrorCode.UnexpectedChipDnaError.getErrorString());
            exceptionResponse.add("RESULT", "False");

            Timber.w(ex, "getMerchantData response: %s", exceptionResponse.toLogString());
            return exceptionResponse;
        }
    }
}
