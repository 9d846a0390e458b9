/*
 * Defines a fixed set of named transaction error values, each a static constant built by a private
 * constructor that passes the constant's own field name as its string to the abstract superclass.
 * getErrorStringByCode turns a numeric code into the error string of the matching constant, as
 * given by getErrorString. The numbered codes run without gaps from 5002 to 5120, and any other
 * number falls back to Empty. Many constants have no number and can be reached only through their
 * field. Three constants in the middle are of type ConfigurationErrorCode rather than this class.
 */
package com.tellalix.chipdnamobile;

/**
 * TransactionErrorCode contains error codes that can be encountered when processing a transaction
 */
public class TransactionErrorCode extends AbstractChipDnaMobileErrorCode {

    /**
     * Java serialization uses this fixed value in place of an ID computed from the class shape. As
     * long as it stays the same, serialized instances can still be read after fields are added or
     * removed. If it is changed, previously serialized data is rejected with an
     * InvalidClassException when read.
     */
    private static final long serialVersionUID = -4511059694051802297L;

    /**
     * getErrorStringByCode returns this constant's string for every number it has no case for,
     * such as 0, 5001, 5121 or any negative value. Its constructor argument is the word Empty, not
     * an empty string, so a caller can't tell "no code" from this constant by checking for
     * emptiness.
     */
    public static final TransactionErrorCode Empty = new TransactionErrorCode("Empty");
    /**
     * Codes 5002, 5003, 5004 and 5005 lead to this constant and the next three, in declaration
     * order. That order is not what assigns the numbers: each pairing is written out by hand in
     * the switch below. Reordering these fields changes no code, and adding a field here gives it
     * no number.
     */
    public static final TransactionErrorCode ServerCommunicationError = new TransactionErrorCode("ServerCommunicationError");
    public static final TransactionErrorCode ServerRequestError = new TransactionErrorCode("ServerRequestError");
    public static final TransactionErrorCode ServerResponseError = new TransactionErrorCode("ServerResponseError");
    public static final TransactionErrorCode NoResponseFromServer = new TransactionErrorCode("NoResponseFromServer");
    /**
     * No case in getErrorStringByCode names this constant, so no number yields its string. The
     * numbered run skips it and goes on at 5006 with AmountInvalid.
     */
    public static final TransactionErrorCode TransactionInformationUnavailable = new TransactionErrorCode("TransactionInformationUnavailable");
    /**
     * Code 5006 leads here. TipAmountInvalid on the next line has no number, so AmountMissing
     * takes 5007, AmountTooLarge 5008 and AmountTooSmall 5009.
     */
    public static final TransactionErrorCode AmountInvalid = new TransactionErrorCode("AmountInvalid");
    public static final TransactionErrorCode TipAmountInvalid = new TransactionErrorCode("TipAmountInvalid");
    public static final TransactionErrorCode AmountMissing = new TransactionErrorCode("AmountMissing");
    public static final TransactionErrorCode AmountTooLarge = new TransactionErrorCode("AmountTooLarge");
    public static final TransactionErrorCode AmountTooSmall = new TransactionErrorCode("AmountTooSmall");
    /**
     * Unnumbered. It is also a separate constant from ApplicationNotSupported, which code 5084
     * leads to, so a check against one does not match the other.
     */
    public static final TransactionErrorCode ApplicationNotSelected = new TransactionErrorCode("ApplicationNotSelected");
    /**
     * Codes 5010 to 5017 cover this constant through CardSchemeNotSupported, one number per line
     * in the order declared. For example, CardHashInvalid is 5015.
     */
    public static final TransactionErrorCode CardBanned = new TransactionErrorCode("CardBanned");
    public static final TransactionErrorCode CardDetailsNotFound = new TransactionErrorCode("CardDetailsNotFound");
    public static final TransactionErrorCode CardDetailsUnavailable = new TransactionErrorCode("CardDetailsUnavailable");
    public static final TransactionErrorCode CardEaseReferenceInvalid = new TransactionErrorCode("CardEaseReferenceInvalid");
    public static final TransactionErrorCode CardEaseReferenceMissing = new TransactionErrorCode("CardEaseReferenceMissing");
    public static final TransactionErrorCode CardHashInvalid = new TransactionErrorCode("CardHashInvalid");
    public static final TransactionErrorCode CardReferenceInvalid = new TransactionErrorCode("CardReferenceInvalid");
    public static final TransactionErrorCode CardSchemeNotSupported = new TransactionErrorCode("CardSchemeNotSupported");
    /**
     * Unnumbered. The count resumes on the next line, where CardUsageExceeded takes 5018.
     */
    public static final TransactionErrorCode AllowlistedCardPresented = new TransactionErrorCode("AllowlistedCardPresented");
    public static final TransactionErrorCode CardUsageExceeded = new TransactionErrorCode("CardUsageExceeded");
    /**
     * Code 5019 leads here, and the next sixteen numbers run without a gap to PANTooShort at 5034.
     * For example, InvalidXMLRequest is 5024 and NotAllowed is 5029.
     */
    public static final TransactionErrorCode ExpiredCard = new TransactionErrorCode("ExpiredCard");
    public static final TransactionErrorCode ExpiryDateInvalid = new TransactionErrorCode("ExpiryDateInvalid");
    public static final TransactionErrorCode ExpiryDateMissing = new TransactionErrorCode("ExpiryDateMissing");
    public static final TransactionErrorCode InvalidData = new TransactionErrorCode("InvalidData");
    /**
     * InvalidMessageType (5023) and MessageTypeInvalid (5027) are distinct constants with distinct
     * strings and codes. A comparison against one never matches the other, since each is its own
     * object.
     */
    public static final TransactionErrorCode InvalidMessageType = new TransactionErrorCode("InvalidMessageType");
    public static final TransactionErrorCode InvalidXMLRequest = new TransactionErrorCode("InvalidXMLRequest");
    public static final TransactionErrorCode IssueNoInvalid = new TransactionErrorCode("IssueNoInvalid");
    public static final TransactionErrorCode IssueNoMissing = new TransactionErrorCode("IssueNoMissing");
    public static final TransactionErrorCode MessageTypeInvalid = new TransactionErrorCode("MessageTypeInvalid");
    public static final TransactionErrorCode MessageTypeMissing = new TransactionErrorCode("MessageTypeMissing");
    public static final TransactionErrorCode NotAllowed = new TransactionErrorCode("NotAllowed");
    /**
     * Codes 5030 to 5034 cover this constant and the four card-number constants after it, ending
     * with PANTooShort.
     */
    public static final TransactionErrorCode PANFailsLuhnCheck = new TransactionErrorCode("PANFailsLuhnCheck");
    public static final TransactionErrorCode PANInvalid = new TransactionErrorCode("PANInvalid");
    public static final TransactionErrorCode PANMissing = new TransactionErrorCode("PANMissing");
    public static final TransactionErrorCode PANTooLong = new TransactionErrorCode("PANTooLong");
    public static final TransactionErrorCode PANTooShort = new TransactionErrorCode("PANTooShort");
    /**
     * These four constants, up to OnDeviceTippingPromptNotSupported, have no number. The switch
     * goes from PANTooShort at 5034 straight to PreValidCard at 5035, so this gap in the
     * declarations leaves no gap in the codes.
     */
    public static final TransactionErrorCode CredentialOnFileReasonInvalid = new TransactionErrorCode("CredentialOnFileReasonInvalid");
    public static final TransactionErrorCode CredentialOnFileNotSupported = new TransactionErrorCode("CredentialOnFileNotSupported");
    public static final TransactionErrorCode OnDeviceTippingPromptInvalid = new TransactionErrorCode("OnDeviceTippingPromptInvalid");
    public static final TransactionErrorCode OnDeviceTippingPromptNotSupported = new TransactionErrorCode("OnDeviceTippingPromptNotSupported");
    /**
     * Code 5035 leads here, and the run continues to TransactionAlreadyVoided at 5046. For
     * example, TemporarilyUnavailable is 5038 and TerminalUsageExceeded is 5043.
     */
    public static final TransactionErrorCode PreValidCard = new TransactionErrorCode("PreValidCard");
    public static final TransactionErrorCode StartDateInvalid = new TransactionErrorCode("StartDateInvalid");
    public static final TransactionErrorCode StartDateMissing = new TransactionErrorCode("StartDateMissing");
    public static final TransactionErrorCode TemporarilyUnavailable = new TransactionErrorCode("TemporarilyUnavailable");
    /**
     * The four terminal-ID constants take 5039 to 5042 in the order Disabled, Invalid, Missing,
     * Unknown.
     */
    public static final TransactionErrorCode TerminalIDDisabled = new TransactionErrorCode("TerminalIDDisabled");
    public static final TransactionErrorCode TerminalIDInvalid = new TransactionErrorCode("TerminalIDInvalid");
    public static final TransactionErrorCode TerminalIDMissing = new TransactionErrorCode("TerminalIDMissing");
    public static final TransactionErrorCode TerminalIDUnknown = new TransactionErrorCode("TerminalIDUnknown");
    public static final TransactionErrorCode TerminalUsageExceeded = new TransactionErrorCode("TerminalUsageExceeded");
    /**
     * Refunded, Settled and Voided take 5044, 5045 and 5046. TransactionAlreadyConfirmed, three
     * lines down, has no number even though it sits beside them.
     */
    public static final TransactionErrorCode TransactionAlreadyRefunded = new TransactionErrorCode("TransactionAlreadyRefunded");
    public static final TransactionErrorCode TransactionAlreadySettled = new TransactionErrorCode("TransactionAlreadySettled");
    public static final TransactionErrorCode TransactionAlreadyVoided = new TransactionErrorCode("TransactionAlreadyVoided");
    /**
     * Unnumbered. TransactionKeyIncorrect on the next line takes 5047.
     */
    public static final TransactionErrorCode TransactionAlreadyConfirmed = new TransactionErrorCode("TransactionAlreadyConfirmed");
    /**
     * Codes 5047 to 5049 cover the three transaction-key constants, and TransactionNotFound
     * follows at 5050.
     */
    public static final TransactionErrorCode TransactionKeyIncorrect = new TransactionErrorCode("TransactionKeyIncorrect");
    public static final TransactionErrorCode TransactionKeyInvalid = new TransactionErrorCode("TransactionKeyInvalid");
    public static final TransactionErrorCode TransactionKeyMissing = new TransactionErrorCode("TransactionKeyMissing");
    public static final TransactionErrorCode TransactionNotFound = new TransactionErrorCode("TransactionNotFound");
    /**
     * TransactionNotSale and TransactionDetailsNotFound have no number. The count resumes at 5051
     * with TransactionOriginallyDeclined.
     */
    public static final TransactionErrorCode TransactionNotSale = new TransactionErrorCode("TransactionNotSale");
    public static final TransactionErrorCode TransactionDetailsNotFound = new TransactionErrorCode("TransactionDetailsNotFound");
    /**
     * Code 5051 leads here. From this line on, every constant down to OperatorPinIncorrect takes
     * the next number with no gaps, 56 constants in all, ending at 5106. For example,
     * XMLDecryptionError is 5053 and ChipCompletionFailure is 5075.
     */
    public static final TransactionErrorCode TransactionOriginallyDeclined = new TransactionErrorCode("TransactionOriginallyDeclined");
    public static final TransactionErrorCode TransactionNotCommitted = new TransactionErrorCode("TransactionNotCommitted");
    public static final TransactionErrorCode XMLDecryptionError = new TransactionErrorCode("XMLDecryptionError");
    public static final TransactionErrorCode XMLElementMissing = new TransactionErrorCode("XMLElementMissing");
    /**
     * The pinpad constants take 5055 to 5061, from UnableToStartPinpadTransaction through
     * UnexpectedRequestFromPinpad.
     */
    public static final TransactionErrorCode UnableToStartPinpadTransaction = new TransactionErrorCode("UnableToStartPinpadTransaction");
    public static final TransactionErrorCode UnableToInitialisePinpad = new TransactionErrorCode("UnableToInitialisePinpad");
    public static final TransactionErrorCode UnableToStartPinpadProcess = new TransactionErrorCode("UnableToStartPinpadProcess");
    public static final TransactionErrorCode FailedToTransmitPinpadMessage = new TransactionErrorCode("FailedToTransmitPinpadMessage");
    public static final TransactionErrorCode PinpadConnectionClosed = new TransactionErrorCode("PinpadConnectionClosed");
    public static final TransactionErrorCode UnknownRequestFromPinpad = new TransactionErrorCode("UnknownRequestFromPinpad");
    public static final TransactionErrorCode UnexpectedRequestFromPinpad = new TransactionErrorCode("UnexpectedRequestFromPinpad");
    /**
     * Code 5062. This is a separate TransactionErrorCode from ConfigurationError at 5103, and
     * neither is a ConfigurationErrorCode.
     */
    public static final TransactionErrorCode TerminalConfigurationError = new TransactionErrorCode("TerminalConfigurationError");
    public static final TransactionErrorCode InvalidIssuerResponse = new TransactionErrorCode("InvalidIssuerResponse");
    public static final TransactionErrorCode InvalidPinpadRefundResult = new TransactionErrorCode("InvalidPinpadRefundResult");
    public static final TransactionErrorCode PinPadTransactionTerminated = new TransactionErrorCode("PinPadTransactionTerminated");
    /**
     * Codes 5066 to 5075 cover these ten chip constants in declaration order, from
     * ChipApplicationSelectionFailure to ChipCompletionFailure.
     */
    public static final TransactionErrorCode ChipApplicationSelectionFailure = new TransactionErrorCode("ChipApplicationSelectionFailure");
    public static final TransactionErrorCode ChipInitiateApplicationProcessingFailure = new TransactionErrorCode("ChipInitiateApplicationProcessingFailure");
    public static final TransactionErrorCode ChipReadApplicationDataFailure = new TransactionErrorCode("ChipReadApplicationDataFailure");
    public static final TransactionErrorCode ChipOfflineDataAuthenticationFailure = new TransactionErrorCode("ChipOfflineDataAuthenticationFailure");
    public static final TransactionErrorCode ChipProcessRestrictionsFailure = new TransactionErrorCode("ChipProcessRestrictionsFailure");
    public static final TransactionErrorCode ChipTerminalRiskManagementFailure = new TransactionErrorCode("ChipTerminalRiskManagementFailure");
    public static final TransactionErrorCode ChipCardholderVerificationMethodFailure = new TransactionErrorCode("ChipCardholderVerificationMethodFailure");
    public static final TransactionErrorCode ChipTerminalActionAnalysisFailure = new TransactionErrorCode("ChipTerminalActionAnalysisFailure");
    public static final TransactionErrorCode ChipCardActionAnalysisFailure = new TransactionErrorCode("ChipCardActionAnalysisFailure");
    public static final TransactionErrorCode ChipCompletionFailure = new TransactionErrorCode("ChipCompletionFailure");
    /**
     * Code 5076. It is followed by ChipNoAnswerToReset at 5077 and SwipeReadFailure at 5078.
     */
    public static final TransactionErrorCode EposTransactionTerminated = new TransactionErrorCode("EposTransactionTerminated");
    public static final TransactionErrorCode ChipNoAnswerToReset = new TransactionErrorCode("ChipNoAnswerToReset");
    public static final TransactionErrorCode SwipeReadFailure = new TransactionErrorCode("SwipeReadFailure");
    public static final TransactionErrorCode ChipCardRemoved = new TransactionErrorCode("ChipCardRemoved");
    public static final TransactionErrorCode PinPadUserCancelled = new TransactionErrorCode("PinPadUserCancelled");
    public static final TransactionErrorCode ChipNoSupportedApplications = new TransactionErrorCode("ChipNoSupportedApplications");
    /**
     * ChipCardBlocked is 5082. CardBlockedError, further down, is a separate constant at 5100, so
     * the two blocked-card codes give different strings.
     */
    public static final TransactionErrorCode ChipCardBlocked = new TransactionErrorCode("ChipCardBlocked");
    public static final TransactionErrorCode ChipReadFailure = new TransactionErrorCode("ChipReadFailure");
    public static final TransactionErrorCode ApplicationNotSupported = new TransactionErrorCode("ApplicationNotSupported");
    public static final TransactionErrorCode VoiceReferralNotificationError = new TransactionErrorCode("VoiceReferralNotificationError");
    public static final TransactionErrorCode OfflineIccAuthorisationError = new TransactionErrorCode("OfflineIccAuthorisationError");
    public static final TransactionErrorCode AtmCashOnlyCard = new TransactionErrorCode("AtmCashOnlyCard");
    /**
     * Code 5088. Three timeout constants are kept apart: this one, TimeOutError at 5101 and
     * TimeOutErrorContactless at 5108, each with its own string.
     */
    public static final TransactionErrorCode CardHolderActionTimedOut = new TransactionErrorCode("CardHolderActionTimedOut");
    public static final TransactionErrorCode PinpadDukptKeyFailure = new TransactionErrorCode("PinpadDukptKeyFailure");
    /**
     * Codes 5090 to 5105 cover the sixteen constants from here through PINError, one number per
     * line. For example, GeneralEMVError is 5099.
     */
    public static final TransactionErrorCode InvalidDataInCommandError = new TransactionErrorCode("InvalidDataInCommandError");
    public static final TransactionErrorCode TerminalNotReadyError = new TransactionErrorCode("TerminalNotReadyError");
    public static final TransactionErrorCode NoSmartcardInSlotError = new TransactionErrorCode("NoSmartcardInSlotError");
    public static final TransactionErrorCode InvalidCardResponseError = new TransactionErrorCode("InvalidCardResponseError");
    public static final TransactionErrorCode TransactionAlreadyInProgressError = new TransactionErrorCode("TransactionAlreadyInProgressError");
    public static final TransactionErrorCode MissingDataInCommandError = new TransactionErrorCode("MissingDataInCommandError");
    public static final TransactionErrorCode MissingFileError = new TransactionErrorCode("MissingFileError");
    public static final TransactionErrorCode InvalidIssuerPublicKeyError = new TransactionErrorCode("InvalidIssuerPublicKeyError");
    public static final TransactionErrorCode TestCheckError = new TransactionErrorCode("TestCheckError");
    public static final TransactionErrorCode GeneralEMVError = new TransactionErrorCode("GeneralEMVError");
    public static final TransactionErrorCode CardBlockedError = new TransactionErrorCode("CardBlockedError");
    public static final TransactionErrorCode TimeOutError = new TransactionErrorCode("TimeOutError");
    public static final TransactionErrorCode TransactionAbortedError = new TransactionErrorCode("TransactionAbortedError");
    /**
     * Code 5103. Although its name matches a word in ConfigurationErrorCode, it is built by this
     * class's constructor and is a TransactionErrorCode.
     */
    public static final TransactionErrorCode ConfigurationError = new TransactionErrorCode("ConfigurationError");
    public static final TransactionErrorCode InvalidApplicationError = new TransactionErrorCode("InvalidApplicationError");
    public static final TransactionErrorCode PINError = new TransactionErrorCode("PINError");
    /**
     * Code 5106 closes the unbroken run that began at 5051. The two constants that follow,
     * OperatorPinInvalid and CardEntryTimeoutInvalid, have no number.
     */
    public static final TransactionErrorCode OperatorPinIncorrect = new TransactionErrorCode("OperatorPinIncorrect");
    public static final TransactionErrorCode OperatorPinInvalid = new TransactionErrorCode("OperatorPinInvalid");
    public static final TransactionErrorCode CardEntryTimeoutInvalid = new TransactionErrorCode("CardEntryTimeoutInvalid");
    /**
     * Code 5107 leads here, and the last run continues without gaps to
     * MerchantTerminatedTransaction at 5120. For example, NoInterfacesEnabled is 5110.
     */
    public static final TransactionErrorCode OfflineRequestTooOld = new TransactionErrorCode("OfflineRequestTooOld");
    public static final TransactionErrorCode TimeOutErrorContactless = new TransactionErrorCode("TimeOutErrorContactless");
    public static final TransactionErrorCode ContactlessHardwareError = new TransactionErrorCode("ContactlessHardwareError");
    public static final TransactionErrorCode NoInterfacesEnabled = new TransactionErrorCode("NoInterfacesEnabled");
    public static final TransactionErrorCode MagstripeInterfaceNotEnabled = new TransactionErrorCode("MagstripeInterfaceNotEnabled");
    public static final TransactionErrorCode EMVInterfaceNotEnabled = new TransactionErrorCode("EMVInterfaceNotEnabled");
    /**
     * The three long interface constants take 5113, 5114 and 5115 in the order declared.
     */
    public static final TransactionErrorCode MagstripeInterfaceNotEnabledEMVFallbackNotPossible = new TransactionErrorCode("MagstripeInterfaceNotEnabledEMVFallbackNotPossible");
    public static final TransactionErrorCode EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible = new TransactionErrorCode("EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible");
    public static final TransactionErrorCode EMVInterfaceNotEnabledContactlessFallForwardNotPossible = new TransactionErrorCode("EMVInterfaceNotEnabledContactlessFallForwardNotPossible");
    /**
     * These take 5116, 5117 and 5118. The trailing digit in each name lines up with the order of
     * the codes, but the switch still lists each pairing separately.
     */
    public static final TransactionErrorCode OnlinePINInternalError1 = new TransactionErrorCode("OnlinePINInternalError1");
    public static final TransactionErrorCode OnlinePINInternalError2 = new TransactionErrorCode("OnlinePINInternalError2");
    public static final TransactionErrorCode OnlinePINInternalError3 = new TransactionErrorCode("OnlinePINInternalError3");
    public static final TransactionErrorCode OnlinePINKeyMissing = new TransactionErrorCode("OnlinePINKeyMissing");
    /**
     * Code 5120 is the highest number getErrorStringByCode handles. No case in the switch names
     * any constant declared below this line.
     */
    public static final TransactionErrorCode MerchantTerminatedTransaction = new TransactionErrorCode("MerchantTerminatedTransaction");
    /**
     * None of the constants from here to the end of the list has a numeric code. Their strings
     * come only from the fields themselves.
     */
    public static final TransactionErrorCode PaymentMethodInvalid = new TransactionErrorCode("PaymentMethodInvalid");
    public static final TransactionErrorCode TransactionTypeMissing = new TransactionErrorCode("TransactionTypeMissing");
    public static final TransactionErrorCode TransactionTypeInvalid = new TransactionErrorCode("TransactionTypeInvalid");
    public static final TransactionErrorCode AmountTypeInvalid = new TransactionErrorCode("AmountTypeInvalid");
    public static final TransactionErrorCode UserReferenceMissing = new TransactionErrorCode("UserReferenceMissing");
    public static final TransactionErrorCode UserReferenceInvalid = new TransactionErrorCode("UserReferenceInvalid");
    public static final TransactionErrorCode UserReferenceDuplicate = new TransactionErrorCode("UserReferenceDuplicate");
    public static final TransactionErrorCode SaleReferenceMissing = new TransactionErrorCode("SaleReferenceMissing");
    public static final TransactionErrorCode TippingTypeInvalid = new TransactionErrorCode("TippingTypeInvalid");
    public static final TransactionErrorCode DynamicTippingNotSupported = new TransactionErrorCode("DynamicTippingNotSupported");
    public static final TransactionErrorCode DynamicTippingAmountsAndPercentagesNotSupported = new TransactionErrorCode("DynamicTippingAmountsAndPercentagesNotSupported");
    public static final TransactionErrorCode DynamicTippingValueInvalid = new TransactionErrorCode("DynamicTippingValueInvalid");
    public static final TransactionErrorCode DynamicTippingHeaderInvalid = new TransactionErrorCode("DynamicTippingHeaderInvalid");
    public static final TransactionErrorCode ResultMissing = new TransactionErrorCode("ResultMissing");
    public static final TransactionErrorCode ResultInvalid = new TransactionErrorCode("ResultInvalid");
    public static final TransactionErrorCode PhoneNumberMissing = new TransactionErrorCode("PhoneNumberMissing");
    public static final TransactionErrorCode InvalidPhoneNumber = new TransactionErrorCode("InvalidPhoneNumber");
    public static final TransactionErrorCode EmailAddressMissing = new TransactionErrorCode("EmailAddressMissing");
    public static final TransactionErrorCode InvalidEmailAddress = new TransactionErrorCode("InvalidEmailAddress");
    public static final TransactionErrorCode SourceNameMissing = new TransactionErrorCode("SourceNameMissing");
    public static final TransactionErrorCode SourceEmailMissing = new TransactionErrorCode("SourceEmailMissing");
    public static final TransactionErrorCode ReceiptTextMissing = new TransactionErrorCode("ReceiptTextMissing");
    public static final TransactionErrorCode ReceiptSubjectMissing = new TransactionErrorCode("ReceiptSubjectMissing");

