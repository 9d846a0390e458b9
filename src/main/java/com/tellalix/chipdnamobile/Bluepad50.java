/*
 * PIN pad driver for the Bluepad50, reached over classic Bluetooth through BluetoothPortComms.
 * Each command from Bluepad50Commands goes out in a frame: 0x01, 0x00, two zero bytes, the
 * big-endian length, the command and the CRC of Bluepad50Utils. A reader thread splits the input
 * into frames with checkMessageAndGetLength: 0x00 in the second byte marks the reply to the last
 * command, 0x80 a status message sent on the pad's own (PIN entry and the like). A reply starts
 * with the command's class and instruction and a status word, 90 00 for success, else 6F and an
 * error code for getResponseError; its data follows as TLV. One worker thread runs the pad's
 * work one step at a time: information, configuration and card transactions.
 */
package com.tellalix.chipdnamobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

class Bluepad50 extends PinPad implements PortCommsListener {

    /** Milliseconds to wait for the reply to a command, and for one that waits for a card. */
    private static final long REPLY_TIMEOUT = 10000;
    private static final long CARD_TIMEOUT = 90000;

    private final String bluetoothDeviceId;
    private BluetoothPortComms port;
    /**
     * Written on the worker thread and read from app threads (startTransactionCheck,
     * endTransactionFlow, displayMessage) and the clear thread; volatile makes each write visible
     * to them without a lock.
     */
    private volatile Bluepad50State state = Bluepad50State.Disconnected;
    /**
     * Filled by the reader thread with each reply payload, and by disconnected and close with an
     * empty list; drained only by exchange, where an empty list fails the four-byte check as
     * PinPadResponseInvalid.
     */
    private final LinkedBlockingQueue<ArrayList<Integer>> replies = new LinkedBlockingQueue<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Serialises port writes, so an abort sent from an app thread cannot interleave its bytes with
     * a frame the worker is writing.
     */
    private final Object writeLock = new Object();
    /**
     * Keeps one command outstanding at a time: the queue clear, the send and the wait for its
     * reply happen together under this lock, while sendAbort writes without it.
     */
    private final Object exchangeLock = new Object();
    /** The pad's answer to GetInformation: versions, serial numbers, contactless support. */
    Hashtable<String, ArrayList<Integer>> information;
    private PinPadPrompts prompts;

    /**
     * Only stores the device id; the link is opened later by connectDevice.
     */
    Bluepad50(String pinPadType, String bluetoothDeviceId, Context context) {
        super(pinPadType, bluetoothDeviceId, context);
        this.bluetoothDeviceId = bluetoothDeviceId;
    }

    /** Opens the link; its result comes through connected(boolean). */
    @Override
    protected void connectDevice(int connectionDuration) throws PaymentDeviceException {
        // State stays Disconnected until connected(true) arrives, so displayMessage refuses with
        // DeviceBusy in the meantime.
        state = Bluepad50State.Disconnected;
        port = new BluetoothPortComms(pinPadName, bluetoothDeviceId, this);
    }

    @Override
    public void connected(boolean connected) {
        // One reader thread is started for each successful connect; as a daemon it does not keep
        // the process alive after the link is lost.
        if (connected) {
            state = Bluepad50State.Idle;
            Thread readerThread = new Thread(this::readFrames, "Bluepad50Reader");
            readerThread.setDaemon(true);
            readerThread.start();
        }
        notifyDeviceUpdateAsync(connected, connected ? null : PaymentDeviceErrorCode.ConnectionFailed);
    }

    @Override
    public void disconnected() {
        // State is set before the wake-up so that a worker failing on the empty reply already sees
        // Disconnected; startConfigurationUpdate relies on this to treat a dropped link after its
        // restart command as expected.
        state = Bluepad50State.Disconnected;
        // An empty reply wakes a waiting command, which then fails.
        replies.add(new ArrayList<>());
        onDisconnected();
    }

