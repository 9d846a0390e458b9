/*
 * Error codes reported by a payment device (PIN pad) or its connection.
 * Each constant carries its own field name as its error string.
 */
package com.tellalix.chipdnamobile;

/**
 * A closed set of payment device error codes, each a shared static instance created once when the
 * class is first used. The only constructor is private, so the constants declared here are the
 * only instances and code elsewhere chooses one of them rather than making its own. Each constant
 * hands the text of its own field name to AbstractChipDnaMobileErrorCode as its error string.
 * PaymentDeviceException takes one of these codes and uses its getErrorString() as the exception
 * message. When that exception is built from a bare message instead, it assigns General.
 */
public class PaymentDeviceErrorCode extends AbstractChipDnaMobileErrorCode {

    /**
     * Serialisation version of this class. If serialised codes are ever read back, a stream
     * written with a different value is rejected by Java, so this number changes only when the
     * serialised form is meant to become incompatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constants are kept in case-sensitive ASCII order of their names, with capitals before lower
     * case. So PINPadOutOfMemory comes before PinLimit, PrintFailed before PrinterNoPaper, and
     * SCRHardwareError before SecurityFailure. A new code slots in by that same order. The string
     * passed to each constructor is written to equal the field name letter for letter.
     */
    public static final PaymentDeviceErrorCode AcceptedButtonPressed = new PaymentDeviceErrorCode("AcceptedButtonPressed");
    public static final PaymentDeviceErrorCode ActionCancelled = new PaymentDeviceErrorCode("ActionCancelled");
    public static final PaymentDeviceErrorCode ActionNotPermitted = new PaymentDeviceErrorCode("ActionNotPermitted");
    public static final PaymentDeviceErrorCode BluetoothNotEnabled = new PaymentDeviceErrorCode("BluetoothNotEnabled");
    public static final PaymentDeviceErrorCode BluetoothNotSupported = new PaymentDeviceErrorCode("BluetoothNotSupported");
    public static final PaymentDeviceErrorCode CommandDataError = new PaymentDeviceErrorCode("CommandDataError");
    public static final PaymentDeviceErrorCode ConnectionFailed = new PaymentDeviceErrorCode("ConnectionFailed");
    public static final PaymentDeviceErrorCode ContactlessCardInserted = new PaymentDeviceErrorCode("ContactlessCardInserted");
    /**
     * The string repeats the field name exactly as written. Renaming the field without its string,
     * or the string without the field, breaks the rule that every constant here keeps.
     */
    public static final PaymentDeviceErrorCode ContactlessCardSwipped = new PaymentDeviceErrorCode("ContactlessCardSwipped");
    public static final PaymentDeviceErrorCode ContactlessTryAgain = new PaymentDeviceErrorCode("ContactlessTryAgain");
    public static final PaymentDeviceErrorCode ContactlessTryAnotherCard = new PaymentDeviceErrorCode("ContactlessTryAnotherCard");
    public static final PaymentDeviceErrorCode ContactlessTryAnotherInterface = new PaymentDeviceErrorCode("ContactlessTryAnotherInterface");
    public static final PaymentDeviceErrorCode DataMissing = new PaymentDeviceErrorCode("DataMissing");
    public static final PaymentDeviceErrorCode DeviceBusy = new PaymentDeviceErrorCode("DeviceBusy");
    public static final PaymentDeviceErrorCode DeviceNotPaired = new PaymentDeviceErrorCode("DeviceNotPaired");
    public static final PaymentDeviceErrorCode DisplayTextFormatInvalid = new PaymentDeviceErrorCode("DisplayTextFormatInvalid");
    public static final PaymentDeviceErrorCode DisplayTextMissing = new PaymentDeviceErrorCode("DisplayTextMissing");
    public static final PaymentDeviceErrorCode DisplayTextTooLong = new PaymentDeviceErrorCode("DisplayTextTooLong");
    public static final PaymentDeviceErrorCode DisplayTimeInvalid = new PaymentDeviceErrorCode("DisplayTimeInvalid");
    public static final PaymentDeviceErrorCode DuplicatedKey = new PaymentDeviceErrorCode("DuplicatedKey");
    public static final PaymentDeviceErrorCode EMVFallback = new PaymentDeviceErrorCode("EMVFallback");
    public static final PaymentDeviceErrorCode EncryptedHeaderError = new PaymentDeviceErrorCode("EncryptedHeaderError");
    public static final PaymentDeviceErrorCode FirmwareError = new PaymentDeviceErrorCode("FirmwareError");
    public static final PaymentDeviceErrorCode FlashError = new PaymentDeviceErrorCode("FlashError");
    /**
     * PaymentDeviceException(String) assigns this code when it is built from text alone. In that
     * case getMessage() returns the given text, not this code's string. That constructor is the
     * only place in the exception where the message and the code's error string can differ.
     */
    public static final PaymentDeviceErrorCode General = new PaymentDeviceErrorCode("General");
    public static final PaymentDeviceErrorCode GeneralKeyboardError = new PaymentDeviceErrorCode("GeneralKeyboardError");
    public static final PaymentDeviceErrorCode HALHardwareError = new PaymentDeviceErrorCode("HALHardwareError");
    public static final PaymentDeviceErrorCode HardwareError = new PaymentDeviceErrorCode("HardwareError");
    public static final PaymentDeviceErrorCode IDTechPinPadSearchUnavailable = new PaymentDeviceErrorCode("IDTechPinPadSearchUnavailable");
    public static final PaymentDeviceErrorCode InitError = new PaymentDeviceErrorCode("InitError");
    public static final PaymentDeviceErrorCode InvalidAddress = new PaymentDeviceErrorCode("InvalidAddress");
    public static final PaymentDeviceErrorCode InvalidChecksum = new PaymentDeviceErrorCode("InvalidChecksum");
    public static final PaymentDeviceErrorCode InvalidCommandOrMode = new PaymentDeviceErrorCode("InvalidCommandOrMode");
    public static final PaymentDeviceErrorCode InvalidCommandSequence = new PaymentDeviceErrorCode("InvalidCommandSequence");
    public static final PaymentDeviceErrorCode InvalidDevice = new PaymentDeviceErrorCode("InvalidDevice");
    public static final PaymentDeviceErrorCode InvalidHeader = new PaymentDeviceErrorCode("InvalidHeader");
    public static final PaymentDeviceErrorCode InvalidKEK = new PaymentDeviceErrorCode("InvalidKEK");
    public static final PaymentDeviceErrorCode InvalidKeyAttribute = new PaymentDeviceErrorCode("InvalidKeyAttribute");
    public static final PaymentDeviceErrorCode InvalidKeyData = new PaymentDeviceErrorCode("InvalidKeyData");
    public static final PaymentDeviceErrorCode InvalidKeyFormat = new PaymentDeviceErrorCode("InvalidKeyFormat");
    public static final PaymentDeviceErrorCode InvalidKeyID = new PaymentDeviceErrorCode("InvalidKeyID");
    public static final PaymentDeviceErrorCode InvalidLength = new PaymentDeviceErrorCode("InvalidLength");
    public static final PaymentDeviceErrorCode InvalidMessage = new PaymentDeviceErrorCode("InvalidMessage");
    public static final PaymentDeviceErrorCode InvalidParameter = new PaymentDeviceErrorCode("InvalidParameter");
    public static final PaymentDeviceErrorCode InvalidPassword = new PaymentDeviceErrorCode("InvalidPassword");
    public static final PaymentDeviceErrorCode InvalidPinData = new PaymentDeviceErrorCode("InvalidPinData");
    public static final PaymentDeviceErrorCode InvalidReminderData = new PaymentDeviceErrorCode("InvalidReminderData");
    public static final PaymentDeviceErrorCode InvalidSignature = new PaymentDeviceErrorCode("InvalidSignature");
    public static final PaymentDeviceErrorCode InvalidState = new PaymentDeviceErrorCode("InvalidState");
    public static final PaymentDeviceErrorCode InvalidValue = new PaymentDeviceErrorCode("InvalidValue");
    public static final PaymentDeviceErrorCode KeyboardBugDetected = new PaymentDeviceErrorCode("KeyboardBugDetected");
    public static final PaymentDeviceErrorCode KeyboardNotCalibrated = new PaymentDeviceErrorCode("KeyboardNotCalibrated");
    public static final PaymentDeviceErrorCode LimitError = new PaymentDeviceErrorCode("LimitError");
    public static final PaymentDeviceErrorCode NoDeviceSelected = new PaymentDeviceErrorCode("NoDeviceSelected");
    public static final PaymentDeviceErrorCode PINPadOutOfMemory = new PaymentDeviceErrorCode("PINPadOutOfMemory");
    public static final PaymentDeviceErrorCode PinLimit = new PaymentDeviceErrorCode("PinLimit");
    public static final PaymentDeviceErrorCode PinPadResponseInvalid = new PaymentDeviceErrorCode("PinPadResponseInvalid");
    public static final PaymentDeviceErrorCode PrintFailed = new PaymentDeviceErrorCode("PrintFailed");
    public static final PaymentDeviceErrorCode PrinterNoPaper = new PaymentDeviceErrorCode("PrinterNoPaper");
    public static final PaymentDeviceErrorCode PrinterNotSupported = new PaymentDeviceErrorCode("PrinterNotSupported");
    public static final PaymentDeviceErrorCode PrinterOverheated = new PaymentDeviceErrorCode("PrinterOverheated");
    public static final PaymentDeviceErrorCode PrintingNotSupported = new PaymentDeviceErrorCode("PrintingNotSupported");
    public static final PaymentDeviceErrorCode SCRHardwareError = new PaymentDeviceErrorCode("SCRHardwareError");
    public static final PaymentDeviceErrorCode SecurityFailure = new PaymentDeviceErrorCode("SecurityFailure");
    public static final PaymentDeviceErrorCode TMKNotLoaded = new PaymentDeviceErrorCode("TMKNotLoaded");
    public static final PaymentDeviceErrorCode TamperedModeActive = new PaymentDeviceErrorCode("TamperedModeActive");
    /**
     * The string is "TimeOut" with a capital O, since it follows the field name. Any code that
     * matches error text must use that exact case.
     */
    public static final PaymentDeviceErrorCode TimeOut = new PaymentDeviceErrorCode("TimeOut");
    public static final PaymentDeviceErrorCode UnableToStartGetCardDetails = new PaymentDeviceErrorCode("UnableToStartGetCardDetails");
    public static final PaymentDeviceErrorCode UnauthorisedCommandOrMode = new PaymentDeviceErrorCode("UnauthorisedCommandOrMode");
    /**
     * Kept apart from General. PaymentDeviceException never picks this code by itself, so it
     * appears only where a caller passes it in explicitly.
     */
    public static final PaymentDeviceErrorCode Unmapped = new PaymentDeviceErrorCode("Unmapped");
    public static final PaymentDeviceErrorCode UnsupportedCommand = new PaymentDeviceErrorCode("UnsupportedCommand");

    /**
     * Private, so nothing outside this class can create a code with new text; adding a code means
     * adding a constant above. The string goes to the base class, and
     * PaymentDeviceException(PaymentDeviceErrorCode) reads it back through getErrorString() as its
     * message.
     */
    private PaymentDeviceErrorCode(String errorString) {
        super(errorString);
    }
}