    /**
     * These three are constructed as ConfigurationErrorCode objects, so their declared type is
     * ConfigurationErrorCode even though they are reached through TransactionErrorCode. A variable
     * or parameter typed TransactionErrorCode can't hold them without a compile error.
     */
    public static final ConfigurationErrorCode TippingNotAllowed = new ConfigurationErrorCode("TippingNotAllowed");
    public static final ConfigurationErrorCode TipAmountNotAllowed = new ConfigurationErrorCode("TipAmountNotAllowed");
    public static final ConfigurationErrorCode EndOfDayTippingNotEnabled = new ConfigurationErrorCode("EndOfDayTippingNotEnabled");

    /**
     * The list returns to TransactionErrorCode instances after the three ConfigurationErrorCode
     * constants.
     */
    public static final TransactionErrorCode SignatureDataMissing = new TransactionErrorCode("SignatureDataMissing");
    public static final TransactionErrorCode AmountModificationNotAllowed = new TransactionErrorCode("AmountModificationNotAllowed");

    public static final TransactionErrorCode ExceededOfflineStorageLimits = new TransactionErrorCode("ExceededOfflineStorageLimits");

    public static final TransactionErrorCode ApiKeyMissing = new TransactionErrorCode("ApiKeyMissing");
    public static final TransactionErrorCode ApiKeyInvalid = new TransactionErrorCode("ApiKeyInvalid");
    public static final TransactionErrorCode PosGuidMissing = new TransactionErrorCode("PosGuidMissing");
    public static final TransactionErrorCode PosGuidInvalid = new TransactionErrorCode("PosGuidInvalid");
    public static final TransactionErrorCode ApplicationIdMissing = new TransactionErrorCode("ApplicationIdMissing");
    public static final TransactionErrorCode GatewayRejectedTransaction = new TransactionErrorCode("GatewayRejectedTransaction");
    public static final TransactionErrorCode RegistrationRequired = new TransactionErrorCode("RegistrationRequired");

