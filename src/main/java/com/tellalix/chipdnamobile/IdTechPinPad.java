/*
 * PIN pad driver for ID TECH readers, reached over USB or Bluetooth LE through the vendor SDK's
 * reader object. The SDK owns the link and reports through IdTechListener, which turns its
 * callbacks into Actions; one action thread runs them in order: a card read goes online through
 * the gateway, the host's answer goes back to the reader, and the reader's final decision
 * completes the transaction and reports its result. Connection results come back through
 * IdTechConnectionListener; a connect with no answer times out on its own.
 */
package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.idtechproducts.device.IDTEMVData;
import com.idtechproducts.device.IDTMSRData;
import com.idtechproducts.device.IDTReader;
import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

class IdTechPinPad extends PinPad implements IdTechListener.IdTechConnectionListener {

    /**
     * What the action thread does next; the payload each type carries is given in IdTechListener.
     */
    enum ActionType {
        CheckMastercardContactlessRefundElseReset,
        CompleteMSRTransactionDeclined,
        CompleteTransactionDeclined,
        ProcessEmvCardRead,
        ProcessFallback,
        ProcessMagstripeCardRead,
        ProcessOfflineApproved,
        ProcessOnlineApproved,
        ProcessPartialApproval,
        ResetCardInterface,
        ResetContactlessCardInterface,
        SelectApplication,
        SelectTransactionLanguage,
        TransactionTerminated,
        TransactionTimeout
    }

    static class Action {
        final ActionType type;
        final Object payload;

        Action(ActionType type) {
            this(type, null);
        }

        Action(ActionType type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    /**
     * Runs queued actions one at a time on its own thread, so card events never run on the SDK's
     * thread and never overlap.
     */
    class ActionProcessor implements Runnable {
        private final LinkedBlockingQueue<Action> queue = new LinkedBlockingQueue<>();

        ActionProcessor() {
            Thread thread = new Thread(this, "IdTechActions");
            thread.setDaemon(true);
            thread.start();
        }

        void addAction(Action action) {
            queue.add(action);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    process(queue.take());
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    // The transaction cannot go on: it ends with a general error.
                    Timber.e(e, "ID TECH action failed");
                    if (!resultSent) {
                        resultSent = true;
                        reader.cancelTransaction();
                        errorSet.add(PaymentDeviceErrorCode.General);
                        notifyTransactionResult(null, null, errorSet);
                    }
                }
            }
        }
    }

    /** Seconds the reader waits for a card. */
    private static final int CARD_TIMEOUT = 60;

    private final int usbProductId;
    private final String bluetoothDeviceId;
    IDTReader reader;
    private IdTechListener listener;
    private ActionProcessor actionProcessor;
    private final Object connectResultLock = new Object();
    private boolean connectPending;
    private int connectAttempt;

    ArrayList<Application> applicationSelectionList;
    int numInsertAttempts;
    /**
     * Address of a BLE link this pin pad closed itself; while set, the SDK's late connect and
     * disconnect reports for it are not taken as news.
     */
    String lastBleIdtDevice;
    /** Set when the current transaction has reported its result. */
    private boolean resultSent;

    IdTechPinPad(String pinPadType, String bluetoothDeviceId, Context context, ConnectionType connectionType, int usbProductId) {
        super(pinPadType, bluetoothDeviceId, context, connectionType);
        this.usbProductId = usbProductId;
        this.bluetoothDeviceId = bluetoothDeviceId;
    }

    ActionProcessor getActionProcessor() {
        return actionProcessor;
    }

    @Override
    protected void connectDevice(int connectionDuration) throws PaymentDeviceException {
        startConnect(connectionDuration);
    }

    @Override
    protected void connectDevice(BluetoothManager bluetoothManager, int scanTimeout, int connectTimeout) throws PaymentDeviceException {
        // The SDK scans and then connects: the wait is the scan time (ms, 0 when none) plus the connect timeout.
        startConnect(scanTimeout + connectTimeout);
    }

