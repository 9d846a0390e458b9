/*
 * Implements a payment device that settles cash and cheque transactions with the server through
 * CardEaseXML requests, records each accepted one in the transaction register, and reports the
 * outcome to listeners as a Parameters map. When the server cannot be reached and offline
 * processing is allowed, the request is queued in the register for later sending. When the
 * register write fails, the code tries to void the server-side transaction and reports the result
 * as declined. Configuration checks (TMS, currency, firmware, gratuity) turn settings into
 * ConfigurationException codes. Listener callbacks go into a list guarded by a shared monitor, and
 * a waiting thread is woken on each change.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.CardEaseXMLRequestException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import kotlin.Unit;

import timber.log.Timber;

class ChipDnaStandardDevice implements IChipDnaMobile {

    /**
     * When set, setGratuityEnabled refuses to run and throws InvalidInstanceException.
     */
    private boolean isDirty;

    /**
     * Source of currency, merchant accounts, server URL, timeout and mode flags read by every
     * transaction and check below.
     */
    private ChipDnaMobileProperties properties;

    /**
     * Cleared by stopCallbacksThread under the monitor. It is volatile so a thread reading it
     * outside the lock still sees the change.
     */
    private volatile boolean callbackThreadNeeded;

    /**
     * Appended to by addCallback only while holding listenerCallbackMonitor.
     */
    private volatile List<ListenerCallback> listenerCallbacks;

    /**
     * Lock and wait/notify object shared by addCallback and stopCallbacksThread.
     */
    private final Object listenerCallbackMonitor;

    /**
     * Processes a Cash or Cheque transaction
     * @param amount the transaction amount
     * @param reference the user reference
     * @param processType ProcessTypeEnum.CASH or the cheque process type
     * @param transactionType the transaction type, e.g. TransactionTypeEnum.SALE
     */
    private void processCashChequeTransaction(final String amount, final String reference,
                                              final ProcessTypeEnum processType, final TransactionTypeEnum transactionType) {
        // The whole request runs on a new thread, so the caller returns at once. The outcome
        // arrives only through notifyTransactionFinishedListener, and each path below ends in
        // exactly one such call.
        Thread transactionThread = new Thread() {
            @Override
            public void run() {
                String paymentMethod;

                // Any process type other than CASH is reported as CHEQUE.
                if (processType == ProcessTypeEnum.CASH) {
                    paymentMethod = "CASH";
                } else {
                    paymentMethod = "CHEQUE";
                }

                // Get the merchant name so it can be returned with the result.
                MerchantAccount merchantAccount = properties.getMerchantAccounts().findMerchantAccountByPaymentMethod(
                        PaymentMethod.Card, properties.getCurrency());
                // The account is looked up for the Card payment method and the current currency.
                // The name stays null if either the account or its details are missing.
                final String merchantName = merchantAccount != null && merchantAccount.getMerchantDetails() != null ?
                        merchantAccount.getMerchantDetails().getMerchantName() : null;

                String requestXML = null;
                RequestResponse response = null;
                OnlineResult result = null;
                // Stays false unless the offline check below passes. An Empty result without
                // offline storage therefore falls through to the final else branch.
                boolean storeOffline = false;

                // The previous transaction's details are cleared before this attempt, so a failed
                // attempt cannot leave stale details behind. A failure to clear them is ignored.
                try {
                    // Reset last completed transaction details.
                    properties.setLastCompletedTransactionDetails(null);
                } catch(ChipDnaMobileException ignored) {
                }

                CardEaseXML cardEaseXML = new CardEaseXML(properties);

                // Generate Cash/Cheque Request Xml
                try {
                    // If the request XML cannot be built, the server is never contacted and the
                    // transaction is reported as DECLINED with ServerRequestError.
                    requestXML = cardEaseXML.generateCashChequeRequestXML(amount,
                            reference,
                            processType,
                            transactionType);
                } catch(CardEaseXMLRequestException cardEaseXMLRequestException) {
                    Parameters errorParameters = new Parameters();
                    errorParameters.addError(TransactionErrorCode.ServerRequestError.getErrorString());
                    errorParameters.add("TRANSACTION_RESULT", "DECLINED");
                    errorParameters.add("PAYMENT_METHOD", paymentMethod);
                    errorParameters.add("USER_REFERENCE", reference);
                    errorParameters.add("MERCHANT_NAME", merchantName);
                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(errorParameters);
                    return;
                }

                // Perform actual request
                response = cardEaseXML.performRequest(requestXML);
                result = response.getOnlineResultCode();

                // An empty result means the server was not reached; store offline if supported and storage allows.
                if (requestXML != null && requestXML.length() > 0 &&
                        result == OnlineResult.Empty && properties.isOfflineProcessingSupported()) {
                    try {
                        storeOffline = OfflineUtils.isStorageAvailableForAmount(amount);
                    } catch (ChipDnaMobileException e) {
                        storeOffline = false;
                    }
                }

                // A server approval and an offline-stored request both follow the approval path
                // and are written to the register.
                if(result == OnlineResult.Approved || storeOffline) {
                    // The server date is converted when possible. For example, if the response
                    // carries no usable date, as with an unreached server, the current time is
                    // formatted instead.
                    String registerEntryDate = TransactionUtils.convertDate(response.getDateTime());

                    if (registerEntryDate == null) {
                        registerEntryDate = TransactionUtils.formatDate(new Date());
                    }

                    // Here we create a new object for completed transaction tracking.
                    TransactionDetails details = new TransactionDetails(amount, 0L, properties.getCurrency(),
                            null, response.getCardEaseReference(), null, null, null, registerEntryDate,
                            TransactionResultEnum.Approved, TransactionStateEnum.Committed, processType, transactionType, null);
                    String tii = properties.getTerminalIdentifierIssuerIdentificationNumber();
                    details.setTerminalIdentifier(tii);

                    try {
                        properties.setLastCompletedTransactionDetails(details);
                    } catch(ChipDnaMobileException ignored) {
                    }

                    // The receipt built from these details is only passed to the listener on the
                    // success path.
                    ReceiptData receiptData = new ReceiptData(details, false);

                    TransactionRegisterEntry registerEntry = new TransactionRegisterEntry();
                    registerEntry.setUserRef(reference);
                    registerEntry.setAmount(amount);
                    registerEntry.setGratuity("0");
                    // The register entry is stamped with the current time, separately from the
                    // date kept in the details.
                    registerEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                    registerEntry.setCurrency(properties.getCurrency());
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    registerEntry.setTransactionType(transactionType);
                    registerEntry.setTransactionDetails(details);

                    // LIVE takes precedence over DEV, and STAGING is the fallback when neither
                    // flag is set.
                    if (properties.isLiveMode()) {
                        registerEntry.setEnvironment("LIVE");
                    } else if (properties.redirectToDevEnabled()) {
                        registerEntry.setEnvironment("DEV");
                    } else {
                        registerEntry.setEnvironment("STAGING");
                    }

                    // On this path Empty means the request was stored offline, so it is recorded
                    // as Approved alongside a real server approval.
                    if(result == OnlineResult.Approved || result == OnlineResult.Empty) {
                        registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
                    } else {
                        registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
                    }

                    // The original request XML is kept so it can be resent later. SALE becomes an
                    // Offline request and every other type a Refund.
                    if(result == OnlineResult.Empty) {
                        OfflineQueueEntry queueEntry = new OfflineQueueEntry();
                        queueEntry.setRequestXml(requestXML);
                        queueEntry.setUserRef(reference);
                        queueEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                        queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);

                        if(transactionType == TransactionTypeEnum.SALE) {
                            queueEntry.setType(OfflineRequest.OfflineRequestType.Offline);
                        } else {
                            queueEntry.setType(OfflineRequest.OfflineRequestType.Refund);
                        }

                        // The server URL and timeout are captured when the entry is queued rather
                        // than read again when it is sent.
                        queueEntry.setServerUrl(properties.getServerUrl());
                        queueEntry.setTimeout(properties.getServerTimeout());

                        registerEntry.setOfflineRequest(queueEntry);
                    }

                    ChipDnaMobileErrorCode error = null;

                    try {
                        DatabaseHelper.fetch().addTransactionRegisterEntry(registerEntry);
                    } catch (ChipDnaMobileException e) {
                        error = e.getChipDnaMobileErrorCode();
                    }

                    // When the register write fails, the outcome is always reported as DECLINED,
                    // whatever the server said. TRANSACTION_STATE then tells what became of the
                    // money.
                    if(error != null) {
                        Parameters errorParameters = new Parameters();
                        List<AbstractChipDnaMobileErrorCode> errors = response.getErrorCodes();

                        if(errors != null && !errors.isEmpty()) {
                            for(AbstractChipDnaMobileErrorCode errorCode : errors) {
                                errorParameters.addError(errorCode.getErrorString());
                            }
                        }

                        // Request finished but we did not store record to register
                        // Try to reverse the transaction

                        if(storeOffline) {
                            errorParameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                        } else {
                            String voidRequest = null;

                            try {
                                // The void targets the approved transaction by its reference and
                                // transaction id.
                                voidRequest = cardEaseXML.generateVoidRequestXML(response.getCardEaseReference(),
                                        response.getTransactionId(), null, null, null);
                            } catch(CardEaseXMLRequestException cardEaseXMLRequestException) {
                                // If the void XML cannot be built, the error is only printed and
                                // voidRequest stays null.
                                cardEaseXMLRequestException.printStackTrace();
                            }

                            RequestResponse rr = cardEaseXML.performRequest(voidRequest);
                            // An approved void gives VOIDED. An unreached server with offline
                            // support queues the void instead, and any other outcome gives
                            // UNCOMMITTED_VOID.
                            if(rr.getOnlineResultCode() == OnlineResult.Approved) {
                                errorParameters.add("TRANSACTION_STATE", "VOIDED");
                            } else if (voidRequest != null && voidRequest.length() > 0 &&
                                    rr.getOnlineResultCode() == OnlineResult.Empty && properties.isOfflineProcessingSupported()) {
                                // Here we queue the void in case we don't have connection.
                                OfflineQueueEntry queueEntry = new OfflineQueueEntry();
                                // The queued void replaces the entry's offline request, and the
                                // entry is marked Voided before the register write is tried again.
                                queueEntry.setRequestXml(voidRequest);
                                queueEntry.setUserRef(reference);
                                queueEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                                queueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);

                                if(transactionType == TransactionTypeEnum.SALE) {
                                    queueEntry.setType(OfflineRequest.OfflineRequestType.Offline);
                                } else {
                                    queueEntry.setType(OfflineRequest.OfflineRequestType.Refund);
                                }

                                queueEntry.setServerUrl(properties.getServerUrl());
                                queueEntry.setTimeout(properties.getServerTimeout());

                                registerEntry.setOfflineRequest(queueEntry);
                                registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Voided);

                                // Reset so that only the outcome of the second write decides the
                                // state. If that write succeeds, no TRANSACTION_STATE key is
                                // added.
                                error = null;

                                try {
                                    DatabaseHelper.fetch().addTransactionRegisterEntry(registerEntry);
                                } catch (ChipDnaMobileException e) {
                                    error = e.getChipDnaMobileErrorCode();
                                }

                                if(error != null) {
                                    // Reversal was not successful as we couldn't store it in register
                                    errorParameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                                }
                            } else {
                                errorParameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                            }
                        }

                        errorParameters.add("TRANSACTION_RESULT", "DECLINED");
                        errorParameters.add("PAYMENT_METHOD", paymentMethod);
                        errorParameters.add("USER_REFERENCE", reference);
                        errorParameters.add("MERCHANT_NAME", merchantName);

                        ChipDnaStandardDevice.this.notifyTransactionFinishedListener(errorParameters);
                        return;
                    }

                    // Approved result with receipt data, turned into listener keys by
                    // getTransactionResultParameters.
                    TransactionResult transactionResult = new TransactionResult(TransactionResultEnum.Approved,
                            response.getCardEaseReference(),
                            amount,
                            TransactionUtils.getDateTime(response, new Date()),
                            TransactionUtils.getDateTimeUTC(response),
                            receiptData,
                            properties.getCurrency());

                    Parameters parameters = getTransactionResultParameters(transactionResult);

                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", reference);
                    parameters.add("MERCHANT_NAME", merchantName);

                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(parameters);
                } else if(result == OnlineResult.Declined) {
                    // A declined result carries no receipt data. The server's error codes are
                    // appended after the mapped keys.
                    TransactionResult transactionResult = new TransactionResult(TransactionResultEnum.Declined,
                            response.getCardEaseReference(),
                            amount,
                            TransactionUtils.getDateTime(response, new Date()),
                            TransactionUtils.getDateTimeUTC(response),
                            null,
                            properties.getCurrency());

                    Parameters parameters = getTransactionResultParameters(transactionResult);

                    List<AbstractChipDnaMobileErrorCode> errors = response.getErrorCodes();

                    if(errors != null && !errors.isEmpty()) {
                        for(AbstractChipDnaMobileErrorCode errorCode : errors) {
                            parameters.addError(errorCode.getErrorString());
                        }
                    }

                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", reference);
                    parameters.add("MERCHANT_NAME", merchantName);

                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(parameters);
                } else {
                    // Any other result, such as Empty without offline storage, produces no
                    // TRANSACTION_RESULT key, only the errors and identifying fields.
                    Parameters parameters = new Parameters();
                    List<AbstractChipDnaMobileErrorCode> errors = response.getErrorCodes();

                    if(errors != null && !errors.isEmpty()) {
                        for(AbstractChipDnaMobileErrorCode errorCode : errors) {
                            parameters.addError(errorCode.getErrorString());
                        }
                    }

                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", reference);
                    parameters.add("MERCHANT_NAME", merchantName);

                    ChipDnaStandardDevice.this.notifyTransactionFinishedListener(parameters);
                }
            }
        };

        transactionThread.start();
    }

    /**
     * Maps a TransactionResult onto named listener keys. A null result yields an empty Parameters,
     * and optional fields are added only when present and non-empty.
     */
    private Parameters getTransactionResultParameters(TransactionResult transactionResult) {
        Parameters parameters = new Parameters();

        if(transactionResult != null) {
            // Only these three results set TRANSACTION_RESULT, and any other value leaves the key
            // absent.
            switch(transactionResult.transactionResult()) {
                case Approved:
                    parameters.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case PartialApproval:
                    parameters.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Declined:
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    break;
            }

            // AMOUNT is added unconditionally for a non-null result.
            parameters.add("AMOUNT", transactionResult.amount());

            if(transactionResult.cardEaseReference() != null && transactionResult.cardEaseReference().length() > 0) {
                parameters.add("CARD_EASE_REFERENCE", transactionResult.cardEaseReference());
            }

            if(transactionResult.dateTime() != null && transactionResult.dateTime().length() > 0) {
                // The format key travels with the local date so that the receiver can parse it.
                parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                parameters.add("TRANSACTION_DATE_TIME", transactionResult.dateTime());
            }

            if(transactionResult.dateTimeUTC() != null && transactionResult.dateTimeUTC().length() > 0) {
                // Prevents a second DATE_TIME_FORMAT entry when both local and UTC times are
                // present.
                if(!parameters.containsKey("DATE_TIME_FORMAT")) {
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }

                parameters.add("TRANSACTION_DATE_TIME_UTC", transactionResult.dateTimeUTC());
            }

            // Receipt keys appear only when the receipt has at least one field. The customer text
            // uses false and the merchant text uses true.
            if(transactionResult.getReceiptData() != null && transactionResult.getReceiptData().getAllFields().size() > 0) {
                parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(transactionResult.getReceiptData().getAllFields()));
                parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", transactionResult.getReceiptData().getPreformattedReceiptText(false));
                parameters.add("PREFORMATTED_MERCHANT_RECEIPT", transactionResult.getReceiptData().getPreformattedReceiptText(true));
            }

            if(transactionResult.getTransactionCurrency() != null) {
                // The currency is sent as its character code.
                parameters.add("CURRENCY", transactionResult.getTransactionCurrency().getCharCode());
            }

            if(transactionResult.getCardSchemeId() != null) {
                parameters.add("CARD_SCHEME_ID", transactionResult.getCardSchemeId().toString());
            }

            if(transactionResult.getAcquirerResponseCode() != null && transactionResult.getAcquirerResponseCode().length() > 0) {
                parameters.add("ACQUIRER_RESPONSE_CODE", transactionResult.getAcquirerResponseCode());
            }
        }

        return parameters;
    }

    /**
     * Returns the first failing TMS condition in priority order, or null when all pass. For
     * example, an application update being required together with a disabled terminal yields
     * ApplicationUpdateRequired.
     */
    private ConfigurationErrorCode getTmsChecksErrorCode() {
        TmsUpdateProperty tmsUpdateProperty = TmsUpdateProperty.fetch();

        if (tmsUpdateProperty.isApplicationUpdateRequired()) {
            return ConfigurationErrorCode.ApplicationUpdateRequired;
        } else if (tmsUpdateProperty.isConfigUpdateCritical() || tmsUpdateProperty.isStatusUpdateCritical()) {
            return ConfigurationErrorCode.TMSUpdateRequired;
        } else if(!tmsUpdateProperty.isTerminalEnabled()) {
            return ConfigurationErrorCode.TerminalDisabled;
        }

        return null;
    }

    /**
     * Turns a non-null TMS error code into a ConfigurationException and returns normally
     * otherwise.
     */
    private void performTmsChecks() throws ConfigurationException {
        ConfigurationErrorCode errorCode = getTmsChecksErrorCode();

        if(errorCode != null) {
            throw new ConfigurationException(errorCode);
        }
    }

    /**
     * A null currency and a currency not among the available currencies for this payment method
     * are reported with different error codes.
     */
    private void performCurrencyChecks(PaymentMethod paymentMethod, String currency) throws ConfigurationException {
        if(currency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSet);
        }

        Currency theCurrency = ChipDnaMobileUtils.findCurrency(currency, properties.getAvailableCurrencies(), paymentMethod);

        if(theCurrency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSupportedForPaymentMethod);
        }
    }

    /**
     * Fails only when an update is both available and critical. An available non-critical update
     * passes.
     */
    private void performFirmwareChecks() throws ConfigurationException {
        FirmwareUpdateProperty firmwareUpdateProperty = new FirmwareUpdateProperty(properties.getPinPadName());

        if(firmwareUpdateProperty.isFirmwareUpdateAvailable() && firmwareUpdateProperty.isFirmwareUpdateCritical()) {
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateRequired);
        }
    }

    /**
     * Queues a callback and wakes the thread waiting on the callback monitor.
     * @param listenerCallback interface used as a callback; null is ignored
     */
    @Override
    public void addCallback(ListenerCallback listenerCallback) {
        // Returns before taking the lock, so a null callback is never queued.
        if(listenerCallback == null) {
            return;
        }

        synchronized (listenerCallbackMonitor) {
            listenerCallbacks.add(listenerCallback);
            // Notify is called inside the synchronized block, as wait/notify requires, so a thread
            // waiting on the monitor wakes and sees the new entry.
            listenerCallbackMonitor.notify();
        }
    }

    /**
     * Clears the flag and wakes the waiting thread under the same lock, so the thread sees the
     * flag change as soon as it wakes.
     */
    private void stopCallbacksThread() {
        synchronized (listenerCallbackMonitor) {
            callbackThreadNeeded = false;
            listenerCallbackMonitor.notify();
        }
    }

    /**
     * Stores the requested tipping mode only when the configuration supports it, and throws a
     * mode-specific ConfigurationException otherwise.
     */
    private void setGratuityEnabled(ChipDnaMobileTippingEnum tippingEnum) throws ConfigurationException {
        if(isDirty) {
            throw new InvalidInstanceException();
        }

        ChipDnaMobileTippingEnum supportedGratuity = properties.isGratuitySupportAvailable();

        // None is always accepted, as is an exact match or support for Both. For example, OnDevice
        // against EndOfDay support throws OnDeviceTippingNotSupported, while EndOfDay against Both
        // support is stored.
        if (tippingEnum != supportedGratuity && tippingEnum != ChipDnaMobileTippingEnum.None && supportedGratuity != ChipDnaMobileTippingEnum.Both) {
            switch (tippingEnum) {
                case OnDevice:
                    throw new ConfigurationException(ConfigurationErrorCode.OnDeviceTippingNotSupported);
                case EndOfDay:
                    throw new ConfigurationException(ConfigurationErrorCode.EndOfDayTippingNotSupported);
                case Both:
                    throw new ConfigurationException(ConfigurationErrorCode.GratuityNotSupported);
            }
        } else {
            // The accepted mode is kept in the shared local properties singleton.
            ChipDnaMobileLocalProperties.INSTANCE.setTippingEnabled(tippingEnum);
        }
    }

    /**
     * Deletes register entries older than two configured cutoffs, and only when maintenance
     * settings exist and are enabled. A failure in one delete does not stop the other.
     */
    private void removeExpiredRegisterEntries(ChipDnaMobileProperties mobileProperties) {

        if (mobileProperties.getRegisterMaintenanceSettings() != null &&
                mobileProperties.getRegisterMaintenanceSettings().isEnabled()) {
            Timber.i("Register maintenance");

            RegisterMaintenanceSettings settings = mobileProperties.getRegisterMaintenanceSettings();
            DatabaseHelper dbHelper = DatabaseHelper.fetch();

            //Delete all the "Completed" registry entries that have passed the Completed Register Interval
            Calendar expiredCompletedDate = Calendar.getInstance();
            // The interval is subtracted from the current time. For example, an interval of 86400
            // seconds sets the cutoff to exactly one day before now.
            expiredCompletedDate.add(Calendar.SECOND, -settings.getCompletedRegisterIntervalInSeconds());
            String cutoffCompletedDate = OfflineUtils.convertDateToSdkDateString(expiredCompletedDate.getTime());
            try {
                Timber.i("Delete Completed Register Entries - Expiry Date [%s]", cutoffCompletedDate);
                // Only Completed entries older than the first cutoff are removed here.
                long rowsDeleted = dbHelper.deleteCompletedRegisterEntries(cutoffCompletedDate);
                Timber.i("Delete Completed Register Entries - Count = [%s]", rowsDeleted);
            } catch (ChipDnaMobileException e) {
                e.printStackTrace();
            }

            //Delete all the registry entries that have passed the Expired Register Interval
            Calendar expiredDate = Calendar.getInstance();
            // A second, independent cutoff, applied to all entries regardless of state.
            expiredDate.add(Calendar.SECOND, -settings.getExpiredRegisterIntervalInSeconds());
            String cutoffDate = OfflineUtils.convertDateToSdkDateString(expiredDate.getTime());

            try {
                Timber.i("Delete All Expired Register Entries - Expiry Date [%s]", cutoffDate);
                long rowsDeleted = dbHelper.deleteAllExpiredRegisterEntries(cutoffDate);
                Timber.i("Delete All Expired Register Entries - Count = [%s]", rowsDeleted);
            } catch (ChipDnaMobileException e) {
                Timber.w(e);
            }
        }
    }

    /**
     * Uses the payment type from the entry's details when one is present, and defaults to
     * PAYMENT_DEVICE for a null entry, missing details or a missing type.
     */
    private PaymentType getPaymentType(TransactionRegisterEntry registerEntry) {
        if(registerEntry != null &&
                registerEntry.getTransactionDetails() != null &&
                registerEntry.getTransactionDetails().getPaymentType() != null) {
           return registerEntry.getTransactionDetails().getPaymentType();
        }

        return PaymentType.PAYMENT_DEVICE;
    }

    /**
     * Returns kotlin Unit so it can serve as a Kotlin function-typed callback. It forwards the
     * success flag and error to onFinished.
     */
    private static Unit onTapToMobileConfigured(BiConsumer onFinished, Boolean withSuccess, String error) {
        Timber.i("TapToMobile configure - withSuccess ? %1s, error = %2s", withSuccess, error);
        String theError = error;
        // A failure reported without a message gets a fixed error text, so the consumer never
        // receives a failure with a null error.
        if (!withSuccess && error == null) {
            theError = "Unknown error during TTM configure";
        }
        onFinished.accept(withSuccess, theError);
        return kotlin.Unit.INSTANCE;
    }
}
