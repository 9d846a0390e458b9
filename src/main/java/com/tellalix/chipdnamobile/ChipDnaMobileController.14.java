/*
 * Sends cash or cheque transactions online on a worker thread and turns each outcome into a
 * Parameters result passed to notifyTransactionFinished. Approved results, and results kept for
 * later offline sending, are also written to TransactionRegister. Helper checks turn problems with
 * the terminal configuration, currency, firmware or tipping mode into ConfigurationException
 * codes. Callbacks are queued under callbackLock, whose notify wakes a waiting thread, and
 * applyProperties purges old register entries by age.
 */
package com.tellalix.chipdnamobile;
import android.content.Context;

import com.tellalix.CardEaseXMLRequestException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Implements CallbackHost so other code can queue ListenerCallback objects through addCallback.
 */
class ChipDnaMobileController implements CallbackHost {
    private static ChipDnaMobileController instance;

    /**
     * When true, applyTippingMode rejects every call with InvalidInstanceException.
     */
    private boolean invalidated;

    private ChipDnaMobileProperties properties;

    private Context context;

    /**
     * Reference to Pin Pad peripheral
     */
    private PinPad pinPad;

    /**
     * Reference to TapToMobile peripheral
     */
    private TapToMobile tapToMobile;

    /**
     * Callbacks queued by addCallback; additions happen under callbackLock, and volatile makes a
     * replaced list reference visible to other threads.
     */
    private volatile List<ListenerCallback> listenerCallbacks;

    /**
     * Monitor for listenerCallbacks and running; addCallback and clearCallbackPending both call
     * notify after changing state, so a thread waiting here wakes and re-checks.
     */
    private final Object callbackLock;

    /**
     * Cleared by clearCallbackPending under callbackLock; volatile so reads made outside the lock
     * still see the change.
     */
    private volatile boolean running;

    private ControllerState controllerState;

    private PaymentPlatformStatus paymentPlatformStatus = null;

    private static Hashtable<String, String> cache;

    static Object syncLock = new Object();

    static boolean debugEnabled;

    static final Timber.DebugTree debugTree = new Timber.DebugTree();

    static SharedHandler sharedHandler = null;

    static SharedMonitor sharedMonitor = null;

    /**
     * Listener sets; as HashSets, registering the same listener twice keeps a single entry.
     */
    private HashSet<IAvailablePinPadsListener> availablePinPadsListeners = new HashSet<>();
    private HashSet<IConnectAndConfigureFinishedListener> connectAndConfigureFinishedListeners = new HashSet<>();
    private HashSet<IConfigurationUpdateListener> configurationUpdateListeners = new HashSet<>();
    private HashSet<ISignatureVerificationListener> signatureVerificationListeners = new HashSet<>();
    private HashSet<IForceAcceptanceListener> forceAcceptanceListeners = new HashSet<>();
    private HashSet<IDeviceUpdateListener> deviceUpdateListeners = new HashSet<>();
    private HashSet<IUserNotificationListener> userNotificationListeners = new HashSet<>();

    private static final Pattern pattern = null;