    public static final TransactionErrorCode CustomerVaultIdInvalid = new TransactionErrorCode("CustomerVaultIdInvalid");
    public static final TransactionErrorCode CustomerVaultIdNotSupported = new TransactionErrorCode("CustomerVaultIdNotSupported");
    public static final TransactionErrorCode CustomerVaultCommandInvalid = new TransactionErrorCode("CustomerVaultCommandInvalid");
    public static final TransactionErrorCode CustomerVaultCommandNotSupported = new TransactionErrorCode("CustomerVaultCommandNotSupported");

    /**
     * There are twenty separate constants, one per field number from 01 to 20. Nothing indexes
     * them by number, so a caller holding a field number must pick the constant by name.
     */
    public static final TransactionErrorCode MerchantDefinedField01Invalid   = new TransactionErrorCode("MerchantDefinedField01Invalid");
    public static final TransactionErrorCode MerchantDefinedField02Invalid   = new TransactionErrorCode("MerchantDefinedField02Invalid");
    public static final TransactionErrorCode MerchantDefinedField03Invalid   = new TransactionErrorCode("MerchantDefinedField03Invalid");
    public static final TransactionErrorCode MerchantDefinedField04Invalid   = new TransactionErrorCode("MerchantDefinedField04Invalid");
    public static final TransactionErrorCode MerchantDefinedField05Invalid   = new TransactionErrorCode("MerchantDefinedField05Invalid");
    public static final TransactionErrorCode MerchantDefinedField06Invalid   = new TransactionErrorCode("MerchantDefinedField06Invalid");
    public static final TransactionErrorCode MerchantDefinedField07Invalid   = new TransactionErrorCode("MerchantDefinedField07Invalid");
    public static final TransactionErrorCode MerchantDefinedField08Invalid   = new TransactionErrorCode("MerchantDefinedField08Invalid");
    public static final TransactionErrorCode MerchantDefinedField09Invalid   = new TransactionErrorCode("MerchantDefinedField09Invalid");
    public static final TransactionErrorCode MerchantDefinedField10Invalid   = new TransactionErrorCode("MerchantDefinedField10Invalid");
    public static final TransactionErrorCode MerchantDefinedField11Invalid   = new TransactionErrorCode("MerchantDefinedField11Invalid");
    public static final TransactionErrorCode MerchantDefinedField12Invalid   = new TransactionErrorCode("MerchantDefinedField12Invalid");
    public static final TransactionErrorCode MerchantDefinedField13Invalid   = new TransactionErrorCode("MerchantDefinedField13Invalid");
    public static final TransactionErrorCode MerchantDefinedField14Invalid   = new TransactionErrorCode("MerchantDefinedField14Invalid");
    public static final TransactionErrorCode MerchantDefinedField15Invalid   = new TransactionErrorCode("MerchantDefinedField15Invalid");
    public static final TransactionErrorCode MerchantDefinedField16Invalid   = new TransactionErrorCode("MerchantDefinedField16Invalid");
    public static final TransactionErrorCode MerchantDefinedField17Invalid   = new TransactionErrorCode("MerchantDefinedField17Invalid");
    public static final TransactionErrorCode MerchantDefinedField18Invalid   = new TransactionErrorCode("MerchantDefinedField18Invalid");
    public static final TransactionErrorCode MerchantDefinedField19Invalid   = new TransactionErrorCode("MerchantDefinedField19Invalid");
    public static final TransactionErrorCode MerchantDefinedField20Invalid   = new TransactionErrorCode("MerchantDefinedField20Invalid");
    public static final TransactionErrorCode MerchantDefinedFieldNotSupported  = new TransactionErrorCode("MerchantDefinedFieldNotSupported");

