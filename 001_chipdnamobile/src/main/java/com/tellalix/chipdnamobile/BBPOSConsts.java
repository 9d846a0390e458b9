/*
 * Constants of the BBPOS reader protocol: command ids, tags, prompts, card data keys and the
 * enums the BBPOS classes share. Only the values the code itself fixes are filled in, each with
 * the line that fixes it. Every value marked "placeholder" is NOT known from the code: it keeps
 * the code's invariants (unique, never matching a real frame or tag) until the real table is
 * put in this one place. A real reader needs the real values.
 */
package com.tellalix.chipdnamobile;

import java.util.Collections;
import java.util.List;

final class BBPOSConsts {

    private BBPOSConsts() {
    }

    /** Command and response ids (2-byte ids in frames; the root TLV tag is id * 256 + status). All ids are placeholders: unique and above 0x18000, so no frame id (nor id + 0x8001) matches one. */
    enum BBPOSCommandType {
        CommandCancelProcess(0x100000 + 0),
        CommandCheckCardResultReply(0x100000 + 1),
        CommandDeviceReturnAmount(0x100000 + 2),
        CommandDisplayPromptOnDevice(0x100000 + 3),
        CommandEndPrintResult(0x100000 + 4),
        CommandInitBluetooth(0x100000 + 5),
        CommandInitSession(0x100000 + 6),
        CommandReceiptPrintResult(0x100000 + 7),
        CommandRequestAmount(0x100000 + 8),
        CommandRequestCAPKList(0x100000 + 9),
        CommandRequestCard(0x100000 + 10),
        CommandRequestDataToServer(0x100000 + 11),
        CommandRequestDateTime(0x100000 + 12),
        CommandRequestDeviceInfo(0x100000 + 13),
        CommandRequestDisplayClear(0x100000 + 14),
        CommandRequestDisplayMessage(0x100000 + 15),
        CommandRequestEMVCardData(0x100000 + 16),
        CommandRequestEMVReport(0x100000 + 17),
        CommandRequestEMVReportList(0x100000 + 18),
        CommandRequestEMVSetting(0x100000 + 19),
        CommandRequestEnableAccountSelectMode(0x100000 + 20),
        CommandRequestEnableAmountEntryMode(0x100000 + 21),
        CommandRequestEnableCheckCardMode(0x100000 + 22),
        CommandRequestEnableMSRPinEntryMode(0x100000 + 23),
        CommandRequestFinalConfirm(0x100000 + 24),
        CommandRequestPin(0x100000 + 25),
        CommandRequestPrintReceipt(0x100000 + 26),
        CommandRequestReceiptContent(0x100000 + 27),
        CommandRequestSetCAPK(0x100000 + 28),
        CommandRequestSetEMVSetting(0x100000 + 29),
        CommandReturnAccountSelectResult(0x100000 + 30),
        CommandReturnAmount(0x100000 + 31),
        CommandReturnAmountConfirm(0x100000 + 32),
        CommandReturnCAPKListResponse(0x100000 + 33),
        CommandReturnCAPKey(0x100000 + 34),
        CommandReturnCheckCardResult(0x100000 + 35),
        CommandReturnDisplayPromptResult(0x100000 + 36),
        CommandReturnEMVReportList(0x100000 + 37),
        CommandReturnEMVSettingResponse(0x100000 + 38),
        CommandReturnFinalConfirmResult(0x100000 + 39),
        CommandReturnMSRPin(0x100000 + 40),
        CommandReturnOTACommand(0x100000 + 41),
        CommandReturnOnlineProcessResult(0x100000 + 42),
        CommandReturnReceiptContent(0x100000 + 43),
        CommandReturnSetEMVSetting(0x100000 + 44),
        CommandSelectApplicationResult(0x100000 + 45),
        CommandSetAmount(0x100000 + 46),
        CommandStartEMV(0x100000 + 47),
        CommandTransactionResult(0x100000 + 48),
        OTACommandID(0x100000 + 49),
        ResponseCancelProcess(0x100000 + 50),
        ResponseCheckCardResult(0x100000 + 51),
        ResponseDeviceReturnAmount(0x100000 + 52),
        ResponseDisplayClear(0x100000 + 53),
        ResponseDisplayMessage(0x100000 + 54),
        ResponseDisplayPromptOnDevice(0x100000 + 55),
        ResponseEnableAccountSelectMode(0x100000 + 56),
        ResponseEnableAmountEntryMode(0x100000 + 57),
        ResponseInitBluetoothCommand(0x100000 + 58),
        ResponseInitSessionCommand(0x100000 + 59),
        ResponseRequestAmount(0x100000 + 60),
        ResponseRequestCard(0x100000 + 61),
        ResponseRequestDataToServer(0x100000 + 62),
        ResponseRequestDateTime(0x100000 + 63),
        ResponseRequestDeviceInfo(0x100000 + 64),
        ResponseRequestEnableCheckCardMode(0x100000 + 65),
        ResponseRequestEnableMSRPin(0x100000 + 66),
        ResponseRequestFinalConfirm(0x100000 + 67),
        ResponseRequestPin(0x100000 + 68),
        ResponseRequestPrintReceipt(0x100000 + 69),
        ResponseRequestStartEMV(0x100000 + 70),
        ResponseReturnAccountSelectResult(0x100000 + 71),
        ResponseReturnAmountConfirm(0x100000 + 72),
        ResponseReturnDisplayPromptResult(0x100000 + 73),
        ResponseReturnFinalConfirmResult(0x100000 + 74),
        ResponseReturnMSRPin(0x100000 + 75),
        ResponseReturnOnlineProcessResult(0x100000 + 76),
        ResponseReturnReceiptContent(0x100000 + 77),
        ResponseSetAmount(0x100000 + 78),
        ResponseTransactionResult(0x100000 + 79),
        UnsolicitedPowerButtonPressed(0x100000 + 80),
        UnsolicitedResponseRequestCard(0x100000 + 81),
        UnsolicitedReturnApplicationList(0x100000 + 82);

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