    /**
     * Returns at once and does all work on a new thread; callers learn the outcome only through
     * notifyTransactionFinished, which is called exactly once on every path that finishes without
     * an exception.
     */
    private void processTransactionAsync(
        String cardEaseReference,
        String posReference,
        ProcessTypeEnum processType,
        TransactionTypeEnum transactionType
    ) {
        final ProcessTypeEnum finalProcessType = processType;
        final TransactionTypeEnum finalTransactionType = transactionType;

        Thread processTransactionThread = new Thread() {
            public void run() {
                // Any process type other than CASH is reported as CHEQUE.
                String paymentMethod = processType == ProcessTypeEnum.CASH ? "CASH" : "CHEQUE";

                MerchantAccount iacMerchantAccount = properties.jk().TQ(PaymentMethod.Card, properties.og());

                String iacMerchantName = null;

                // The merchant name stays null when no account or nested value is found, yet
                // MERCHANT_NAME is still added on every path.
                if (iacMerchantAccount != null && iacMerchantAccount.TQ() != null)
                    iacMerchantName = iacMerchantAccount.TQ().EL();

                // Clears the stored transaction details before sending; a ChipDnaMobileException
                // here is ignored so the request still goes out.
                try {
                    properties.TQ((TransactionDetails) null);
                } catch (ChipDnaMobileException ex) { }

                OnlineRequestSender onlineRequestSender = new OnlineRequestSender(properties);

                String requestData = null;

                // If the request cannot be built, the transaction is reported as DECLINED with
                // ServerRequestError, and nothing is sent or stored.
                try {
                    requestData = onlineRequestSender.TQ(
                        cardEaseReference,
                        posReference,
                        finalProcessType,
                        finalTransactionType
                    );
                } catch (CardEaseXMLRequestException error) {
                    Parameters parameters = new Parameters();

                    parameters.TQ(TransactionErrorCode.ServerRequestError.getErrorString());
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    parameters.add("PAYMENT_METHOD", paymentMethod);
                    parameters.add("USER_REFERENCE", posReference);
                    parameters.add("MERCHANT_NAME", iacMerchantName);

                    notifyTransactionFinished(parameters);
                    return;
                }

                // The OnlineResult taken from response.mm() selects the branch below.
                RequestResponse response = onlineRequestSender.TQ(requestData);
                OnlineResult onlineResult = response.mm();

                Parameters parameters;

                boolean saveOfflineRequest = false;

                // Offline fallback: DateFormatter.rE is consulted only when request data exists,
                // the result is Empty and properties.Wa() is true; an exception from it counts as
                // false.
                if (
                    requestData != null
                        && requestData.length() > 0
                        && onlineResult == OnlineResult.Empty
                        && properties.Wa()
                ) {
                    try {
                        saveOfflineRequest = DateFormatter.rE(cardEaseReference);
                    } catch (ChipDnaMobileException x) {
                        saveOfflineRequest = false;
                    }
                }

                // Both an online approval and an Empty result kept for offline sending are
                // committed locally, whereas Empty with saveOfflineRequest false drops to the
                // final else and reports only the response's error strings.
                if (onlineResult == OnlineResult.Approved || saveOfflineRequest) {
                    // Uses the response's timestamp, falling back to the current time when
                    // AmountFormatter.zv returns null.
                    String commitTimestamp = AmountFormatter.zv(response.iW());

                    if (commitTimestamp == null)
                        commitTimestamp = AmountFormatter.TQ(new Date());

                    // Recorded as Approved and Committed even when the transaction is only kept
                    // for offline sending.
                    TransactionDetails transactionDetails = new TransactionDetails(
                        cardEaseReference,
                        0L,
                        properties.og(),
                        null,
                        response.XO(),
                        null,
                        null,
                        null,
                        commitTimestamp,
                        TransactionResultEnum.Approved,
                        TransactionStateEnum.Committed,
                        finalProcessType,
                        finalTransactionType,
                        null
                    );

                    transactionDetails.m(properties.Su());

                    // A store failure is ignored; the register write below still happens.
                    try {
                        properties.TQ(transactionDetails);
                    } catch (ChipDnaMobileException e) { }

                    ReceiptBuilder2 receiptBuilder = new ReceiptBuilder2(transactionDetails, false);

                    // Entry persisted by TransactionRegister, holding both references, the string
                    // "0" via dY, the current date, the type and the transaction details.
                    TransactionRegisterEntry transactionRegisterEntry = new TransactionRegisterEntry();

                    transactionRegisterEntry.cL(posReference);
                    transactionRegisterEntry.zv(cardEaseReference);
                    transactionRegisterEntry.dY("0");
                    transactionRegisterEntry.EL(DateFormatter.EL(new Date()));
                    transactionRegisterEntry.TQ(properties.og());
                    transactionRegisterEntry.TQ(TransactionRegisterEntry.TransactionState.Confirmed);
                    transactionRegisterEntry.TQ(finalTransactionType);

                    transactionRegisterEntry.TQ(transactionDetails);

                    // Environment label: LIVE when properties.De() is true, otherwise DEV when
                    // properties.tA() is true, otherwise STAGING.
                    if (properties.De())
                        transactionRegisterEntry
                            .rE("LIVE");
                    else if(properties.tA())
                        transactionRegisterEntry
                            .rE("DEV");
                    else
                        transactionRegisterEntry
                            .rE("STAGING");

                    // An Empty result reaches this point only when saveOfflineRequest is true, so
                    // it is registered as Approved.
                    if (onlineResult == OnlineResult.Approved || onlineResult == OnlineResult.Empty)
                        transactionRegisterEntry.TQ(TransactionRegisterEntry.TransactionResult.Approved);
                    else
                        transactionRegisterEntry.TQ(TransactionRegisterEntry.TransactionResult.Declined);

                    // For an Empty result, the original request data is queued as Pending so it
                    // can be resent later; SALE queues as Offline and every other type as Refund.
                    if (onlineResult == OnlineResult.Empty) {
                        OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();

                        offlineQueueEntry.cL(requestData);
                        offlineQueueEntry.dY(posReference);
                        offlineQueueEntry.TQ(DateFormatter.EL(new Date()));
                        offlineQueueEntry.TQ(
                            OfflineQueueEntry.OfflineRequestState.Pending
                        );
                        offlineQueueEntry.TQ(
                            finalTransactionType == TransactionTypeEnum.SALE
                                ? OfflineRequest.OfflineRequestType.Offline
                                : OfflineRequest.OfflineRequestType.Refund
                        );

                        offlineQueueEntry.zv(properties.Fd());
                        offlineQueueEntry.TQ(properties.JB());

                        transactionRegisterEntry.TQ(offlineQueueEntry);
                    }

                    ChipDnaMobileErrorCode errorCode = null;

                    // If this register write fails, an otherwise approved transaction is reported
                    // as DECLINED below.
                    try {
                        TransactionRegister.EL().TQ(transactionRegisterEntry);
                    } catch (ChipDnaMobileException ex) {
                        errorCode = ex.getChipDnaMobileErrorCode();
                    }

                    // Register write failed: the response's error strings are collected first, and
                    // the outcome then depends on whether the server approved the transaction or
                    // it was only kept offline.
                    if (errorCode != null) {
                        parameters = new Parameters();

                        if (response.LO() != null && response.LO().isEmpty() == false)
                            for (AbstractChipDnaMobileErrorCode errorCodeX: response.LO())
                                parameters.TQ(errorCodeX.getErrorString());

                        // An offline-kept transaction never reached server approval, so it is only
                        // marked UNCOMMITTED and no void is sent.
                        if (saveOfflineRequest)
                            parameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                        else {
                            // Server-approved but not recorded locally: a void request built from
                            // response.XO() and response.CA() is sent to reverse the server
                            // approval.
                            String voidRequestData = null;

                            try {
                                voidRequestData = onlineRequestSender.TQ(
                                    response.XO(),
                                    response.CA(),
                                    null,
                                    null,
                                    null
                                );
                            } catch (CardEaseXMLRequestException e) {
                                e.printStackTrace();
                            }

                            RequestResponse voidResponse = onlineRequestSender.TQ(voidRequestData);

                            // If the void is Approved, the state is VOIDED. If it is Empty and
                            // offline sending is allowed, the void is queued on the register
                            // entry, which is marked Voided and written again; UNCOMMITTED_VOID is
                            // added only if that write fails, and no state is added if it
                            // succeeds. Any other result gives UNCOMMITTED_VOID.
                            if (voidResponse.mm() == OnlineResult.Approved)
                                parameters.add("TRANSACTION_STATE", "VOIDED");
                            else if (
                                voidRequestData != null
                                    && voidRequestData.length() > 0
                                    && voidResponse.mm() == OnlineResult.Empty
                                    && properties.Wa()
                            ) {
                                OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();

                                offlineQueueEntry.cL(voidRequestData);
                                offlineQueueEntry.dY(posReference);
                                offlineQueueEntry.TQ(DateFormatter.EL(new Date()));
                                offlineQueueEntry.TQ(
                                    OfflineQueueEntry.OfflineRequestState.Pending
                                );
                                offlineQueueEntry.TQ(
                                    finalTransactionType == TransactionTypeEnum.SALE
                                        ? OfflineRequest.OfflineRequestType.Offline
                                        : OfflineRequest.OfflineRequestType.Refund
                                );

                                offlineQueueEntry.zv(properties.Fd());
                                offlineQueueEntry.TQ(properties.JB());

                                transactionRegisterEntry.TQ(offlineQueueEntry);
                                transactionRegisterEntry
                                    .TQ(TransactionRegisterEntry.TransactionResult.Voided);

                                // Reset so that only a failure of the second write is reported.
                                errorCode = null;

                                try {
                                    TransactionRegister.EL().TQ(transactionRegisterEntry);
                                } catch(ChipDnaMobileException ex) {
                                    errorCode = ex.getChipDnaMobileErrorCode();
                                }

                                if (errorCode != null)
                                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                            } else
                                parameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                        }

                        // The result is always DECLINED here, whatever TRANSACTION_STATE was added
                        // above.
                        parameters.add("TRANSACTION_RESULT", "DECLINED");
                        parameters.add("PAYMENT_METHOD", paymentMethod);
                        parameters.add("USER_REFERENCE", posReference);
                        parameters.add("MERCHANT_NAME", iacMerchantName);

                        notifyTransactionFinished(parameters);
                    } else {
                        // Success path: the approved result, with the receipt builder, goes
                        // through buildTransactionParameters.
                        TransactionResultData resultData = new TransactionResultData(
                                TransactionResultEnum.Approved,
                                response.XO(),
                                cardEaseReference,
                                AmountFormatter.TQ(response, new Date()),
                                AmountFormatter.TQ(response),
                                receiptBuilder,
                                properties.og()
                        );

                        parameters = buildTransactionParameters(resultData);
                        parameters.add("PAYMENT_METHOD", paymentMethod);
                        parameters.add("USER_REFERENCE", posReference);
                        parameters.add("MERCHANT_NAME", iacMerchantName);

                        notifyTransactionFinished(parameters);
                    }
                } else {
                    // Declined: no receipt builder is passed, so no receipt keys are added, and
                    // the response's error strings are appended.
                    if (onlineResult == OnlineResult.Declined) {
                        TransactionResultData resultData = new TransactionResultData(
                                TransactionResultEnum.Declined,
                                response.XO(),
                                cardEaseReference,
                                AmountFormatter.TQ(response, new Date()),
                                AmountFormatter.TQ(response),
                                null,
                                properties.og()
                        );

                        parameters = buildTransactionParameters(resultData);

                        if (response.LO() != null && response.LO().isEmpty() == false)
                            for (AbstractChipDnaMobileErrorCode errorCodeX: response.LO())
                                parameters.TQ(errorCodeX.getErrorString());

                        parameters.add("PAYMENT_METHOD", paymentMethod);
                        parameters.add("USER_REFERENCE", posReference);
                        parameters.add("MERCHANT_NAME", iacMerchantName);

                        notifyTransactionFinished(parameters);
                    } else {
                        // Any other result, such as Empty that is not kept offline, adds no
                        // TRANSACTION_RESULT key; only error strings and the three identifying
                        // keys are added.
                        parameters = new Parameters();

                        if (response.LO() != null && response.LO().isEmpty() == false)
                            for (AbstractChipDnaMobileErrorCode errorCode: response.LO())
                                parameters.TQ(errorCode.getErrorString());

                        parameters.add("PAYMENT_METHOD", paymentMethod);
                        parameters.add("USER_REFERENCE", posReference);
                        parameters.add("MERCHANT_NAME", iacMerchantName);

                        notifyTransactionFinished(parameters);
                    }
                }
            }
        };

        // Starts the worker, so the caller's thread is never blocked by network calls.
        processTransactionThread.start();
    }
    /**
     * Null input yields an empty Parameters. Optional keys are added only when their values are
     * non-null and, for strings, non-empty. DATE_TIME_FORMAT is added once even when both local
     * and UTC times are present.
     */
    private Parameters buildTransactionParameters(TransactionResultData resultData) {
        Parameters parameters = new Parameters();

        if (resultData != null) {
            // With no default case, any other result value adds no TRANSACTION_RESULT key.
            switch (resultData.tA()) {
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

            parameters.add("AMOUNT", resultData.Ut());

            if (resultData.Pb() != null && resultData.Pb().length() > 0)
                parameters.add("CARD_EASE_REFERENCE", resultData.Pb());

            if (resultData.og() != null && resultData.og().length() > 0) {
                parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                parameters.add("TRANSACTION_DATE_TIME", resultData.og());
            }

            if (resultData.Fp() != null && resultData.Fp().length() > 0) {
                if (parameters.containsKey("DATE_TIME_FORMAT") == false)
                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");

                parameters.add("TRANSACTION_DATE_TIME_UTC", resultData.Fp());
            }

            // Receipt keys need at least one item; TQ(false) and TQ(true) go under the customer
            // and merchant receipt keys respectively.
            if (resultData.Gf() != null && resultData.Gf().dY().size() > 0) {
                parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.TQ(resultData.Gf().dY()));
                parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", resultData.Gf().TQ(false));
                parameters.add("PREFORMATTED_MERCHANT_RECEIPT", resultData.Gf().TQ(true));
            }

            if (resultData.De() != null)
                parameters.add("CURRENCY", resultData.De().getCharCode());

            if (resultData.fG() != null)
                parameters.add("CARD_SCHEME_ID", resultData.fG().toString());

            if (resultData.lT() != null && resultData.lT().length() > 0)
                parameters.add("ACQUIRER_RESPONSE_CODE", resultData.lT());
        }

        return parameters;
    }

