/*
 * Error codes for failures of the SDK itself: initialisation, storage, registration and server communication.
 * The constructor is package-visible, so stored error strings can be turned back into codes.
 * Each constant carries its own field name as its error string.
 */
package com.tellalix.chipdnamobile;

/**
 * Defines a fixed set of named error codes for the SDK as shared objects, one public static final
 * field per code. Each is built through the single constructor, which hands its string on to
 * AbstractChipDnaMobileErrorCode. All constants are created in declaration order when the class is
 * first initialised, after its superclass, and then live for the rest of the program. Callers
 * report or compare a failure by referring to one of these fields rather than by building a
 * string. The field name and the string are written separately on each line, so a rename must
 * change both, or the code will report a string that no longer matches its field.
 */
public class ChipDnaMobileErrorCode extends AbstractChipDnaMobileErrorCode {

    /**
     * Pinning the id at 1 keeps it from being computed from the class declaration. That computed
     * value takes the public static fields below into account, so adding or removing a constant
     * would change it and make codes serialised before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constants are kept in case-sensitive ASCII order of their names. That is why SOAPError comes
     * before ServerError and every PinPad entry comes before PinpadNotConfigured. A new constant
     * placed by the same rule keeps the list searchable by eye.
     */
    public static final ChipDnaMobileErrorCode AccessDenied = new ChipDnaMobileErrorCode("AccessDenied");
    public static final ChipDnaMobileErrorCode AmbiguousIdentifier = new ChipDnaMobileErrorCode("AmbiguousIdentifier");
    /**
     * ApiKey and ApiKeyMissing are two separate objects with two different strings, even though
     * one name begins with the other.
     */
    public static final ChipDnaMobileErrorCode ApiKey = new ChipDnaMobileErrorCode("ApiKey");
    public static final ChipDnaMobileErrorCode ApiKeyMissing = new ChipDnaMobileErrorCode("ApiKeyMissing");
    public static final ChipDnaMobileErrorCode ApplicationIdentifierInvalid = new ChipDnaMobileErrorCode("ApplicationIdentifierInvalid");
    public static final ChipDnaMobileErrorCode BLEScanTimeValueInvalid = new ChipDnaMobileErrorCode("BLEScanTimeValueInvalid");
    public static final ChipDnaMobileErrorCode CardEaseTerminalId = new ChipDnaMobileErrorCode("CardEaseTerminalId");
    public static final ChipDnaMobileErrorCode CertificateFingerprintMissing = new ChipDnaMobileErrorCode("CertificateFingerprintMissing");
    public static final ChipDnaMobileErrorCode ClientIdMissing = new ChipDnaMobileErrorCode("ClientIdMissing");
    public static final ChipDnaMobileErrorCode ClientSecretMissing = new ChipDnaMobileErrorCode("ClientSecretMissing");
    public static final ChipDnaMobileErrorCode CurrentCountryNotAllowed = new ChipDnaMobileErrorCode("CurrentCountryNotAllowed");
    public static final ChipDnaMobileErrorCode DataTypeError = new ChipDnaMobileErrorCode("DataTypeError");
    public static final ChipDnaMobileErrorCode DeviceConfiguration = new ChipDnaMobileErrorCode("DeviceConfiguration");
    public static final ChipDnaMobileErrorCode EmptyElementSet = new ChipDnaMobileErrorCode("EmptyElementSet");
    public static final ChipDnaMobileErrorCode EnvironmentValueInvalid = new ChipDnaMobileErrorCode("EnvironmentValueInvalid");
    /**
     * The two parsing codes spell the suffix differently, XML here and Xml on the next line. The
     * stored string copies the field name exactly, so any lookup that rebuilds a code from its
     * string has to keep that casing.
     */
    public static final ChipDnaMobileErrorCode ErrorParsingPropertiesXML = new ChipDnaMobileErrorCode("ErrorParsingPropertiesXML");
    public static final ChipDnaMobileErrorCode ErrorParsingResponseXml = new ChipDnaMobileErrorCode("ErrorParsingResponseXml");
    public static final ChipDnaMobileErrorCode FailedToInitializeLogging = new ChipDnaMobileErrorCode("FailedToInitializeLogging");
    public static final ChipDnaMobileErrorCode FailedToInitializeTapToMobile = new ChipDnaMobileErrorCode("FailedToInitializeTapToMobile");
    public static final ChipDnaMobileErrorCode FailedToMigrate = new ChipDnaMobileErrorCode("FailedToMigrate");
    /**
     * The FailedTo codes for open, read and write each have their own instance. A caller that
     * needs to tell these failures apart can compare against the exact constant.
     */
    public static final ChipDnaMobileErrorCode FailedToOpen = new ChipDnaMobileErrorCode("FailedToOpen");
    public static final ChipDnaMobileErrorCode FailedToRead = new ChipDnaMobileErrorCode("FailedToRead");
    public static final ChipDnaMobileErrorCode FailedToWrite = new ChipDnaMobileErrorCode("FailedToWrite");
    public static final ChipDnaMobileErrorCode GatewayGeneralError = new ChipDnaMobileErrorCode("GatewayGeneralError");
    public static final ChipDnaMobileErrorCode GatewayProcessError = new ChipDnaMobileErrorCode("GatewayProcessError");
    public static final ChipDnaMobileErrorCode GeneralError = new ChipDnaMobileErrorCode("GeneralError");
    public static final ChipDnaMobileErrorCode InvalidApplicationInstance = new ChipDnaMobileErrorCode("InvalidApplicationInstance");
    public static final ChipDnaMobileErrorCode InvalidField = new ChipDnaMobileErrorCode("InvalidField");
    public static final ChipDnaMobileErrorCode InvalidHTTPMethod = new ChipDnaMobileErrorCode("InvalidHTTPMethod");
    public static final ChipDnaMobileErrorCode InvalidLoginPlatform = new ChipDnaMobileErrorCode("InvalidLoginPlatform");
    public static final ChipDnaMobileErrorCode InvalidTimeZoneOffset = new ChipDnaMobileErrorCode("InvalidTimeZoneOffset");
    public static final ChipDnaMobileErrorCode LocationPermissionsNotGranted = new ChipDnaMobileErrorCode("LocationPermissionsNotGranted");
    public static final ChipDnaMobileErrorCode LocationServiceNotEnabled = new ChipDnaMobileErrorCode("LocationServiceNotEnabled");
    /**
     * The four LogOn codes are distinct constants with distinct strings. Treating any of them as
     * the same condition is left to the code that compares them.
     */
    public static final ChipDnaMobileErrorCode LogOnAutomaticallyDisabled = new ChipDnaMobileErrorCode("LogOnAutomaticallyDisabled");
    public static final ChipDnaMobileErrorCode LogOnDenied = new ChipDnaMobileErrorCode("LogOnDenied");
    public static final ChipDnaMobileErrorCode LogOnLocked = new ChipDnaMobileErrorCode("LogOnLocked");
    public static final ChipDnaMobileErrorCode LogOnManuallyDisabled = new ChipDnaMobileErrorCode("LogOnManuallyDisabled");
    public static final ChipDnaMobileErrorCode MerchantConfigurationError = new ChipDnaMobileErrorCode("MerchantConfigurationError");
    public static final ChipDnaMobileErrorCode MissingField = new ChipDnaMobileErrorCode("MissingField");
    public static final ChipDnaMobileErrorCode NoLocationFound = new ChipDnaMobileErrorCode("NoLocationFound");
    public static final ChipDnaMobileErrorCode NoPoiSelected = new ChipDnaMobileErrorCode("NoPoiSelected");
    public static final ChipDnaMobileErrorCode ParseError = new ChipDnaMobileErrorCode("ParseError");
    /**
     * The PinPad codes share a name prefix but not a value. Each of the five is its own object
     * with its own string.
     */
    public static final ChipDnaMobileErrorCode PinPadConnectionTypeInvalid = new ChipDnaMobileErrorCode("PinPadConnectionTypeInvalid");
    public static final ChipDnaMobileErrorCode PinPadIpAddressInvalid = new ChipDnaMobileErrorCode("PinPadIpAddressInvalid");
    public static final ChipDnaMobileErrorCode PinPadNameInvalid = new ChipDnaMobileErrorCode("PinPadNameInvalid");
    public static final ChipDnaMobileErrorCode PinPadNameMismatch = new ChipDnaMobileErrorCode("PinPadNameMismatch");
    public static final ChipDnaMobileErrorCode PinPadPortInvalid = new ChipDnaMobileErrorCode("PinPadPortInvalid");
    /**
     * This name writes Pinpad with a lower-case p, unlike the PinPad entries above it. Its string
     * carries the same spelling, so it sorts after them and must be matched in exactly that form.
     */
    public static final ChipDnaMobileErrorCode PinpadNotConfigured = new ChipDnaMobileErrorCode("PinpadNotConfigured");
    public static final ChipDnaMobileErrorCode ReceiptSourceEmailNotSupported = new ChipDnaMobileErrorCode("ReceiptSourceEmailNotSupported");
    public static final ChipDnaMobileErrorCode ReceiptSourceSMSNotSupported = new ChipDnaMobileErrorCode("ReceiptSourceSMSNotSupported");
    /**
     * The three Registration codes that start with RegistrationFailed are separate values. A
     * string of RegistrationFailed maps only to the first of them and never to the longer two.
     */
    public static final ChipDnaMobileErrorCode RegistrationFailed = new ChipDnaMobileErrorCode("RegistrationFailed");
    public static final ChipDnaMobileErrorCode RegistrationFailedToRetrieveTerminalId = new ChipDnaMobileErrorCode("RegistrationFailedToRetrieveTerminalId");
    public static final ChipDnaMobileErrorCode RegistrationFailedToRetrieveTransactionKey = new ChipDnaMobileErrorCode("RegistrationFailedToRetrieveTransactionKey");
    public static final ChipDnaMobileErrorCode RegistrationUrl = new ChipDnaMobileErrorCode("RegistrationUrl");
    public static final ChipDnaMobileErrorCode ResponseXmlNotFound = new ChipDnaMobileErrorCode("ResponseXmlNotFound");
    public static final ChipDnaMobileErrorCode SOAPError = new ChipDnaMobileErrorCode("SOAPError");
    public static final ChipDnaMobileErrorCode ServerError = new ChipDnaMobileErrorCode("ServerError");
    public static final ChipDnaMobileErrorCode SpecifiedUrlMalformed = new ChipDnaMobileErrorCode("SpecifiedUrlMalformed");
    public static final ChipDnaMobileErrorCode TapToMobileNotSupported = new ChipDnaMobileErrorCode("TapToMobileNotSupported");
    public static final ChipDnaMobileErrorCode TransactionKey = new ChipDnaMobileErrorCode("TransactionKey");
    public static final ChipDnaMobileErrorCode UnableToCreateTLSSockets = new ChipDnaMobileErrorCode("UnableToCreateTLSSockets");
    public static final ChipDnaMobileErrorCode UnableToDecodeElementValue = new ChipDnaMobileErrorCode("UnableToDecodeElementValue");
    public static final ChipDnaMobileErrorCode UnableToGetHttpResponseCode = new ChipDnaMobileErrorCode("UnableToGetHttpResponseCode");
    public static final ChipDnaMobileErrorCode UnableToOpenURL = new ChipDnaMobileErrorCode("UnableToOpenURL");
    public static final ChipDnaMobileErrorCode UnableToParseResponseXml = new ChipDnaMobileErrorCode("UnableToParseResponseXml");
    /**
     * UnableToReadResponse and UnableToReadResponseXml differ only by a suffix. Each is a complete
     * string of its own, so neither one stands in for the other.
     */
    public static final ChipDnaMobileErrorCode UnableToReadResponse = new ChipDnaMobileErrorCode("UnableToReadResponse");
    public static final ChipDnaMobileErrorCode UnableToReadResponseXml = new ChipDnaMobileErrorCode("UnableToReadResponseXml");
    public static final ChipDnaMobileErrorCode UnableToRetrieveResponse = new ChipDnaMobileErrorCode("UnableToRetrieveResponse");
    public static final ChipDnaMobileErrorCode UnableToSendRequest = new ChipDnaMobileErrorCode("UnableToSendRequest");
    public static final ChipDnaMobileErrorCode UnableToSpecifyCommunicationProtocol = new ChipDnaMobileErrorCode("UnableToSpecifyCommunicationProtocol");
    public static final ChipDnaMobileErrorCode UnableToWriteRequestXml = new ChipDnaMobileErrorCode("UnableToWriteRequestXml");
    /**
     * UnexpectedChipDnaError sorts after all the UnableTo codes because Una comes before Une in
     * ASCII. A new UnableTo code therefore belongs above this line.
     */
    public static final ChipDnaMobileErrorCode UnexpectedChipDnaError = new ChipDnaMobileErrorCode("UnexpectedChipDnaError");
    public static final ChipDnaMobileErrorCode UnexpectedField = new ChipDnaMobileErrorCode("UnexpectedField");
    public static final ChipDnaMobileErrorCode UnsuccessfulHttpRequest = new ChipDnaMobileErrorCode("UnsuccessfulHttpRequest");
    public static final ChipDnaMobileErrorCode UnsupportedPaymentDevice = new ChipDnaMobileErrorCode("UnsupportedPaymentDevice");
    /**
     * The two WebMIS codes close the list. Any constant whose name sorts after WebMISUsername goes
     * below them to keep the order.
     */
    public static final ChipDnaMobileErrorCode WebMISPassword = new ChipDnaMobileErrorCode("WebMISPassword");
    public static final ChipDnaMobileErrorCode WebMISUsername = new ChipDnaMobileErrorCode("WebMISUsername");

    /**
     * The string is passed on to the superclass unchanged, and nothing here checks it for null,
     * empty or repeated values. Calling this constructor again with a string already used above
     * therefore yields a second object, which is not the same instance as the constant.
     */
    ChipDnaMobileErrorCode(String errorString) {
        super(errorString);
    }
}