    /** Application configuration tags (lower-case hex). All placeholders: non-hex markers that match no real configuration key. */
    enum BBPOSConfigAppTag {
        AID("UNKNOWN_AID"),
        ApplicationVersionNumber("UNKNOWN_APPLICATIONVERSIONNUMBER"),
        ContactlessActionCodeDefault("UNKNOWN_CONTACTLESSACTIONCODEDEFAULT"),
        ContactlessActionCodeDenial("UNKNOWN_CONTACTLESSACTIONCODEDENIAL"),
        ContactlessActionCodeOnline("UNKNOWN_CONTACTLESSACTIONCODEONLINE"),
        ContactlessCVMRequiredLimit("UNKNOWN_CONTACTLESSCVMREQUIREDLIMIT"),
        ContactlessFloorLimit("UNKNOWN_CONTACTLESSFLOORLIMIT"),
        ContactlessTXNLimit("UNKNOWN_CONTACTLESSTXNLIMIT"),
        TACDefault("UNKNOWN_TACDEFAULT"),
        TACDenial("UNKNOWN_TACDENIAL"),
        TACOnline("UNKNOWN_TACONLINE"),
        TerminalFloorLimit("UNKNOWN_TERMINALFLOORLIMIT");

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

    /** Global configuration tags (hex). Placeholders: non-hex markers that match no real key. */
    enum BBPOSGlobalConfigTag {
        TerminalCountryCode("UNKNOWN_TERMINALCOUNTRYCODE"),
        TerminalCurrencyCode("UNKNOWN_TERMINALCURRENCYCODE"),
        TerminalCurrencyExponent("UNKNOWN_TERMINALCURRENCYEXPONENT"),
        TerminalIdentification("UNKNOWN_TERMINALIDENTIFICATION"),
        TerminalMerchantIdentifier("UNKNOWN_TERMINALMERCHANTIDENTIFIER"),
        TerminalMerchantNameAndLocation("UNKNOWN_TERMINALMERCHANTNAMEANDLOCATION");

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

    /** Tags of CA public key entries and of other reader values (lower-case hex). AppIndex and TerminalCapabilities are placeholders. */
    enum BBPOSTag {
        AppIndex("UNKNOWN_APPINDEX"), // placeholder
        CAPKeyChecksum("df824f"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyExponent("df824d"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyIndex("9f22"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyLocation("df824a"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeyModulus("df824e"), // fixed by BBPOSDriver.requestSetCAPK
        CAPKeySize("df8250"), // fixed by BBPOSDriver.requestSetCAPK
        RID("df824b"), // fixed by BBPOSDriver.requestSetCAPK
        TerminalCapabilities("UNKNOWN_TERMINALCAPABILITIES"); // placeholder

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