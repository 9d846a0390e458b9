/*
 * Constants of the BBPOS reader protocol: command ids, tags, prompts, card data keys and the
 * enums the BBPOS classes share. Values the code itself fixes say which line fixes them. The
 * command ids and the configuration tags are not known from the code: they are chosen to fit the
 * frames the BBPOS classes write and parse (unique, each in its place; standard EMV tags where
 * the value is an EMV data element). Every value marked "placeholder" is not known either and
 * keeps the code's invariants until the real table is put in this one place. A real reader needs
 * the real values.
 */
package com.tellalix.chipdnamobile;

import java.util.Collections;
import java.util.List;

final class BBPOSConsts {

    private BBPOSConsts() {
    }

    /**
     * Command and response ids: two bytes after a frame's four header bytes, then a status byte
     * (the root TLV tag is id * 256 + status). Not known from the code, the values follow what the
     * code does with them: the host's commands are even ids from 0x8100 and the reader answers
     * each with id - 0x7FFF (odd, so TransportBBPOS takes it as a response); the reader's own
     * messages are even ids below 0x8000 and the host acknowledges them with id + 0x8001
     * (BBPOSUtils.getUnsolicitedResponseACK). Every id has a non-zero high byte, so the root tag
     * always takes three bytes. A real reader needs the real table.
     */
    enum BBPOSCommandType {
        CommandCancelProcess(0x810C),
        CommandCheckCardResultReply(0x0148),
        CommandDeviceReturnAmount(0x0154),
        CommandDisplayPromptOnDevice(0x8134), // its own cancel id in BBPOSDriver.cancelProcessCommand
        CommandEndPrintResult(0x016A),
        CommandInitBluetooth(0x810A),
        CommandInitSession(0x8108),
        CommandReceiptPrintResult(0x0168),
        CommandRequestAmount(0x014E),
        CommandRequestCAPKList(0x8280),
        CommandRequestCard(0x0142),
        CommandRequestDataToServer(0x015C),
        CommandRequestDateTime(0x014C),
        CommandRequestDeviceInfo(0x8106),
        CommandRequestDisplayClear(0x0146),
        CommandRequestDisplayMessage(0x0144),
        CommandRequestEMVCardData(0x8100), // its own cancel id in BBPOSDriver.cancelProcessCommand
        CommandRequestEMVReport(0x828A),
        CommandRequestEMVReportList(0x8288),
        CommandRequestEMVSetting(0x8284),
        CommandRequestEnableAccountSelectMode(0x8130), // its own cancel id in BBPOSDriver.cancelProcessCommand
        CommandRequestEnableAmountEntryMode(0x8202), // its own cancel id in BBPOSDriver.cancelProcessCommand
        CommandRequestEnableCheckCardMode(0x8102),
        CommandRequestEnableMSRPinEntryMode(0x8104), // its own cancel id in BBPOSDriver.cancelProcessCommand
        CommandRequestFinalConfirm(0x0156),
        CommandRequestPin(0x0158),
        CommandRequestPrintReceipt(0x8290),
        CommandRequestReceiptContent(0x0166),
        CommandRequestSetCAPK(0x8282),
        CommandRequestSetEMVSetting(0x8286),
        CommandReturnAccountSelectResult(0x015E),
        CommandReturnAmount(0x0150),
        CommandReturnAmountConfirm(0x0152),
        CommandReturnCAPKListResponse(0x0281),
        CommandReturnCAPKey(0x0283),
        CommandReturnCheckCardResult(0x014A),
        CommandReturnDisplayPromptResult(0x0160),
        CommandReturnEMVReportList(0x0289), // the 11-byte reply 02 89 that handleErrorResponse passes on
        CommandReturnEMVSettingResponse(0x0285),
        CommandReturnFinalConfirmResult(0x8110),
        CommandReturnMSRPin(0x015A),
        CommandReturnOTACommand(0x0301), // the reply 03 01 whose header TransportBBPOS.getMessageError skips
        CommandReturnOnlineProcessResult(0x8112),
        CommandReturnReceiptContent(0x8292),
        CommandReturnSetEMVSetting(0x0287),
        CommandSelectApplicationResult(0x8114),
        CommandSetAmount(0x8206), // its own cancel id in BBPOSDriver.cancelProcessCommand
        CommandStartEMV(0x810E),
        CommandTransactionResult(0x0226),
        OTACommandID(0x8300),
        ResponseCancelProcess(0x010D),
        ResponseCheckCardResult(0x8149),
        ResponseDeviceReturnAmount(0x8155),
        ResponseDisplayClear(0x8147),
        ResponseDisplayMessage(0x8145),
        ResponseDisplayPromptOnDevice(0x0135),
        ResponseEnableAccountSelectMode(0x0131),
        ResponseEnableAmountEntryMode(0x0203),
        ResponseInitBluetoothCommand(0x010B),
        ResponseInitSessionCommand(0x0109),
        ResponseRequestAmount(0x814F),
        ResponseRequestCard(0x8141),
        ResponseRequestDataToServer(0x815D),
        ResponseRequestDateTime(0x814D),
        ResponseRequestDeviceInfo(0x0107),
        ResponseRequestEnableCheckCardMode(0x0103),
        ResponseRequestEnableMSRPin(0x0105),
        ResponseRequestFinalConfirm(0x8157),
        ResponseRequestPin(0x8159),
        ResponseRequestPrintReceipt(0x0291),
        ResponseRequestStartEMV(0x010F),
        ResponseReturnAccountSelectResult(0x815F),
        ResponseReturnAmountConfirm(0x8153),
        ResponseReturnDisplayPromptResult(0x8161),
        ResponseReturnFinalConfirmResult(0x0111),
        ResponseReturnMSRPin(0x815B),
        ResponseReturnOnlineProcessResult(0x0113),
        ResponseReturnReceiptContent(0x0293),
        ResponseSetAmount(0x0207),
        ResponseTransactionResult(0x8227), // cancel id "8227" in BBPOSDriver.cancelProcessCommand
        UnsolicitedPowerButtonPressed(0x0164),
        UnsolicitedResponseRequestCard(0x0140),
        UnsolicitedReturnApplicationList(0x0162);