    /**
     * Runs on the reader thread until the port reports it is no longer connected or throws; the
     * buffer carries bytes across reads, since one read may hold part of a frame or several
     * frames.
     */
    private void readFrames() {
        ArrayList<Integer> buffer = new ArrayList<>();
        try {
            while (port.isConnected()) {
                ArrayList<Integer> bytes = port.waitForBytes();
                // Nothing was read this round; the loop checks the connection again before the
                // next wait.
                if (bytes == null) {
                    continue;
                }
                buffer.addAll(bytes);
                while (true) {
                    // Resynchronises on the start byte, discarding anything before it, such as the
                    // remains of a dropped frame.
                    while (!buffer.isEmpty() && buffer.get(0) != 0x01) {
                        buffer.remove(0);
                    }
                    // Eight bytes are the six-byte header plus the two-byte CRC, the smallest
                    // frame possible with an empty body.
                    if (buffer.size() < 8) {
                        break;
                    }
                    // A positive result is the whole frame length including header and CRC; a
                    // negative one covers both a frame still arriving and a frame that fails the
                    // check, which the next lines tell apart.
                    int length = Bluepad50Utils.checkMessageAndGetLength(buffer);
                    if (length < 0) {
                        // A whole frame with a bad header or CRC: its start byte is dropped.
                        if (buffer.size() >= (buffer.get(4) << 8) + buffer.get(5) + 8) {
                            buffer.remove(0);
                            continue;
                        }
                        // Fewer bytes than the header promises: wait for the next read to complete
                        // the frame.
                        break;
                    }
                    // The frame is copied before the consumed bytes are cleared, because subList
                    // is only a view of the buffer.
                    ArrayList<Integer> frame = new ArrayList<>(buffer.subList(0, length));
                    buffer.subList(0, length).clear();
                    Bluepad50Utils.logMessage(frame, true);
                    // Strips the six header bytes and the two CRC bytes: in a 13-byte frame the
                    // payload is indices 6 to 10, five bytes.
                    ArrayList<Integer> payload = new ArrayList<>(frame.subList(6, length - 2));
                    // Only 0x80 marks a status message; every other value, 0x00 included, is taken
                    // as a command reply.
                    if (frame.get(1) == 0x80) {
                        processStatus(payload);
                    } else {
                        replies.add(payload);
                    }
                }
            }
        } catch (PortCommsIOException e) {
            // A port I/O failure ends the reader thread; a later successful connect starts a new
            // one.
            Timber.i("Bluepad50 link closed");
        }
    }

    /** A status message from the pad: its c1 entry is passed on as a transaction update. */
    private void processStatus(ArrayList<Integer> payload) {
        Hashtable<String, ArrayList<Integer>> items = Bluepad50Responses.processUnsolicitedResponse(payload);
        // Status messages without a c1 entry are ignored, as is a c1 entry that getProcessUpdate
        // maps to null.
        if (items.containsKey("c1")) {
            TransactionUpdate update = Bluepad50Utils.getProcessUpdate(items.get("c1"));
            if (update != null) {
                notifyTransactionUpdate(update);
            }
        }
    }