    /**
     * Asks the SDK for the link and ends, success or not, in one notifyDeviceUpdateAsync: from
     * onConnected, or with ConnectionFailed when the SDK refuses or stays silent for the duration.
     */
    private void startConnect(int connectionDuration) throws PaymentDeviceException {
        if (actionProcessor == null) {
            actionProcessor = new ActionProcessor();
        }
        lastBleIdtDevice = null;
        // A listener reports one connect only, so each connect gets a new reader and listener.
        listener = new IdTechListener(this, this);
        reader = new IDTReader(listener);
        int attempt;
        synchronized (connectResultLock) {
            connectPending = true;
            attempt = ++connectAttempt;
        }
        boolean started = connectionType == ConnectionType.Usb ? reader.connectUsb(usbProductId) : reader.connectBle(bluetoothDeviceId);
        if (!started) {
            reportConnect(false);
            return;
        }
        Thread timer = new Thread(() -> {
            try {
                Thread.sleep(connectionDuration);
            } catch (InterruptedException ignored) {
            }
            synchronized (connectResultLock) {
                if (attempt != connectAttempt || !connectPending) {
                    return;
                }
                connectPending = false;
            }
            notifyDeviceUpdateAsync(false, PaymentDeviceErrorCode.ConnectionFailed);
        });
        timer.setDaemon(true);
        timer.start();
    }

    private void reportConnect(boolean connected) {
        synchronized (connectResultLock) {
            if (!connectPending) {
                return;
            }
            connectPending = false;
        }
        notifyDeviceUpdateAsync(connected, connected ? null : PaymentDeviceErrorCode.ConnectionFailed);
    }

    @Override
    public void onConnected() {
        reportConnect(true);
    }

    @Override
    public void onDisconnected() {
        reportConnect(false);
        super.onDisconnected();
    }

    /** The SDK reconnected a link this pin pad had closed: it is closed again. */
    @Override
    public void onUnexpectedConnect() {
        reader.disconnect();
    }

    @Override
    boolean isConnected() {
        return reader != null && reader.isConnected()
                && deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected;
    }

    @Override
    void close() {
        if (reader != null) {
            if (connectionType == ConnectionType.BluetoothLowEnergy) {
                // The SDK's own disconnect report is then ignored, so its receiver goes here.
                lastBleIdtDevice = bluetoothDeviceId;
                try {
                    context.unregisterReceiver(listener.bluetoothStateReceiver);
                } catch (IllegalArgumentException e) {
                    Timber.d("Bluetooth state receiver was not registered");
                }
            }
            reader.cancelTransaction();
            reader.disconnect();
        }
        onDisconnected();
    }

    @Override
    void disconnect() {
        close();
    }

    /** Answers on another thread: getPinPadInfo waits for the result only after this returns. */
    @Override
    protected void readPinPadInfo() {
        new Thread(() -> {
            if (!isConnected()) {
                onPinPadInfoReady(false, PaymentDeviceErrorCode.ConnectionFailed);
                return;
            }
            deviceStatus.setName(pinPadName);
            deviceStatus.setModel(reader.getModel());
            deviceStatus.setSerialNumber(reader.getSerialNumber());
            deviceStatus.setFirmwareVersion(reader.getFirmwareVersion());
            terminalProperties.setModel(deviceStatus.getModel());
            onPinPadInfoReady(true, null);
        }).start();
    }

    /** The reader keeps its own EMV configuration: there is nothing to load into it. */
    @Override
    protected void startConfigurationUpdate(boolean debugForceUpdate, boolean forceServerUpdate) {
        notifyConfigurationResult(true, null);
    }

    @Override
    protected void startTransactionFlow() {
        numInsertAttempts = 0;
        applicationSelectionList = null;
        resultSent = false;
        notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
        startReader();
    }