    public static final TransactionErrorCode PanKeyEntryOfflineNotAllowed = new TransactionErrorCode("PanKeyEntryOfflineNotAllowed");
    public static final TransactionErrorCode VoiceReferralResponseNotExpected = new TransactionErrorCode("VoiceReferralResponseNotExpected");

    public static final TransactionErrorCode AutoConfirmNotSupported = new TransactionErrorCode("AutoConfirmNotSupported");

    /**
     * The billing constants are all unnumbered. Each carries its own field name as its string,
     * exactly as written.
     */
    public static final TransactionErrorCode BillingAddress1Invalid = new TransactionErrorCode("BillingAddress1Invalid");
    public static final TransactionErrorCode BillingAddress2Invalid = new TransactionErrorCode("BillingAddress2Invalid");
    public static final TransactionErrorCode BillingCityInvalid = new TransactionErrorCode("BillingCityInvalid");
    public static final TransactionErrorCode BillingStateInvalid = new TransactionErrorCode("BillingStateInvalid");
    public static final TransactionErrorCode BillingZipCodeInvalid = new TransactionErrorCode("BillingZipCodeInvalid");
    public static final TransactionErrorCode BillingPostalCodeInvalid = new TransactionErrorCode("BillingPostalCodeInvalid");
    public static final TransactionErrorCode BillingCountryInvalid = new TransactionErrorCode("BillingCountryInvalid");
    public static final TransactionErrorCode BillingEmailIAddressInvalid = new TransactionErrorCode("BillingEmailIAddressInvalid");
    public static final TransactionErrorCode BillingPhoneNumberInvalid = new TransactionErrorCode("BillingPhoneNumberInvalid");
    public static final TransactionErrorCode AmbiguousBillingInformation = new TransactionErrorCode("AmbiguousBillingInformation");