    private void send(Bluepad50Operation operation) throws PaymentDeviceException {
        // Only Bluepad50Command operations can be framed; any other Bluepad50Operation fails this
        // cast with a ClassCastException.
        byte[] body = ((Bluepad50Operation.Bluepad50Command) operation).getBytes();
        byte[] frame = new byte[body.length + 8];
        frame[0] = 0x01;
        // Bytes 1 to 3 stay zero from array creation; a 300-byte body (0x012C) puts 0x01 and 0x2C
        // in bytes 4 and 5, giving a 308-byte frame.
        frame[4] = (byte) (body.length >> 8);
        frame[5] = (byte) body.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        // The CRC covers the header and body, the first body.length + 6 bytes, and is stored
        // big-endian in the last two bytes.
        int crc = Bluepad50Utils.getMessageCrc(Arrays.copyOf(frame, body.length + 6));
        frame[body.length + 6] = (byte) (crc >> 8);
        frame[body.length + 7] = (byte) crc;
        Bluepad50Utils.logMessage(frame, false);
        // The frame is built outside the lock; only the write itself is serialised.
        synchronized (writeLock) {
            try {
                // The port is null before the first connectDevice; this case is reported through
                // the same catch as a failed write, as ConnectionFailed.
                if (port == null) {
                    throw new PortCommsIOException();
                }
                port.write(frame);
            } catch (PortCommsIOException e) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.ConnectionFailed);
            }
        }
    }

    /** Sends a command and returns its reply's payload; a failure status throws its error. */
    private ArrayList<Integer> exchange(Bluepad50Operation operation, long timeout) throws PaymentDeviceException {
        ArrayList<Integer> reply;
        synchronized (exchangeLock) {
            // Clearing first drops stale entries, such as a reply that arrived after an earlier
            // command timed out, so they are not taken as this command's reply.
            replies.clear();
            send(operation);
            try {
                // poll returns null when the timeout passes; an interrupt is handled the same way,
                // so both end as TimeOut.
                reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                reply = null;
            }
        }
        if (reply == null) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.TimeOut);
        }
        // A reply carries at least class, instruction and two status bytes; anything shorter, such
        // as the empty list queued on disconnect, is invalid.
        if (reply.size() < 4) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.PinPadResponseInvalid);
        }
        // Only status 90 00 succeeds; otherwise byte 3 selects the error, and any code that is not
        // a PaymentDeviceErrorCode becomes General.
        if (reply.get(2) != 0x90 || reply.get(3) != 0x00) {
            AbstractChipDnaMobileErrorCode error = Bluepad50Utils.getResponseError(reply.get(3));
            throw new PaymentDeviceException(error instanceof PaymentDeviceErrorCode ? (PaymentDeviceErrorCode) error : PaymentDeviceErrorCode.General);
        }
        // The returned payload still begins with the four-byte prefix, so callers read the
        // instruction at index 1 and the TLV data after it.
        return reply;
    }

    @Override
    boolean isConnected() {
        return port != null && port.isConnected();
    }

    @Override
    void close() {
        // State is set, then the port is closed, then an empty reply wakes any waiting exchange,
        // matching the order used by disconnected.
        state = Bluepad50State.Disconnected;
        if (port != null) {
            port.close();
        }
        replies.add(new ArrayList<>());
        onDisconnected();
    }

    @Override
    void disconnect() {
        close();
    }

    @Override
    protected void readPinPadInfo() {
        // Runs on the single worker thread, so it queues behind any configuration or transaction
        // already submitted; the outcome is reported through onPinPadInfoReady.
        worker.submit(() -> {
            try {
                readInformation();
                onPinPadInfoReady(true, null);
            } catch (PaymentDeviceException e) {
                // Every PaymentDeviceException raised by exchange and send carries a
                // PaymentDeviceErrorCode, so this cast holds for them.
                onPinPadInfoReady(false, (PaymentDeviceErrorCode) e.getErrorCode());
            } catch (RuntimeException e) {
                // A reply without the expected entries (such as no serial number).
                Timber.e(e, "Bluepad50 information unreadable");
                onPinPadInfoReady(false, PaymentDeviceErrorCode.PinPadResponseInvalid);
            } finally {
                // readInformation leaves the state at ReadingInformation, so it is restored here
                // whether the read succeeded or not.
                state = isConnected() ? Bluepad50State.Idle : Bluepad50State.Disconnected;
            }
        });
    }

    /**
     * Called from readPinPadInfo, from startConfigurationUpdate and from runTransaction when no
     * information is held yet; it leaves the state at ReadingInformation for the caller to reset.
     */
    private void readInformation() throws PaymentDeviceException {
        state = Bluepad50State.ReadingInformation;
        information = Bluepad50Responses.processGetInformationResponse(exchange(Bluepad50Commands.getGetInformationCommand(), REPLY_TIMEOUT));
        Timber.i("Bluepad50 information: %s", Bluepad50Utils.convertGetInformationToString(information));
        deviceStatus.setName(pinPadName);
        // The serial number is read without a presence check, unlike the optional entries below; a
        // failure here surfaces to the callers as a RuntimeException.
        deviceStatus.setSerialNumber(Bluepad50Utils.getTerminalSerialNumber(information));
        if (information.containsKey(Bluepad50Constants.GetInformationTags.CPU_SERIAL_NUMBER)) {
            deviceStatus.setDeviceId(Bluepad50Utils.getCpuSerialNumber(information));
        }
        if (information.containsKey(Bluepad50Constants.GetInformationTags.FIRMWARE_VERSION)) {
            deviceStatus.setFirmwareVersion(Bluepad50Utils.getFileVersion(information.get(Bluepad50Constants.GetInformationTags.FIRMWARE_VERSION)));
        }
        if (information.containsKey(Bluepad50Constants.GetInformationTags.TERMINAL_NAME)) {
            String model = Bluepad50Utils.getReadableValueForChar(information.get(Bluepad50Constants.GetInformationTags.TERMINAL_NAME));
            deviceStatus.setModel(model);
            terminalProperties.setModel(model);
        }
        if (information.containsKey(Bluepad50Constants.GetInformationTags.BATTERY_CAPACITY)) {
            // parseInt throws NumberFormatException on a non-numeric capacity, which callers catch
            // as a RuntimeException.
            deviceStatus.setBatteryChargePercentage(Integer.parseInt(
                    Bluepad50Utils.getReadableValueForString(information.get(Bluepad50Constants.GetInformationTags.BATTERY_CAPACITY))));
        }
        terminalProperties.setScreen(true);
        // The contactless flag from the pad overrides the capability defaults, and runTransaction
        // uses it to choose which start command to send.
        getDeviceCapabilities().contactless = Bluepad50Utils.contactlessEnabled(information);
        // Prompts are rebuilt after every information read, so a new language code on the pad
        // takes effect.
        loadPrompts();
    }

    /** Prompts from the TMS file in the pad's language, else the built-in English ones. */
    private void loadPrompts() {
        // With no properties or no prompts file, the table stays empty; the language may also be
        // null when the pad reports no language code.
        byte[] file = properties != null ? properties.getFileData(PinPadPrompts.IDENTIFIER, ChipDnaMobileProperties.FileCategory.Configuration, pinPadName) : null;
        Hashtable<String, Hashtable<String, String[]>> languages = file != null ? PinPadPromptsParser.parsePinPadPromptsFile(file) : new Hashtable<>();
        String language = information != null && information.containsKey(Bluepad50Constants.GetInformationTags.LANGUAGE_CODE)
                ? Bluepad50Utils.getReadableValueForChar(information.get(Bluepad50Constants.GetInformationTags.LANGUAGE_CODE)) : null;
        prompts = new PinPadPrompts(languages, language);
    }

    /**
     * Sets the pad's clock, then loads the software and configuration files whose versions differ
     * from the pad's and restarts it; with nothing to load the configuration ends at once.
     */
    @Override
    protected void startConfigurationUpdate(boolean debugForceUpdate, boolean forceServerUpdate) {
        worker.submit(() -> {
            try {
                state = Bluepad50State.Configuring;
                // The pad's clock is set first; the information read that follows supplies the
                // versions compared against the files.
                exchange(Bluepad50Commands.getSetDateAndTimeCommand(new Date()), REPLY_TIMEOUT);
                readInformation();
                // readInformation changed the state to ReadingInformation, so Configuring is set
                // again.
                state = Bluepad50State.Configuring;
                boolean loaded = false;
                for (String name : Bluepad50Utils.processGetInformationUpdateSoftware(information, properties)) {
                    // The |= operator does not short-circuit, so every listed file is still loaded
                    // after an earlier one succeeded.
                    loaded |= loadFile(name, ChipDnaMobileProperties.FileCategory.Software);
                }
                EnumMap<ChipDnaMobileProperties.FileCategory, ArrayList<String>> files = Bluepad50Utils.processGetInformationUpdateConfiguration(information, properties);
                for (ChipDnaMobileProperties.FileCategory category : files.keySet()) {
                    for (String name : files.get(category)) {
                        loaded |= loadFile(name, category);
                    }
                }
                if (loaded) {
                    // The pad restarts with the new files: the link drops and ends the wait.
                    notifyRebooting(true);
                    try {
                        // If the link drops, disconnected wakes this wait with an empty reply and
                        // the failure is swallowed below; a timeout with the link still up is
                        // rethrown and reported as a failed configuration.
                        exchange(Bluepad50Commands.getRestartDeviceCommand(), REPLY_TIMEOUT);
                    } catch (PaymentDeviceException e) {
                        if (state != Bluepad50State.Disconnected) {
                            throw e;
                        }
                    }
                } else {
                    // Nothing differed from the pad's versions, so no restart is needed and the
                    // update succeeds at once.
                    notifyConfigurationResult(true, null);
                }
            } catch (PaymentDeviceException | RuntimeException e) {
                Timber.e(e, "Bluepad50 configuration failed");
                // Any failure, from a command or from parsing, is reported as
                // CommunicationsFailed.
                notifyConfigurationResult(false, ConfigurationErrorCode.CommunicationsFailed);
            } finally {
                state = isConnected() ? Bluepad50State.Idle : Bluepad50State.Disconnected;
            }
        });
    }

    /**
     * Returns false without talking to the pad when no data is stored for the name, and true once
     * the whole file is written; the caller ORs these results to decide whether to restart.
     */
    private boolean loadFile(String name, ChipDnaMobileProperties.FileCategory category) throws PaymentDeviceException {
        byte[] data = properties.getFileData(name, category, pinPadName);
        if (data == null) {
            return false;
        }
        String[] identifier = name.split(",");
        if (category == ChipDnaMobileProperties.FileCategory.Configuration) {
            // A name such as "A,B" passes "B" to the parser; a name without a comma passes an
            // empty string.
            data = Bluepad50FileParser.getFileBytes(new String(data), identifier.length > 1 ? identifier[1] : "");
        } else if (category == ChipDnaMobileProperties.FileCategory.ConfigurationContactless) {
            // Only the SALE entry of the parsed contactless configurations is sent to the pad.
            data = Bluepad50FileParser.getContactlessConfigs(new String(data)).get(TransactionTypeEnum.SALE);
        }
        notifyConfigurationUpdatingMessage();
        // The load is a fixed sequence: start with the file's template, write each chunk at its
        // offset, then end the load.
        exchange(Bluepad50Commands.getStartFileLoad(Bluepad50Utils.templateForFileIdentifier(name)), REPLY_TIMEOUT);
        // With chunk size N and a file of 2.5N bytes, writes go at offsets 0, N and 2N, the last
        // holding 0.5N; an empty file sends only the start and the end.
        for (int offset = 0; offset < data.length; offset += Bluepad50Constants.MAX_FILE_CHUNK_SIZE) {
            byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + Bluepad50Constants.MAX_FILE_CHUNK_SIZE));
            exchange(Bluepad50Commands.getWriteFileCommand(chunk, offset), REPLY_TIMEOUT);
        }
        exchange(Bluepad50Commands.getEndFileLoad(), REPLY_TIMEOUT);
        return true;
    }

    @Override
    protected void startTransactionFlow() {
        worker.submit(this::runTransaction);
    }

    @Override
    void startCardReadFlow() {
        // Makes runTransaction abort the card transaction once the card values are read, instead
        // of authorising.
        checkList.cardDetailsOnly = true;
        notifyTransactionUpdate(TransactionUpdate.GetCardDetailsStarted);
        worker.submit(this::runTransaction);
    }

    /**
     * Shows the card prompt and starts the card's EMV transaction; a request for a cryptogram
     * goes online and the host's answer goes back to the card, whose decision completes the
     * transaction.
     */
    private void runTransaction() {
        try {
            // Set before anything else, so startTransactionCheck and endTransactionFlow can abort
            // during the whole wait for the card.
            state = Bluepad50State.WaitingForCard;
            notifyTransactionUpdate(TransactionUpdate.StartingTransaction);
            // Information is read here when readPinPadInfo has not completed, since the
            // contactless flag and the prompts depend on it.
            if (information == null) {
                readInformation();
                state = Bluepad50State.WaitingForCard;
            }
            boolean contactless = getDeviceCapabilities().contactless;
            Bluepad50Operation prompt = Bluepad50Utils.getDisplayTextForStartTransaction(prompts, properties, contactless, false, false);
            if (prompt != null) {
                exchange(prompt, REPLY_TIMEOUT);
            }
            notifyTransactionUpdate(TransactionUpdate.CardEntryPrompted);
            String currency = properties.getCurrency().getNumericCode();
            // The command is chosen by the pad's capability, not by the card presented; the two
            // commands take their arguments in different orders.
            Bluepad50Operation start = contactless
                    ? Bluepad50Commands.getStartContactlessTransactionCommand(amount, tipAmount, currency, properties.getCountryCode(), transactionType, false, false)
                    : Bluepad50Commands.getStartTransactionCommand(amount, tipAmount, transactionType, currency, properties.getCountryCode(), false, false);
            ArrayList<Integer> reply = exchange(start, CARD_TIMEOUT);
            Hashtable<String, ArrayList<Integer>> values = new Hashtable<>();
            // Fills values with each tag's bytes and returns the tag list, which becomes the
            // transaction's card tags.
            cardTags = Bluepad50Responses.processIccTagsTemplate(reply, values);
            // Instruction byte 0xd3 marks a contactless reply; any other value is taken as a
            // contact card.
            interfaceType = reply.get(1) == 0xd3 ? InterfaceType.ContactlessEMV : InterfaceType.ContactEMV;
            checkList.cardInserted = interfaceType == InterfaceType.ContactEMV;
            checkList.cardReadPending = false;
            notifyTransactionUpdate(checkList.cardInserted ? TransactionUpdate.SmartcardInserted : TransactionUpdate.CardTapped);
            readCardValues(values);
            if (checkList.cardDetailsOnly) {
                // For a card read, the pad's transaction is aborted, and only the masked PAN,
                // track 2 and expiry are reported.
                exchange(Bluepad50Commands.getAbortCommand(), REPLY_TIMEOUT);
                notifyCardDetails(maskedPan, lastTrack2, expiryDate, maskedPan != null, errorSet);
                notifyTransactionUpdate(TransactionUpdate.GetCardDetailsCompleted);
                return;
            }
            if (Bluepad50Utils.isAtmOrCashCard(cardTags, lastTrack2)) {
                errorSet.add(TransactionErrorCode.CardSchemeNotSupported);
                exchange(Bluepad50Commands.getAbortCommand(), REPLY_TIMEOUT);
                finish(false);
                return;
            }
            // The top two bits of 9f27 give the cryptogram type: 0x80 asks to go online, 0x40
            // approves offline, 0x00 declines; for example 0x80 & 0xc0 = 0x80 takes the online
            // path, and a missing tag counts as 0, a decline.
            int cryptogram = values.containsKey("9f27") ? values.get("9f27").get(0) & 0xc0 : 0;
            boolean approved;
            if (cryptogram == 0x80) {
                state = Bluepad50State.OnlineAuthorisation;
                checkSurchargeAndAuthorise();
                state = Bluepad50State.OnlineAuthorisationComplete;
                // A cancellation made during online authorisation is checked only once it returns,
                // and then completes as a decline.
                if (checkList.cancelled) {
                    finish(false);
                    return;
                }
                if (interfaceType.isContactless()) {
                    // For contactless, the card has already finished, so the host's answer alone
                    // decides.
                    approved = isHostApproved();
                } else {
                    Hashtable<String, ArrayList<Integer>> decision = new Hashtable<>();
                    // For contact, the host response goes back to the card, and its second 9f27
                    // decides: only 0x40 approves.
                    reply = exchange(Bluepad50Commands.getContinueEMVTransactionCommand(Bluepad50State.OnlineAuthorisationComplete, authResponse), CARD_TIMEOUT);
                    cardTags.addAll(Bluepad50Responses.processIccTagsTemplate(reply, decision));
                    approved = decision.containsKey("9f27") && (decision.get("9f27").get(0) & 0xc0) == 0x40;
                }
            } else {
                // Only an offline approval (0x40) approves; a decline (0x00) or any other value
                // declines, and the offline flag records which case applied.
                checkList.offline = cryptogram == 0x40;
                approved = checkList.offline;
            }
            finish(approved);
        } catch (PaymentDeviceException e) {
            Timber.w("Bluepad50 transaction ended: %s", e.getErrorCode());
            // After a cancel, any failure, such as the abort ending the wait for the card, is
            // reported as MerchantTerminatedTransaction.
            errorSet.add(checkList.cancelled ? TransactionErrorCode.MerchantTerminatedTransaction : e.getErrorCode());
            // With no card data there is no card decision to complete, so only the result is sent;
            // otherwise the transaction is completed as declined.
            if (cardTags.isEmpty()) {
                notifyTransactionResult(null, null, errorSet);
            } else {
                finish(false);
            }
        } catch (RuntimeException e) {
            // Nothing else would see it: the worker's future is not read.
            Timber.e(e, "Bluepad50 transaction failed");
            errorSet.add(PaymentDeviceErrorCode.General);
            notifyTransactionResult(null, null, errorSet);
        } finally {
            state = isConnected() ? Bluepad50State.Idle : Bluepad50State.Disconnected;
        }
    }

    private void readCardValues(Hashtable<String, ArrayList<Integer>> values) {
        if (values.containsKey("5a")) {
            maskedPan = TransactionUtils.getMaskedPAN(Tlv.bytesToHex(values.get("5a"), values.get("5a").size()), 6);
        }
        if (values.containsKey("5f24")) {
            // Only the first two bytes of 5f24 are used, year and month, giving four hex digits.
            expiryDate = Tlv.bytesToHex(values.get("5f24"), 2);
        }
        if (values.containsKey("57")) {
            // Bytes 0x47 0x61 0xD1 0x2F give "4761D12F", then "4761=12F", then "4761=12": each D
            // becomes the separator and every F is removed.
            lastTrack2 = Tlv.bytesToHex(values.get("57"), values.get("57").size()).toUpperCase().replace('D', '=').replace("F", "");
        }
        applyTagRules(values);
    }

    /**
     * Completes with the card's decision: an approval is confirmed, a decline after a host
     * approval voids it; the result is shown on the pad and sent to the app.
     */
    private void finish(boolean approved) {
        state = Bluepad50State.Completing;
        completeCardDecision(approved);
        try {
            // A failure to show the result is only logged, so notifyCardResult runs even when the
            // pad does not respond.
            exchange(Bluepad50Utils.getDisplayTextCommandForCompleteTransaction(approved, checkList.cardInserted, prompts, authResponse,
                    null, properties.getCurrency()), REPLY_TIMEOUT);
        } catch (PaymentDeviceException e) {
            Timber.w("Result not shown on the pad: %s", e.getErrorCode());
        }
        notifyCardResult();
    }

    @Override
    protected void startTransactionCheck() {
        // A cancel is sent to the pad only while it waits for a card; in the other phases
        // cancelled is checked by runTransaction itself.
        if (checkList.cancelled && state == Bluepad50State.WaitingForCard) {
            sendAbort();
        }
    }

    @Override
    protected void endTransactionFlow() {
        if (state == Bluepad50State.WaitingForCard) {
            sendAbort();
        }
    }

    /** Aborts the card transaction; the command waiting for the card then fails and ends it. */
    @Override
    void cancelTransaction() {
        // The flag is set before the abort, so that when runTransaction's waiting exchange fails,
        // its catch already sees the cancel.
        checkList.cancelled = true;
        sendAbort();
    }

    @Override
    void abortTransaction() {
        cancelTransaction();
    }

    /**
     * Writes without taking exchangeLock or waiting for a reply, so it can go out while the worker
     * holds the lock waiting for a card; a failed write is only logged.
     */
    private void sendAbort() {
        try {
            send(Bluepad50Commands.getAbortCommand());
        } catch (PaymentDeviceException e) {
            Timber.w("Abort not sent: %s", e.getErrorCode());
        }
    }

    @Override
    void continueTransaction(boolean forceAccept, String operatorPin) {
    }

    /** Shows the text centred on the pad; after delay seconds (if above 0) the display is cleared if the pad is idle. */
    @Override
    void displayMessage(String message, int delay) throws PaymentDeviceException {
        // Text is shown only while idle; during connection, configuration or a transaction the
        // call fails with DeviceBusy.
        if (state != Bluepad50State.Idle) {
            throw new PaymentDeviceException(PaymentDeviceErrorCode.DeviceBusy);
        }
        exchange(Bluepad50Commands.getDisplayTextCommand(Bluepad50Utils.centreAlignDisplayText(message), "0"), REPLY_TIMEOUT);
        if (delay > 0) {
            Thread clearThread = new Thread(() -> {
                try {
                    // A delay of 3 sleeps 3000 ms; the state is checked after the sleep, so a
                    // transaction started in the meantime keeps its display.
                    Thread.sleep(delay * 1000L);
                    if (state == Bluepad50State.Idle) {
                        clearText();
                    }
                } catch (InterruptedException | PaymentDeviceException e) {
                    Timber.w("Display not cleared");
                }
            }, "Bluepad50Clear");
            clearThread.setDaemon(true);
            clearThread.start();
        }
    }

    @Override
    void clearText() throws PaymentDeviceException {
        // An empty array of lines clears the display.
        exchange(Bluepad50Commands.getDisplayTextCommand(new String[0], "0"), REPLY_TIMEOUT);
    }

    @Override
    protected boolean isContactOfflineApprovalPossible() {
        // Contact and contactless offline approval both follow the same property.
        return properties.isOfflineAuthsSupported();
    }

    @Override
    protected boolean isContactlessOfflineApprovalPossible() {
        return properties.isOfflineAuthsSupported();
    }

    /** Card data arrives in the clear in the ICC template: no tag needs a special name. */
    @Override
    protected HashMap<String, String> getTagNames() {
        // A new empty map is returned on each call, so callers may change it freely.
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
        // Created once on first use; readInformation later updates its contactless flag from the
        // pad's information.
        if (deviceCapabilities == null) {
            deviceCapabilities = new DeviceCapabilities();
            deviceCapabilities.contactEmv = true;
            deviceCapabilities.pinEntry = true;
            deviceCapabilities.display = true;
            deviceCapabilities.keypad = true;
            deviceCapabilities.fileUpdate = true;
            deviceCapabilities.onlinePin = true;
        }
        return deviceCapabilities;
    }
}