        private final int value;

        BBPOSCommandType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /** Keys of the card data tables built by BBPOSUtils/BBPOSResponses (project-internal names). */
    enum BBPOSCardData {
        CardStatus("CardStatus"),
        CardholderName("CardholderName"),
        EncryptionMethod("EncryptionMethod"),
        ExpiryDate("ExpiryDate"),
        KSN("KSN"),
        MaskedPAN("MaskedPAN"),
        ServiceCode("ServiceCode"),
        Track1("Track1"),
        Track2("Track2");

        private final String value;

        BBPOSCardData(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Reader modes summed into the cardMode of the start and check card commands. */
    enum BBPOSCardMode {
        MSR(1), // summed as literal 1 into cardMode, BaseChipDnaDevice.startCardReadFlow
        ICC(2), // literal 2, same place
        MSR_ICC(3), // MSR + ICC, as summed for fallback
        NFC(4); // literal 4, same place

        private final int value;

        BBPOSCardMode(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /** Card status from tag df50; the byte values are the map in BBPOSResponses.processCheckCardResult. */
    enum BBPOSCardStatus {
        NO_CARD(0),
        INSERTED_CARD(1),
        SWIPED_CARD(2),
        TAPPED_CARD(3),
        KEY_ERROR(249),
        HOST_INPUT_DATA_INVALID(250),
        MAGHEAD_ERROR(252),
        BAD_SWIPE(254),
        NOT_ICC_CARD_INSERTED(255),
        UNKNOWN_ERROR(-1); // any other df50 byte

        private final int value;

        BBPOSCardStatus(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /** Application configuration tags (lower-case hex): EMV tags where one exists, else reader tags chosen next to the TAC tags. */
    enum BBPOSConfigAppTag {
        AID("9f06"), // the AID tag of BBPOSResponses.processEMVReportListResult
        ApplicationVersionNumber("9f09"),
        ContactlessActionCodeDefault("df8123"),
        ContactlessActionCodeDenial("df8124"),
        ContactlessActionCodeOnline("df8125"),
        ContactlessCVMRequiredLimit("df8126"),
        ContactlessFloorLimit("df8127"),
        ContactlessTXNLimit("df8128"),
        TACDefault("df8120"), // read back as the TAC default in BaseChipDnaDevice.completeTransaction
        TACDenial("df8121"), // the TAC denial there
        TACOnline("df8122"), // the TAC online there
        TerminalFloorLimit("9f1b");

        private final String value;

        BBPOSConfigAppTag(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Keys of the tables BBPOSResponses hands to BaseChipDnaDevice (project-internal names). */
    enum BBPOSDictKey {
        Amount("Amount"),
        AmountStatus("AmountStatus"),
        BatchData("BatchData"),
        CurrencyCode("CurrencyCode"),
        CurrencyExponent("CurrencyExponent"),
        EncryptedKey("EncryptedKey"),
        Gratuity("Gratuity"),
        OnlineData("OnlineData"),
        PinBlock("PinBlock"),
        PinKSN("PinKSN"),
        RandomNumber("RandomNumber"),
        ReversalData("ReversalData"),
        TransactionEnd("TransactionEnd"),
        TransactionType("TransactionType");

        private final String value;

        BBPOSDictKey(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Display types sent as %02d in DF8523. Placeholders: distinct values, the real ones are not in the code. */
    enum BBPOSDisplayType {
        Normal(90),
        Parallel(91),
        Selection(92);

        private final int value;

        BBPOSDisplayType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /** Tag keys of a firmware package's TLV data. Placeholders (the file format is not in the code). */
    enum BBPOSFirmwareFileTLV {
        Blocks("UNKNOWN_FW_BLOCKS"),
        DataType("UNKNOWN_FW_DATATYPE"),
        LinearAddress("UNKNOWN_FW_LINEARADDRESS"),
        ModelPrefix("UNKNOWN_FW_MODELPREFIX");

        private final String value;

        BBPOSFirmwareFileTLV(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Global configuration tags (lower-case hex): the EMV terminal data elements of those names. */
    enum BBPOSGlobalConfigTag {
        TerminalCountryCode("9f1a"),
        TerminalCurrencyCode("5f2a"),
        TerminalCurrencyExponent("5f36"),
        TerminalIdentification("9f1c"),
        TerminalMerchantIdentifier("9f16"),
        TerminalMerchantNameAndLocation("9f4e");

        private final String value;

        BBPOSGlobalConfigTag(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Milliseconds the card interface stays locked after a message (waited only when > 0). Placeholders: 0, no pause. */
    enum BBPOSInterfaceInterval {
        ApplicationNotSupported(0),
        ReferToDevice(0),
        SwitchInterface(0),
        TryCardAgain(0);

        private final int value;

        BBPOSInterfaceInterval(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /** Reader models compared with the POI model. */
    enum BBPOSModel {
        CHB20("CHB20"); // model string of ChipDnaMobileProperties (002) and Chipper

        private final String value;

        BBPOSModel(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Packet header type; its ordinal goes into the header (BBPOSCommand.getPacketData), so the order matters. */
    enum BBPOSPacketType {
        None,
        Normal
    }

    /** PIN entry outcome parsed by BBPOSResponses.getPinEntryStatus. */
    enum BBPOSPinEntryStatus {
        ByPass,
        Cancel,
        InvalidInput,
        KeyError,
        PinIncorrect,
        PinWrongLength,
        Success,
        Timeout,
        UnknownError
    }

    /** Texts shown on the reader display. Placeholders: the texts are not in the code, so they stay blank. */
    enum BBPOSPrompt {
        AddGratuity(""),
        AmountConfirm(""),
        AvailableOfflineSpendingAmountText(""),
        CheckingConfiguration(""),
        ConfigureComplete(""),
        ConfigureFailed(""),
        ResultApproved(""),
        ResultDeclined(""),
        ResultPartialApproval(""),
        Terminated(""),
        UpdatingConfiguration("");

        private final String value;

        BBPOSPrompt(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** Outcome of a cardholder prompt on the reader. */
    enum BBPOSPromptStatus {
        Cancel,
        Confirmed,
        InvalidInput,
        Timeout
    }

    /** Tags of CA public key entries and of other reader values (lower-case hex). */
    enum BBPOSTag {
        AppIndex("df837c"), // the application index tag of BBPOSDriver.requestEMVSetting
        CAPKeyChecksum("df824f"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyExponent("df824d"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyIndex("9f22"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyLocation("df824a"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyModulus("df824e"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeySize("df8250"), // fixed by BBPOSDriver.requestSetCAPK
        RID("df824b"), // fixed by BBPOSDriver.requestSetCAPK
        TerminalCapabilities("9f33"); // sent as 9F33 by BBPOSDriver.startEMVCommand

        private final String value;

        BBPOSTag(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    /** How a transaction result is processed after the reader reports it. */
    enum BBPOSTransactionProcessType {
        DeferredAuth,
        DelayOnline,
        Offline,
        OnlineConf,
        OnlineVoid,
        VoiceReferral
    }

    /** Transaction result reported by the reader. */
    enum BBPOSTransactionResult {
        AppBlock,
        ApplicationSelectionTerminated,
        Approved,
        CAPKFail,
        CardNotSupported,
        ConditionNotSatisfied,
        Declined,
        ICCCardBlock,
        ICCCommFail,
        ICCPowerupFail,
        IccUnexpectedRemove,
        InvalidIccData,
        MSRCardSwiped,
        MissingMandatoryData,
        NoEmvApps,
        NotAccepted,
        Terminated,
        Timeout,
        Unknown
    }

    /** Display glyphs (hex bitmaps) of currency letters. Placeholders: empty, the device font data is not in the code. */
    enum CurrencyBitmaps {
        A(""),
        B(""),
        C(""),
        D(""),
        E(""),
        F(""),
        G(""),
        H(""),
        I(""),
        J(""),
        K(""),
        L(""),
        M(""),
        N(""),
        O(""),
        P(""),
        Q(""),
        R(""),
        S(""),
        T(""),
        U(""),
        V(""),
        W(""),
        X(""),
        Y(""),
        Z("");

        private final String value;

        CurrencyBitmaps(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }

    // Placeholders: the tag lists the reader is asked for / that count as configuration are not in
    // the code. Empty lists read and match nothing.
    static final String GLOBAL_SETTINGS_TAGS = "";
    static final String GLOBAL_SETTINGS_EXTRA_TAGS = "";
    static final List<String> APPLICATION_CONFIG_TAGS = Collections.emptyList();
    static final List<String> GLOBAL_CONFIG_TAGS = Collections.emptyList();
    static final List<String> validMastercardMaestroGlobalConfigTag = Collections.emptyList();

    // Placeholders: key slots and OTA sub-command ids (sent under OTACommandID) are not in the code.
    static final byte[] SESSION_KEY_SLOT_1 = new byte[0];
    static final byte[] SESSION_KEY_SLOT_2 = new byte[0];
    static final byte[] SwitchAcquirerMode = new byte[0];
    static final byte[] SetHexFileProperties = new byte[0];
    static final byte[] EraseMemory = new byte[0];
    static final byte[] DownloadData = new byte[0];
    static final byte[] SignData = new byte[0];
}