    public static final TransactionErrorCode TaxAmountInvalid = new TransactionErrorCode("TaxAmountInvalid");
    public static final TransactionErrorCode TaxAmountNotSupported = new TransactionErrorCode("TaxAmountNotSupported");

    public static final TransactionErrorCode PONumberInvalid = new TransactionErrorCode("PONumberInvalid");
    public static final TransactionErrorCode PONotSupported = new TransactionErrorCode("PONotSupported");

    /**
     * From ConfirmRequestFailed to DelayOnlineProcessingNotSupported, these are plain unnumbered
     * constants with no lookup by code.
     */
    public static final TransactionErrorCode ConfirmRequestFailed = new TransactionErrorCode("ConfirmRequestFailed");
    public static final TransactionErrorCode VoidRequestFailed = new TransactionErrorCode("VoidRequestFailed");
    public static final TransactionErrorCode AmbiguousReference = new TransactionErrorCode("AmbiguousReference");
    public static final TransactionErrorCode AccountVerificationNotSupported = new TransactionErrorCode("AccountVerificationNotSupported");
    public static final TransactionErrorCode AccountVerificationOfflineNotAllowed = new TransactionErrorCode("AccountVerificationOfflineNotAllowed");
    public static final TransactionErrorCode ConfirmAccountVerificationNotAllowed = new TransactionErrorCode("ConfirmAccountVerificationNotAllowed");
    public static final TransactionErrorCode VoidAccountVerificationNotAllowed = new TransactionErrorCode("VoidAccountVerificationNotAllowed");
    public static final TransactionErrorCode RefundAccountVerificationNotAllowed = new TransactionErrorCode("RefundAccountVerificationNotAllowed");
    public static final TransactionErrorCode DelayAccountVerificationNotAllowed = new TransactionErrorCode("DelayAccountVerificationNotAllowed");
    public static final TransactionErrorCode DelayPanKeyEntryNotAllowed = new TransactionErrorCode("DelayPanKeyEntryNotAllowed");
    public static final TransactionErrorCode VoidDelayOnlineProcessingNotAllowed = new TransactionErrorCode("VoidDelayOnlineProcessingNotAllowed");
    public static final TransactionErrorCode ConfirmDelayOnlineProcessingNotAllowed = new TransactionErrorCode("ConfirmDelayOnlineProcessingNotAllowed");
    public static final TransactionErrorCode RefundDelayOnlineProcessingNotAllowed = new TransactionErrorCode("RefundDelayOnlineProcessingNotAllowed");
    public static final TransactionErrorCode DelayOnlineProcessingNotSupported = new TransactionErrorCode("DelayOnlineProcessingNotSupported");

