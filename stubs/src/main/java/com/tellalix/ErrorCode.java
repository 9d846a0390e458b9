/*
 * Stand-in for the gateway library: the error codes a gateway answer may carry. name() is the
 * value on the wire; a code the library does not know is read as GeneralError.
 */
package com.tellalix;

public enum ErrorCode {
    AccessDenied, AmountInvalid, AmountMissing, AmountTooLarge, AmountTooSmall, ApiKeyInvalid,
    ApiKeyMissing, ApplicationIdMissing, CardBanned, CardDetailsNotFound, CardDetailsUnavailable, CardEaseReferenceInvalid,
    CardEaseReferenceMissing, CardHashInvalid, CardReferenceInvalid, CardSchemeNotSupported, CardUsageExceeded, DataTypeError,
    DeviceConfiguration, DeviceRegistrationFailed, Empty, ExpiredCard, ExpiryDateInvalid, ExpiryDateMissing,
    GatewayGeneralError, GatewayProcessError, GatewayRejectedTransaction, GeneralError, InvalidData, InvalidField,
    InvalidHTTPMethod, InvalidMessageType, InvalidXMLRequest, IssueNoInvalid, IssueNoMissing, MerchantConfigurationError,
    MessageTypeInvalid, MessageTypeMissing, MissingField, NotAllowed, ParseError, PANFailsLuhnCheck,
    PANInvalid, PANMissing, PANTooLong, PANTooShort, PosGuidInvalid, PosGuidMissing,
    PreValidCard, TmsUpdateForced, ServerError, StartDateInvalid, StartDateMissing, TemporarilyUnavailable,
    TerminalIDDisabled, TerminalIDInvalid, TerminalIDMissing, TerminalIDUnknown, TerminalUsageExceeded, TransactionAlreadyRefunded,
    TransactionAlreadySettled, TransactionAlreadyVoided, TransactionKeyIncorrect, TransactionKeyInvalid, TransactionKeyMissing, TransactionNotFound,
    TransactionOriginallyDeclined, UnexpectedField, XMLDecryptionError, XMLElementMissing;

    static ErrorCode parse(String code) {
        for (ErrorCode e : values()) {
            if (e.name().equalsIgnoreCase(code)) return e;
        }
        return GeneralError;
    }
}