    @Override
    void startCardReadFlow() throws PaymentDeviceException {
        numInsertAttempts = 0;
        resultSent = false;
        checkList.cardDetailsOnly = true;
        notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
        if (!startReader()) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.UnableToStartGetCardDetails);
        }
    }

    /** Starts (or restarts) the reader's transaction with the amount in major units. */
    private boolean startReader() {
        reader.cancelTransaction();
        int exponent = properties.getCurrency().getExponent();
        double total = Long.parseLong(TransactionUtils.getTotalAmountMinor(amount, tipAmount)) / Math.pow(10, exponent);
        int type = transactionType == TransactionTypeEnum.REFUND ? 0x20 : 0x00;
        int status = reader.startTransaction(total, 0, exponent, type, CARD_TIMEOUT);
        if (status != 0) {
            Timber.w("Reader refused the transaction: %s", status);
            errorSet.add(status == 2 ? TransactionErrorCode.TransactionAlreadyInProgressError : TransactionErrorCode.TerminalNotReadyError);
            actionProcessor.addAction(new Action(ActionType.TransactionTerminated));
            return false;
        }
        notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
        return true;
    }

    @Override
    protected void startTransactionCheck() {
        if (checkList.cancelled) {
            actionProcessor.addAction(new Action(ActionType.TransactionTerminated));
        }
    }

    @Override
    protected void endTransactionFlow() {
        reader.cancelTransaction();
    }

    @Override
    void cancelTransaction() {
        checkList.cancelled = true;
        if (reader.cancelTransaction() == 0) {
            errorSet.add(TransactionErrorCode.MerchantTerminatedTransaction);
            actionProcessor.addAction(new Action(ActionType.TransactionTerminated));
        }
    }

    @Override
    void abortTransaction() {
        cancelTransaction();
    }

    @Override
    void continueTransaction(boolean forceAccept, String operatorPin) {
    }

    /** The reader has no display of its own to write to. */
    @Override
    void displayMessage(String errorMessage, int delay) throws PaymentDeviceException {
        throw new PaymentDeviceException(PaymentDeviceErrorCode.UnsupportedCommand);
    }

    @Override
    void clearText() {
    }

    private void process(Action action) {
        Timber.i("ID TECH action: %s", action.type);
        if (resultSent && action.type != ActionType.SelectTransactionLanguage) {
            Timber.d("Transaction already finished, action dropped");
            return;
        }
        switch (action.type) {
            case ProcessEmvCardRead:
                readCard((IDTEMVData) action.payload);
                break;
            case ProcessMagstripeCardRead:
                readSwipe((IDTMSRData) action.payload);
                break;
            case ProcessOnlineApproved:
            case ProcessOfflineApproved:
            case ProcessPartialApproval:
                addTags(((IDTEMVData) action.payload).unencryptedTags);
                finish(true);
                break;
            case CompleteTransactionDeclined:
                addTags(((IDTEMVData) action.payload).unencryptedTags);
                finish(false);
                break;
            case CompleteMSRTransactionDeclined:
                finish(false);
                break;
            case ResetCardInterface:
            case ResetContactlessCardInterface:
                startReader();
                break;
            case ProcessFallback:
                checkList.fallback = true;
                checkList.msrFallback = true;
                notifyUserNotification(UserNotification.MSRFallback);
                startReader();
                break;
            case CheckMastercardContactlessRefundElseReset:
                if (transactionType == TransactionTypeEnum.REFUND && isMasterCardContactless()) {
                    readCard((IDTEMVData) action.payload);
                } else {
                    startReader();
                }
                break;
            case SelectApplication:
                // The reader offers its own list and chooses when its timeout ends; the app is
                // told that selection is under way.
                notifyTransactionUpdate(TransactionUpdate.ApplicationSelectionStarted);
                break;
            case SelectTransactionLanguage:
                Timber.i("Reader chooses the transaction language");
                break;
            case TransactionTimeout:
                errorSet.add(TransactionErrorCode.TimeOutError);
                terminate();
                break;
            case TransactionTerminated:
                terminate();
                break;
            default:
                break;
        }
    }

    private void readCard(IDTEMVData data) {
        boolean contactless = data.msr_cardData != null && data.msr_cardData.isCTLS;
        interfaceType = contactless ? InterfaceType.ContactlessEMV : InterfaceType.ContactEMV;
        cardTags = new ArrayList<>();
        addTags(data.unencryptedTags);
        checkList.cardReadPending = false;
        if (checkList.cardDetailsOnly) {
            reader.cancelTransaction();
            resultSent = true;
            notifyCardDetails(maskedPan, lastTrack2, expiryDate, maskedPan != null, errorSet);
            notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
            return;
        }
        if (checkList.offline) {
            finish(true);
            return;
        }
        goOnline();
        if (resultSent) {
            return;
        }
        reader.completeTransaction(responseCode(), null);
    }

    private void readSwipe(IDTMSRData data) {
        interfaceType = InterfaceType.ContactMag;
        trackData = data.track2;
        accountNumber = data.track2;
        if (data.track2 != null && data.track2.contains("=")) {
            String pan = data.track2.substring(0, data.track2.indexOf('='));
            maskedPan = TransactionUtils.getMaskedPAN(pan, 6);
            expiryDate = data.track2.substring(pan.length() + 1, pan.length() + 5);
        }
        checkList.cardReadPending = false;
        if (checkList.cardDetailsOnly) {
            resultSent = true;
            notifyCardDetails(maskedPan, data.track2, expiryDate, maskedPan != null, errorSet);
            return;
        }
        if (!isExpiryValid(expiryDate)) {
            terminate();
            return;
        }
        resolveProcessType();
        goOnline();
        if (resultSent) {
            return;
        }
        finish(isHostApproved());
    }

    private void goOnline() {
        checkSurchargeAndAuthorise();
        if (checkList.cancelled) {
            terminate();
        }
    }

    /** The host's response code for the reader: tag 8A of the answer, else one matching its result. */
    private String responseCode() {
        if (authResponse.getIccTags() != null) {
            for (ICCTag tag : authResponse.getIccTags()) {
                if (tag.getID().equalsIgnoreCase("0x8a")) {
                    return ChipDnaMobileUtils.hexToAscii(tag.getValue());
                }
            }
        }
        switch (authResponse.getOnlineResultCode()) {
            case Approved:
            case PartialApproval:
                return "00";
            case VoiceReferralRequired:
                return "02";
            default:
                return "51";
        }
    }

    /** Adds the reader's tags to the card tags, replacing earlier values of the same tag. */
    private void addTags(Map<String, byte[]> tags) {
        for (Map.Entry<String, byte[]> entry : tags.entrySet()) {
            String id = "0x" + entry.getKey().toLowerCase(Locale.US);
            String value = Tlv.bytesToHex(toList(entry.getValue()), entry.getValue().length).toUpperCase(Locale.US);
            cardTags.removeIf(tag -> tag.getID().equalsIgnoreCase(id));
            cardTags.add(new ICCTag(id, value));
            if (id.equals("0x5a")) {
                maskedPan = TransactionUtils.getMaskedPAN(value, 6);
            } else if (id.equals("0x5f24")) {
                expiryDate = value.substring(0, 4);
            } else if (id.equals("0x57")) {
                lastTrack2 = value.replace('D', '=').replace("F", "");
            }
        }
    }

    private static ArrayList<Integer> toList(byte[] bytes) {
        ArrayList<Integer> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b & 0xff);
        }
        return list;
    }

    /** The transaction ends early: the reader stops and an approval already given is voided. */
    private void terminate() {
        reader.cancelTransaction();
        checkList.terminated = true;
        if (errorSet.isEmpty()) {
            errorSet.add(TransactionErrorCode.PinPadTransactionTerminated);
        }
        if (cardTags.isEmpty() && authResponse == null) {
            resultSent = true;
            notifyTransactionResult(null, null, errorSet);
            return;
        }
        finish(false);
    }

    /**
     * Completes with the card's decision: an approval is confirmed, a decline after a host
     * approval voids it, then the result goes to the app.
     */
    private void finish(boolean approved) {
        resultSent = true;
        completeCardDecision(approved);
        notifyCardResult();
    }

    @Override
    protected boolean isContactOfflineApprovalPossible() {
        return properties.isOfflineAuthsSupported();
    }

    @Override
    protected boolean isContactlessOfflineApprovalPossible() {
        return properties.isOfflineAuthsSupported();
    }

    /** The reader sends card data in the clear through the SDK: no tag needs a special name. */
    @Override
    protected HashMap<String, String> getTagNames() {
        return new HashMap<>();
    }

    @Override
    protected HashMap<String, Boolean> getTagFlags() {
        return new HashMap<>();
    }

    @Override
    protected String getKeyVersion() {
        return null;
    }

    @Override
    protected String getPinKeyVersion() {
        return null;
    }

    @Override
    protected String getEncryptionScheme() {
        return null;
    }

    @Override
    protected boolean hasOnlinePinKey() {
        return false;
    }

    @Override
    protected DeviceCapabilities getDeviceCapabilities() {
        if (deviceCapabilities == null) {
            deviceCapabilities = new DeviceCapabilities();
            deviceCapabilities.contactEmv = true;
            deviceCapabilities.contactMag = true;
            deviceCapabilities.contactless = true;
        }
        return deviceCapabilities;
    }
}