    public static final TransactionErrorCode RequestEncryptionFailed = new TransactionErrorCode("RequestEncryptionFailed");
    public static final TransactionErrorCode RequestEncodingFailed = new TransactionErrorCode("RequestEncodingFailed");

    /**
     * The declaration is split across two lines only for length. The string is still the field
     * name, like every other constant.
     */
    public static final TransactionErrorCode CustomTippingPromptWithoutAmountConfirmationNotAllowed =
                            new TransactionErrorCode("CustomTippingPromptWithoutAmountConfirmationNotAllowed");

    public static final TransactionErrorCode AutoConfirmRequired = new TransactionErrorCode("AutoConfirmRequired");
    public static final TransactionErrorCode TransactionTypeNotSupported = new TransactionErrorCode("TransactionTypeNotSupported");

    public static final TransactionErrorCode FeatureTokensInvalid = new TransactionErrorCode("FeatureTokensInvalid");
    public static final TransactionErrorCode FeatureTokensNotSupported = new TransactionErrorCode("FeatureTokensNotSupported");

    public static final TransactionErrorCode TransactionAuthPreferenceInvalid = new TransactionErrorCode("TransactionAuthPreferenceInvalid");
    public static final TransactionErrorCode DeferredAuthNotSupported = new TransactionErrorCode("DeferredAuthNotSupported");

    /**
     * Split across two lines for length. The constructor argument matches the field name.
     */
    public static final TransactionErrorCode OfflineTransactionUploadModeInvalid = 
                            new TransactionErrorCode("OfflineTransactionUploadModeInvalid");

    public static final TransactionErrorCode EnvironmentMismatch = new TransactionErrorCode("EnvironmentMismatch");

    /**
     * The surcharge constants, down to SurchargeNotWaiting, have no numeric code in
     * getErrorStringByCode.
     */
    public static final TransactionErrorCode SurchargeNotSupported = new TransactionErrorCode("SurchargeNotSupported");
    public static final TransactionErrorCode SurchargeObserverRequired = new TransactionErrorCode("SurchargeObserverRequired");

    public static final TransactionErrorCode TransactionAddressMissing = new TransactionErrorCode("TransactionAddressMissing");
    public static final TransactionErrorCode TransactionAddressInvalid = new TransactionErrorCode("TransactionAddressInvalid");

    public static final TransactionErrorCode SurchargeAmountExceedsMaximum = new TransactionErrorCode("SurchargeAmountExceedsMaximum");
    public static final TransactionErrorCode SurchargeAmountInvalid = new TransactionErrorCode("SurchargeAmountInvalid");
    public static final TransactionErrorCode SurchargeAmountMissing = new TransactionErrorCode("SurchargeAmountMissing");

    public static final TransactionErrorCode SurchargeRefundNotSupported = new TransactionErrorCode("SurchargeRefundNotSupported");

    public static final TransactionErrorCode SurchargeNotWaiting =  new TransactionErrorCode("SurchargeNotWaiting");