    /**
     * Checks run in a fixed order and the first failure wins: application update, then TMS update,
     * then disabled terminal; null means no problem was found.
     */
    private ConfigurationErrorCode validateTerminalConfiguration() {
        ConfigStore configStore = ConfigStore.cL();

        if (configStore.De())
            return ConfigurationErrorCode.ApplicationUpdateRequired;

        if (configStore.VT() || configStore.tA())
            return ConfigurationErrorCode.TMSUpdateRequired;

        if (!configStore.Fp())
            return ConfigurationErrorCode.TerminalDisabled;

        return null;
    }

    /**
     * Throws rather than returns, so callers abort with the specific error code.
     */
    private void checkConfiguration() throws ConfigurationException {
        ConfigurationErrorCode errorCode = validateTerminalConfiguration();

        if (errorCode != null)
            throw new ConfigurationException(errorCode);
    }

    /**
     * A null currency fails with CurrencyNotSet before any lookup; otherwise a null result from
     * ChipDnaMobileUtils.TQ means the currency is not supported for this payment method.
     */
    private void checkCurrencySupported(
        PaymentMethod paymentMethod,
        String currencyCode
    ) throws ConfigurationException {
        if (currencyCode == null)
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSet);

        if (ChipDnaMobileUtils.TQ(
            currencyCode,
            properties.Gf(),
            paymentMethod
        ) == null)
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSupportedForPaymentMethod);
    }

    /**
     * Only an update that is both available and critical blocks; an available but non-critical
     * update passes.
     */
    private void checkFirmwareUpdate() throws ConfigurationException {
        FirmwareUpdateProperty firmwareUpdateProperty =
            new FirmwareUpdateProperty(properties.rS());

        if (firmwareUpdateProperty.isFirmwareUpdateAvailable()
            && firmwareUpdateProperty.isFirmwareUpdateCritical()) {
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareUpdateRequired);
        }
    }

    /**
     * Null callbacks are ignored; others are appended under callbackLock, and one waiting thread
     * is woken.
     */
    @Override
    public void addCallback(ListenerCallback listenerCallback) {
        if (listenerCallback == null)
            return;

        synchronized (callbackLock) {
            listenerCallbacks.add(listenerCallback);
            callbackLock.notify();
        }
    }

    /**
     * Clears running under the lock and wakes a waiter so it sees the cleared flag.
     */
    private void clearCallbackPending() {
        synchronized (callbackLock) {
            running = false;
            callbackLock.notify();
        }
    }

    /**
     * The mode is accepted when it equals the supported source, is None, or the supported source
     * is Both. For example, supported OnDevice with requested EndOfDay throws
     * EndOfDayTippingNotSupported, and requested Both throws GratuityNotSupported.
     */
    private void applyTippingMode(ChipDnaMobileTippingEnum tippingMode) throws ConfigurationException {
        if (invalidated)
            throw new InvalidInstanceException();

        ChipDnaMobileTippingEnum tipSourceSupported = this.properties.OJ();

        if (tippingMode == tipSourceSupported
            || tippingMode == ChipDnaMobileTippingEnum.None
            || tipSourceSupported == ChipDnaMobileTippingEnum.Both) {
            ChipDnaMobileLocalProperties.INSTANCE.setTippingEnabled(tippingMode);
        } else {
            switch (tippingMode) {
                case OnDevice:
                    throw new ConfigurationException(
                        ConfigurationErrorCode.OnDeviceTippingNotSupported
                    );
                case EndOfDay:
                    throw new ConfigurationException(
                        ConfigurationErrorCode.EndOfDayTippingNotSupported
                    );
                case Both:
                    throw new ConfigurationException(
                        ConfigurationErrorCode.GratuityNotSupported
                    );
            }
        }
    }

    /**
     * Purges register entries only when properties.yr() is non-null and its TQ() is true;
     * otherwise it does nothing.
     */
    private void applyProperties(ChipDnaMobileProperties properties) {
        // Register Maintenance
        if (properties.yr() != null && properties.yr().TQ()) {
            Timber.i("Register maintenance");

            RegisterMaintenanceConfig registerMaintenanceConfig = properties.yr();
            TransactionRegister transactionRegister = TransactionRegister.EL();

            // Delete Completed Entries
            Calendar completedCalendar = Calendar.getInstance();

            // The cutoff is now minus registerMaintenanceConfig.EL() seconds; for example, 86400
            // gives a cutoff one day ago.
            completedCalendar
                .add(Calendar.SECOND, -registerMaintenanceConfig.EL());

            String subCompletedPurgeDate = DateFormatter.EL(completedCalendar.getTime());

            try {
                Timber.i("Delete Completed Register Entries - Expiry Date [" + subCompletedPurgeDate + "]");

                // A failure is logged and does not stop the second purge.
                long completedPurgeCount = transactionRegister.cL(subCompletedPurgeDate);

                Timber.i("Delete Completed Register Entries - Count = [" + completedPurgeCount + "]");
            } catch(ChipDnaMobileException ex) {
                ex.printStackTrace();
            }

            // Delete All Expired Entries
            Calendar expiredCalendar = Calendar.getInstance();

            // The second cutoff uses cL() seconds and a separate purge call on the register.
            expiredCalendar
                .add(Calendar.SECOND, -registerMaintenanceConfig.cL());

            String subExpiredPurgeDate = DateFormatter.EL(expiredCalendar.getTime());

            try {
                Timber.i("Delete All Expired Register Entries - Expiry Date [" + subExpiredPurgeDate + "]");

                long expiredPurgeCount = transactionRegister.EL(subExpiredPurgeDate);

                Timber.i("Delete All Expired Register Entries - Count = [" + expiredPurgeCount + "]");
            } catch(ChipDnaMobileException ex) {
                Timber.w(ex);
            }
        }
    }

    /**
     * Falls back to PAYMENT_DEVICE when the entry, its sw() value or that value's EL() is null.
     */
    private PaymentType getPaymentType(TransactionRegisterEntry entry) {
        if(
            entry != null
            && entry.sw() != null
            && entry.sw().EL() != null
        )
            return entry.sw().EL();
        else
            return PaymentType.PAYMENT_DEVICE;
    }

    /*
     * Passes the TapToMobile configure outcome on to the consumer, supplying a default
     * error message when the configure failed without one.
     */
    private static Unit configureTapToMobileResult (BiConsumer consumer, Boolean withSuccess, String withError) {
        Timber.i("TapToMobile configure - withSuccess ? %1s, error = %2s", withSuccess, withError);

        if (!withSuccess && withError == null) {
            withError = "Unknown error during TTM configure";
        }
        consumer.accept(withSuccess, withError);
        // Returns Unit.INSTANCE so the method fits a Kotlin function type that returns Unit.
        return Unit.INSTANCE;
    }
}