    /**
     * Being private, this constructor can be called only from inside this class, so the static
     * fields above are the only TransactionErrorCode objects created with new. Each one passes its
     * own field name as the string. Adding a code means adding a field here, plus a case below if
     * it should also be reachable by number.
     */
    private TransactionErrorCode(String errorString) {
        super(errorString);
    }

    // Maps a numeric error code to the matching error string; unknown codes give Empty.
    static String getErrorStringByCode(int errorCode) {
        // The method is package-private and static. It returns a String, not the constant, so a
        // caller needing the object has to match the string itself. All constants are created
        // during class initialisation, before this method can run, so none of the getErrorString
        // calls below is made on null.
        switch (errorCode) {
            // Each case returns directly, so there is no fall-through between cases. Codes 5002 to
            // 5005 are the first run.
            case 5002:
                return TransactionErrorCode.ServerCommunicationError.getErrorString();
            case 5003:
                return TransactionErrorCode.ServerRequestError.getErrorString();
            case 5004:
                return TransactionErrorCode.ServerResponseError.getErrorString();
            case 5005:
                return TransactionErrorCode.NoResponseFromServer.getErrorString();
            // The cases are numbered consecutively but skip unnumbered fields. That is why 5006 is
            // AmountInvalid and not TransactionInformationUnavailable, which is declared just
            // before it.
            case 5006:
                return TransactionErrorCode.AmountInvalid.getErrorString();
            case 5007:
                return TransactionErrorCode.AmountMissing.getErrorString();
            case 5008:
                return TransactionErrorCode.AmountTooLarge.getErrorString();
            case 5009:
                return TransactionErrorCode.AmountTooSmall.getErrorString();
            case 5010:
                return TransactionErrorCode.CardBanned.getErrorString();
            case 5011:
                return TransactionErrorCode.CardDetailsNotFound.getErrorString();
            case 5012:
                return TransactionErrorCode.CardDetailsUnavailable.getErrorString();
            case 5013:
                return TransactionErrorCode.CardEaseReferenceInvalid.getErrorString();
            case 5014:
                return TransactionErrorCode.CardEaseReferenceMissing.getErrorString();
            case 5015:
                return TransactionErrorCode.CardHashInvalid.getErrorString();
            case 5016:
                return TransactionErrorCode.CardReferenceInvalid.getErrorString();
            case 5017:
                return TransactionErrorCode.CardSchemeNotSupported.getErrorString();
            case 5018:
                return TransactionErrorCode.CardUsageExceeded.getErrorString();
            case 5019:
                return TransactionErrorCode.ExpiredCard.getErrorString();
            case 5020:
                return TransactionErrorCode.ExpiryDateInvalid.getErrorString();
            case 5021:
                return TransactionErrorCode.ExpiryDateMissing.getErrorString();
            case 5022:
                return TransactionErrorCode.InvalidData.getErrorString();
            case 5023:
                return TransactionErrorCode.InvalidMessageType.getErrorString();
            case 5024:
                return TransactionErrorCode.InvalidXMLRequest.getErrorString();
            case 5025:
                return TransactionErrorCode.IssueNoInvalid.getErrorString();
            case 5026:
                return TransactionErrorCode.IssueNoMissing.getErrorString();
            case 5027:
                return TransactionErrorCode.MessageTypeInvalid.getErrorString();
            case 5028:
                return TransactionErrorCode.MessageTypeMissing.getErrorString();
            case 5029:
                return TransactionErrorCode.NotAllowed.getErrorString();
            case 5030:
                return TransactionErrorCode.PANFailsLuhnCheck.getErrorString();
            case 5031:
                return TransactionErrorCode.PANInvalid.getErrorString();
            case 5032:
                return TransactionErrorCode.PANMissing.getErrorString();
            case 5033:
                return TransactionErrorCode.PANTooLong.getErrorString();
            case 5034:
                return TransactionErrorCode.PANTooShort.getErrorString();
            // Code 5035 jumps over the four unnumbered constants declared between PANTooShort and
            // PreValidCard.
            case 5035:
                return TransactionErrorCode.PreValidCard.getErrorString();
            case 5036:
                return TransactionErrorCode.StartDateInvalid.getErrorString();
            case 5037:
                return TransactionErrorCode.StartDateMissing.getErrorString();
            case 5038:
                return TransactionErrorCode.TemporarilyUnavailable.getErrorString();
            case 5039:
                return TransactionErrorCode.TerminalIDDisabled.getErrorString();
            case 5040:
                return TransactionErrorCode.TerminalIDInvalid.getErrorString();
            case 5041:
                return TransactionErrorCode.TerminalIDMissing.getErrorString();
            case 5042:
                return TransactionErrorCode.TerminalIDUnknown.getErrorString();
            case 5043:
                return TransactionErrorCode.TerminalUsageExceeded.getErrorString();
            case 5044:
                return TransactionErrorCode.TransactionAlreadyRefunded.getErrorString();
            case 5045:
                return TransactionErrorCode.TransactionAlreadySettled.getErrorString();
            case 5046:
                return TransactionErrorCode.TransactionAlreadyVoided.getErrorString();
            case 5047:
                return TransactionErrorCode.TransactionKeyIncorrect.getErrorString();
            case 5048:
                return TransactionErrorCode.TransactionKeyInvalid.getErrorString();
            case 5049:
                return TransactionErrorCode.TransactionKeyMissing.getErrorString();
            case 5050:
                return TransactionErrorCode.TransactionNotFound.getErrorString();
            // Code 5051 jumps over TransactionNotSale and TransactionDetailsNotFound, the two
            // unnumbered fields declared before TransactionOriginallyDeclined.
            case 5051:
                return TransactionErrorCode.TransactionOriginallyDeclined.getErrorString();
            case 5052:
                return TransactionErrorCode.TransactionNotCommitted.getErrorString();
            case 5053:
                return TransactionErrorCode.XMLDecryptionError.getErrorString();
            case 5054:
                return TransactionErrorCode.XMLElementMissing.getErrorString();
            case 5055:
                return TransactionErrorCode.UnableToStartPinpadTransaction.getErrorString();
            case 5056:
                return TransactionErrorCode.UnableToInitialisePinpad.getErrorString();
            case 5057:
                return TransactionErrorCode.UnableToStartPinpadProcess.getErrorString();
            case 5058:
                return TransactionErrorCode.FailedToTransmitPinpadMessage.getErrorString();
            case 5059:
                return TransactionErrorCode.PinpadConnectionClosed.getErrorString();
            case 5060:
                return TransactionErrorCode.UnknownRequestFromPinpad.getErrorString();
            case 5061:
                return TransactionErrorCode.UnexpectedRequestFromPinpad.getErrorString();
            case 5062:
                return TransactionErrorCode.TerminalConfigurationError.getErrorString();
            case 5063:
                return TransactionErrorCode.InvalidIssuerResponse.getErrorString();
            case 5064:
                return TransactionErrorCode.InvalidPinpadRefundResult.getErrorString();
            case 5065:
                return TransactionErrorCode.PinPadTransactionTerminated.getErrorString();
            case 5066:
                return TransactionErrorCode.ChipApplicationSelectionFailure.getErrorString();
            case 5067:
                return TransactionErrorCode.ChipInitiateApplicationProcessingFailure.getErrorString();
            case 5068:
                return TransactionErrorCode.ChipReadApplicationDataFailure.getErrorString();
            case 5069:
                return TransactionErrorCode.ChipOfflineDataAuthenticationFailure.getErrorString();
            case 5070:
                return TransactionErrorCode.ChipProcessRestrictionsFailure.getErrorString();
            case 5071:
                return TransactionErrorCode.ChipTerminalRiskManagementFailure.getErrorString();
            case 5072:
                return TransactionErrorCode.ChipCardholderVerificationMethodFailure.getErrorString();
            case 5073:
                return TransactionErrorCode.ChipTerminalActionAnalysisFailure.getErrorString();
            case 5074:
                return TransactionErrorCode.ChipCardActionAnalysisFailure.getErrorString();
            case 5075:
                return TransactionErrorCode.ChipCompletionFailure.getErrorString();
            case 5076:
                return TransactionErrorCode.EposTransactionTerminated.getErrorString();
            case 5077:
                return TransactionErrorCode.ChipNoAnswerToReset.getErrorString();
            case 5078:
                return TransactionErrorCode.SwipeReadFailure.getErrorString();
            case 5079:
                return TransactionErrorCode.ChipCardRemoved.getErrorString();
            case 5080:
                return TransactionErrorCode.PinPadUserCancelled.getErrorString();
            case 5081:
                return TransactionErrorCode.ChipNoSupportedApplications.getErrorString();
            case 5082:
                return TransactionErrorCode.ChipCardBlocked.getErrorString();
            case 5083:
                return TransactionErrorCode.ChipReadFailure.getErrorString();
            case 5084:
                return TransactionErrorCode.ApplicationNotSupported.getErrorString();
            case 5085:
                return TransactionErrorCode.VoiceReferralNotificationError.getErrorString();
            case 5086:
                return TransactionErrorCode.OfflineIccAuthorisationError.getErrorString();
            case 5087:
                return TransactionErrorCode.AtmCashOnlyCard.getErrorString();
            case 5088:
                return TransactionErrorCode.CardHolderActionTimedOut.getErrorString();
            case 5089:
                return TransactionErrorCode.PinpadDukptKeyFailure.getErrorString();
            case 5090:
                return TransactionErrorCode.InvalidDataInCommandError.getErrorString();
            case 5091:
                return TransactionErrorCode.TerminalNotReadyError.getErrorString();
            case 5092:
                return TransactionErrorCode.NoSmartcardInSlotError.getErrorString();
            case 5093:
                return TransactionErrorCode.InvalidCardResponseError.getErrorString();
            case 5094:
                return TransactionErrorCode.TransactionAlreadyInProgressError.getErrorString();
            case 5095:
                return TransactionErrorCode.MissingDataInCommandError.getErrorString();
            case 5096:
                return TransactionErrorCode.MissingFileError.getErrorString();
            case 5097:
                return TransactionErrorCode.InvalidIssuerPublicKeyError.getErrorString();
            case 5098:
                return TransactionErrorCode.TestCheckError.getErrorString();
            case 5099:
                return TransactionErrorCode.GeneralEMVError.getErrorString();
            case 5100:
                return TransactionErrorCode.CardBlockedError.getErrorString();
            case 5101:
                return TransactionErrorCode.TimeOutError.getErrorString();
            case 5102:
                return TransactionErrorCode.TransactionAbortedError.getErrorString();
            case 5103:
                return TransactionErrorCode.ConfigurationError.getErrorString();
            case 5104:
                return TransactionErrorCode.InvalidApplicationError.getErrorString();
            case 5105:
                return TransactionErrorCode.PINError.getErrorString();
            case 5106:
                return TransactionErrorCode.OperatorPinIncorrect.getErrorString();
            // Code 5107 jumps over OperatorPinInvalid and CardEntryTimeoutInvalid. Tracing 5107:
            // there is no case for the two skipped fields, so this case returns
            // OfflineRequestTooOld's string.
            case 5107:
                return TransactionErrorCode.OfflineRequestTooOld.getErrorString();
            case 5108:
                return TransactionErrorCode.TimeOutErrorContactless.getErrorString();
            case 5109:
                return TransactionErrorCode.ContactlessHardwareError.getErrorString();
            case 5110:
                return TransactionErrorCode.NoInterfacesEnabled.getErrorString();
            case 5111:
                return TransactionErrorCode.MagstripeInterfaceNotEnabled.getErrorString();
            case 5112:
                return TransactionErrorCode.EMVInterfaceNotEnabled.getErrorString();
            case 5113:
                return TransactionErrorCode.MagstripeInterfaceNotEnabledEMVFallbackNotPossible.getErrorString();
            case 5114:
                return TransactionErrorCode.EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible.getErrorString();
            case 5115:
                return TransactionErrorCode.EMVInterfaceNotEnabledContactlessFallForwardNotPossible.getErrorString();
            case 5116:
                return TransactionErrorCode.OnlinePINInternalError1.getErrorString();
            case 5117:
                return TransactionErrorCode.OnlinePINInternalError2.getErrorString();
            case 5118:
                return TransactionErrorCode.OnlinePINInternalError3.getErrorString();
            case 5119:
                return TransactionErrorCode.OnlinePINKeyMissing.getErrorString();
            // Code 5120, the last case. A code of 5121 skips every case and reaches the default.
            case 5120:
                return TransactionErrorCode.MerchantTerminatedTransaction.getErrorString();
            // Any int with no case ends here, including 5001, 0, negative values and every number
            // above 5120, and gets Empty's string. A new code therefore needs its own case added
            // above this default.
            default:
                return TransactionErrorCode.Empty.getErrorString();
        }
    }
}
