/*
 * Static helpers shared by the SDK: checks of the values an app passes in (amounts, references,
 * billing and merchant-defined fields, PO number, tax amount, e-mail, phone number, scan time), of
 * the values the TMS sends (terminal id, keys, passwords, time spans, amounts in major units), and
 * of card data (expiry and start dates, service codes, auth codes, operator PINs); plus small text
 * helpers (padding, hex to text, error lists) and the choice of when to roll the log file.
 */
package com.tellalix.chipdnamobile;

import android.icu.util.Region;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

class ChipDnaMobileUtils {

    /** Amounts are in minor units and, like the EMV amount field, at most 12 digits long. */
    private static final Pattern AMOUNT = Pattern.compile("\\d{1,12}");
    /** An amount in major units as the TMS sends it, e.g. "12.50". */
    private static final Pattern MAJOR_AMOUNT = Pattern.compile("\\d{1,10}(\\.\\d{1,4})?");
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /** International ("+" or "00") or national numbers of 7 to 15 digits. */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?\\d{7,15}");
    private static final Pattern PRINTABLE = Pattern.compile("[\\x20-\\x7E]*");
    /** A time span "[d.]hh:mm:ss", or whole seconds. */
    private static final Pattern TIME_SPAN = Pattern.compile("(?:(\\d+)\\.)?(\\d{1,2}):(\\d{2}):(\\d{2})");
    private static final int MAX_REFERENCE_LENGTH = 50;
    private static final int MAX_MERCHANT_DEFINED_FIELD_LENGTH = 255;
    private static final int MAX_BLE_SCAN_TIME_SECONDS = 60;

    private static final TransactionErrorCode[] MERCHANT_DEFINED_FIELD_ERRORS = {
            TransactionErrorCode.MerchantDefinedField01Invalid, TransactionErrorCode.MerchantDefinedField02Invalid,
            TransactionErrorCode.MerchantDefinedField03Invalid, TransactionErrorCode.MerchantDefinedField04Invalid,
            TransactionErrorCode.MerchantDefinedField05Invalid, TransactionErrorCode.MerchantDefinedField06Invalid,
            TransactionErrorCode.MerchantDefinedField07Invalid, TransactionErrorCode.MerchantDefinedField08Invalid,
            TransactionErrorCode.MerchantDefinedField09Invalid, TransactionErrorCode.MerchantDefinedField10Invalid,
            TransactionErrorCode.MerchantDefinedField11Invalid, TransactionErrorCode.MerchantDefinedField12Invalid,
            TransactionErrorCode.MerchantDefinedField13Invalid, TransactionErrorCode.MerchantDefinedField14Invalid,
            TransactionErrorCode.MerchantDefinedField15Invalid, TransactionErrorCode.MerchantDefinedField16Invalid,
            TransactionErrorCode.MerchantDefinedField17Invalid, TransactionErrorCode.MerchantDefinedField18Invalid,
            TransactionErrorCode.MerchantDefinedField19Invalid, TransactionErrorCode.MerchantDefinedField20Invalid
    };
    private static final Pattern MERCHANT_DEFINED_FIELD = Pattern.compile("(?i)MERCHANT_DEFINED_FIELD_(\\d{2})");

    private ChipDnaMobileUtils() {
    }

    // <editor-fold desc="Transaction requests">

    /**
     * The default checks of a sale or confirmation amount: the configured minimum and maximum
     * apply, and zero is refused.
     */
    static void performAmountChecks(String amount) throws TransactionException {
        performAmountChecks(amount, true, false);
    }

    /**
     * @param checkLimits compare with the minimum and maximum amounts of the properties (when a
     *                    currency is set, as the limits are in its major units)
     * @param allowZero   accept "0", as for a tip
     */
    static void performAmountChecks(String amount, boolean checkLimits, boolean allowZero) throws TransactionException {
        if (amount == null || amount.isEmpty()) {
            throw new TransactionException(TransactionErrorCode.AmountMissing);
        }
        if (!AMOUNT.matcher(amount).matches() || (!allowZero && Long.parseLong(amount) == 0)) {
            throw new TransactionException(TransactionErrorCode.AmountInvalid);
        }
        if (checkLimits) {
            ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
            if (properties.getCurrency() != null) {
                long value = Long.parseLong(amount);
                int maximum = properties.getMaximumAmount();
                int minimum = properties.getMinimumAmount();
                if (maximum != -1 && value > maximum) {
                    throw new TransactionException(TransactionErrorCode.AmountTooLarge);
                }
                if (minimum != -1 && value < minimum) {
                    throw new TransactionException(TransactionErrorCode.AmountTooSmall);
                }
            }
        }
    }

    /**
     * A user reference is required, printable and at most 50 characters, and must not name a
     * transaction in the register that was not declined.
     */
    static void performReferenceChecks(String reference) throws TransactionException, ChipDnaMobileException {
        if (reference == null || reference.isEmpty()) {
            throw new TransactionException(TransactionErrorCode.UserReferenceMissing);
        }
        if (reference.length() > MAX_REFERENCE_LENGTH || !PRINTABLE.matcher(reference).matches()) {
            throw new TransactionException(TransactionErrorCode.UserReferenceInvalid);
        }
        if (DatabaseHelper.fetch().getNonDeclinedTransactionRegisterEntryWithUserReference(reference) != null) {
            throw new TransactionException(TransactionErrorCode.UserReferenceDuplicate);
        }
    }

    /**
     * A purchase order number has 1 to 25 letters, digits, spaces or hyphens.
     */
    static void performPONumberChecks(String poNumber) throws TransactionException {
        if (poNumber == null || !poNumber.matches("[A-Za-z0-9 -]{1,25}")) {
            throw new TransactionException(TransactionErrorCode.PONumberInvalid);
        }
    }

    static void performTaxAmountChecks(String taxAmount) throws TransactionException {
        if (taxAmount == null || !AMOUNT.matcher(taxAmount).matches()) {
            throw new TransactionException(TransactionErrorCode.TaxAmountInvalid);
        }
    }

    /**
     * Keys MERCHANT_DEFINED_FIELD_01 to _20 (any case) may carry up to 255 printable characters;
     * any other key naming a merchant-defined field is not supported. Returns the error strings.
     */
    static ArrayList<String> validateMerchantDefinedFields(Parameters parameters) {
        ArrayList<String> errors = new ArrayList<>();
        for (Parameter parameter : parameters.toList()) {
            String key = parameter.getKey();
            if (key == null || !key.toUpperCase(Locale.US).contains("MERCHANT_DEFINED_FIELD")) {
                continue;
            }
            Matcher matcher = MERCHANT_DEFINED_FIELD.matcher(key);
            int number = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
            if (number < 1 || number > MERCHANT_DEFINED_FIELD_ERRORS.length) {
                addOnce(errors, TransactionErrorCode.MerchantDefinedFieldNotSupported);
            } else if (!isValidText(parameter.getValue(), MAX_MERCHANT_DEFINED_FIELD_LENGTH)) {
                addOnce(errors, MERCHANT_DEFINED_FIELD_ERRORS[number - 1]);
            }
        }
        return errors;
    }

    /**
     * Checks the BILLING_* fields that are present. A ZIP code and a postal code that differ are
     * ambiguous. Returns the error strings.
     */
    static ArrayList<String> validateBillingInformationFields(Parameters parameters) {
        ArrayList<String> errors = new ArrayList<>();
        checkBillingField(parameters, "BILLING_ADDRESS_1", 60, TransactionErrorCode.BillingAddress1Invalid, errors);
        checkBillingField(parameters, "BILLING_ADDRESS_2", 60, TransactionErrorCode.BillingAddress2Invalid, errors);
        checkBillingField(parameters, "BILLING_CITY", 40, TransactionErrorCode.BillingCityInvalid, errors);
        checkBillingField(parameters, "BILLING_STATE", 40, TransactionErrorCode.BillingStateInvalid, errors);
        String zip = parameters.getValue("BILLING_ZIP_CODE");
        if (zip != null && !zip.matches("\\d{5}(-\\d{4})?")) {
            errors.add(TransactionErrorCode.BillingZipCodeInvalid.getErrorString());
        }
        String postalCode = parameters.getValue("BILLING_POSTAL_CODE");
        if (postalCode != null && !postalCode.matches("[A-Za-z0-9][A-Za-z0-9 -]{1,9}")) {
            errors.add(TransactionErrorCode.BillingPostalCodeInvalid.getErrorString());
        }
        if (zip != null && postalCode != null && !zip.equalsIgnoreCase(postalCode)) {
            errors.add(TransactionErrorCode.AmbiguousBillingInformation.getErrorString());
        }
        String country = parameters.getValue("BILLING_COUNTRY");
        if (country != null && !country.matches("[A-Za-z]{2,3}")) {
            errors.add(TransactionErrorCode.BillingCountryInvalid.getErrorString());
        }
        String email = parameters.getValue("BILLING_EMAIL_ADDRESS");
        if (email != null && !isValidEmailAddress(email)) {
            errors.add(TransactionErrorCode.BillingEmailIAddressInvalid.getErrorString());
        }
        String phone = parameters.getValue("BILLING_PHONE_NUMBER");
        if (phone != null && !isValidPhoneNumber(phone)) {
            errors.add(TransactionErrorCode.BillingPhoneNumberInvalid.getErrorString());
        }
        return errors;
    }

    private static void checkBillingField(Parameters parameters, String key, int maxLength, TransactionErrorCode error, List<String> errors) {
        String value = parameters.getValue(key);
        if (value != null && (value.trim().isEmpty() || !isValidText(value, maxLength))) {
            errors.add(error.getErrorString());
        }
    }

    private static boolean isValidText(String value, int maxLength) {
        return value != null && value.length() <= maxLength && PRINTABLE.matcher(value).matches();
    }

    private static void addOnce(List<String> errors, AbstractChipDnaMobileErrorCode error) {
        if (!errors.contains(error.getErrorString())) {
            errors.add(error.getErrorString());
        }
    }

    static boolean isValidEmailAddress(String emailAddress) {
        return emailAddress != null && emailAddress.length() <= 254 && EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    static boolean isValidPhoneNumber(String phoneNumber) {
        return phoneNumber != null && PHONE_NUMBER.matcher(phoneNumber).matches();
    }

    /**
     * A Bluetooth LE scan time in whole seconds, from 1 to 60.
     */
    static boolean isValidBLEScanTime(String seconds) {
        return seconds != null && seconds.matches("\\d{1,2}")
                && Integer.parseInt(seconds) >= 1 && Integer.parseInt(seconds) <= MAX_BLE_SCAN_TIME_SECONDS;
    }

    /**
     * The currency whose letter code (or numeric code) is the given one, or null.
     */
    static Currency findCurrency(String code, List<Currency> currencies) {
        if (code == null || currencies == null) {
            return null;
        }
        for (Currency currency : currencies) {
            if (code.equalsIgnoreCase(currency.getCharCode()) || code.equals(currency.getNumericCode())) {
                return currency;
            }
        }
        return null;
    }

    // </editor-fold>

    // <editor-fold desc="Errors">

    /**
     * The error strings, comma separated as in the ERRORS parameter.
     */
    static String getErrorsString(Collection<? extends AbstractChipDnaMobileErrorCode> errorCodes) {
        StringBuilder errors = new StringBuilder();
        if (errorCodes != null) {
            for (AbstractChipDnaMobileErrorCode errorCode : errorCodes) {
                if (errors.length() > 0) {
                    errors.append(',');
                }
                errors.append(errorCode.getErrorString());
            }
        }
        return errors.toString();
    }

    /**
     * Adds ERROR_DESCRIPTION with the server's messages for the codes that carry one ("code:
     * message", separated by "; "); the parameters are returned unchanged when none does.
     */
    static Parameters addErrorDescriptionParameter(Parameters parameters, Collection<? extends AbstractChipDnaMobileErrorCode> errorCodes) {
        StringBuilder descriptions = new StringBuilder();
        if (errorCodes != null) {
            for (AbstractChipDnaMobileErrorCode errorCode : errorCodes) {
                String description = errorCode.getErrorDescription();
                if (description != null && !description.isEmpty()) {
                    if (descriptions.length() > 0) {
                        descriptions.append("; ");
                    }
                    descriptions.append(errorCode.getErrorString()).append(": ").append(description);
                }
            }
        }
        if (descriptions.length() > 0) {
            parameters.add("ERROR_DESCRIPTION", descriptions.toString());
        }
        return parameters;
    }

    // </editor-fold>

    // <editor-fold desc="Settings">

    /**
     * True for a string of digits only; the empty string passes (settings that may be empty rely
     * on it), null does not.
     */
    static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    static boolean isValidAmount(String amount) {
        return amount != null && MAJOR_AMOUNT.matcher(amount).matches();
    }

    /**
     * Converts an amount in major units to minor units: "12.50" with exponent 2 gives 1250.
     */
    static int toMinorUnits(String amount, int exponent) {
        return new BigDecimal(amount).movePointRight(exponent).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    /**
     * Seconds in a time span written "[d.]hh:mm:ss" ("1.00:00:00" is 86400) or as whole seconds.
     */
    static int timeSpanToSeconds(String timeSpan) throws ChipDnaMobileFormatException {
        if (timeSpan == null) {
            throw new ChipDnaMobileFormatException("Time span missing");
        }
        String value = timeSpan.trim();
        try {
            if (value.matches("\\d{1,9}")) {
                return Integer.parseInt(value);
            }
            Matcher matcher = TIME_SPAN.matcher(value);
            if (matcher.matches()) {
                long days = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
                int hours = Integer.parseInt(matcher.group(2));
                int minutes = Integer.parseInt(matcher.group(3));
                int seconds = Integer.parseInt(matcher.group(4));
                if (hours < 24 && minutes < 60 && seconds < 60) {
                    return Math.toIntExact(((days * 24 + hours) * 60 + minutes) * 60 + seconds);
                }
            }
        } catch (NumberFormatException | ArithmeticException ignored) {
            // reported below
        }
        throw new ChipDnaMobileFormatException("Invalid time span: " + timeSpan);
    }

    static boolean isValidApiKey(String apiKey) {
        return apiKey != null && apiKey.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * A gateway terminal id has eight digits.
     */
    static boolean isValidTerminalID(String terminalId) {
        return terminalId != null && terminalId.matches("\\d{8}");
    }

    /**
     * A gateway transaction key has sixteen letters or digits.
     */
    static boolean isValidTransactionKey(String transactionKey) {
        return transactionKey != null && transactionKey.matches("[A-Za-z0-9]{16}");
    }

    static boolean isValidPassword(String password) {
        return password != null && !password.isEmpty() && password.length() <= 128 && PRINTABLE.matcher(password).matches();
    }

    static boolean isValidSerialNumber(String serialNumber) {
        return serialNumber != null && serialNumber.matches("[A-Za-z0-9]+");
    }

    /**
     * A language or character set code: letters and digits only.
     */
    static boolean isValidLanguageCode(String code) {
        return code != null && code.matches("[A-Za-z0-9]+");
    }

    /**
     * The ISO 3166 numeric code of a two-letter country code ("GB" gives "826"), or null.
     */
    static String toCountryCode(String alpha2Code) {
        if (alpha2Code == null || !alpha2Code.matches("[A-Za-z]{2}")) {
            return null;
        }
        try {
            int numeric = Region.getInstance(alpha2Code.toUpperCase(Locale.US)).getNumericCode();
            return numeric > 0 ? String.format(Locale.US, "%03d", numeric) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // </editor-fold>

    // <editor-fold desc="Card data and PIN pad">

    /**
     * Supported PIN pad models: Miura M020/M021, BBPOS CHB20/22/29/30, ID TECH VP3350 and
     * Bluepad 50 models.
     */
    static boolean isPinPadModelSupported(String model) {
        return model != null && (model.matches("(?i)M02[01]|CHB(20|22|29|30)|VP3350")
                || model.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US).startsWith("BLUEPAD"));
    }

    /**
     * The YYMM expiry date in track 2 data (after the "=" or "D" field separator), or null.
     */
    static String getExpiryDate(String track2) {
        if (track2 == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("^;?\\d{1,19}[=Dd](\\d{4})").matcher(track2);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Checks a card's expiry date and, when given, its start (effective) date, each "YYMM" or
     * "YYMMDD": a card is usable from the first day of its start month to the last day of its
     * expiry month.
     */
    static void validateExpiryDate(String expiryDate, String effectiveDate) throws TransactionException {
        Calendar expiry = parseCardDate(expiryDate);
        if (expiry == null) {
            throw new TransactionException(TransactionErrorCode.ExpiryDateInvalid);
        }
        expiry.add(Calendar.MONTH, 1);
        Date now = new Date();
        if (!now.before(expiry.getTime())) {
            throw new TransactionException(TransactionErrorCode.ExpiredCard);
        }
        if (effectiveDate != null) {
            Calendar effective = parseCardDate(effectiveDate);
            if (effective == null) {
                throw new TransactionException(TransactionErrorCode.StartDateInvalid);
            }
            if (now.before(effective.getTime())) {
                throw new TransactionException(TransactionErrorCode.PreValidCard);
            }
        }
    }

    /** The first day of the month of a "YYMM" or "YYMMDD" date, or null. */
    private static Calendar parseCardDate(String date) {
        if (date == null || !date.matches("\\d{4}(\\d{2})?")) {
            return null;
        }
        int month = Integer.parseInt(date.substring(2, 4));
        if (month < 1 || month > 12) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + Integer.parseInt(date.substring(0, 2)), month - 1, 1);
        return calendar;
    }

    /**
     * True when the service code's first digit does not mark a chip card (2 or 6), so the card
     * may be swiped.
     */
    static boolean isMagstripeOnlyServiceCode(String serviceCode) {
        return serviceCode != null && serviceCode.length() == 3
                && serviceCode.charAt(0) != '2' && serviceCode.charAt(0) != '6';
    }

    /**
     * An auth code given for an approved voice referral: 1 to 6 letters or digits.
     */
    static void validateAuthCode(String authCode) throws TransactionException {
        if (authCode == null || !authCode.matches("[A-Za-z0-9]{1,6}")) {
            throw new TransactionException(TransactionErrorCode.InvalidData);
        }
    }

    /**
     * An operator PIN has four digits; method names the prompt that received it, for the log.
     */
    static void validateOperatorPin(String operatorPin, String method) throws TransactionException {
        if (operatorPin == null || !operatorPin.matches("\\d{4}")) {
            Timber.w("%s: operator PIN has an invalid format", method);
            throw new TransactionException(TransactionErrorCode.OperatorPinInvalid);
        }
    }

    /**
     * A reference for a card read without an online answer: the SHA-256 of its PAN (from track 2
     * data), in upper-case hex, so the PAN itself is not kept.
     */
    static String createCardReference(String track2) {
        Matcher matcher = Pattern.compile("^;?(\\d{12,19})").matcher(track2 == null ? "" : track2);
        if (!matcher.find()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(matcher.group(1).getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text whose ASCII codes the hex string holds: "4142" gives "AB".
     */
    static String hexToAscii(String hex) {
        if (hex == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }

    /**
     * Display text a PIN pad can show: printable ASCII.
     */
    static boolean isValidDisplayText(String text) {
        return text != null && PRINTABLE.matcher(text).matches();
    }

    static boolean containsAid(List<TerminalConfigurationApplication> applications, String aid) {
        for (TerminalConfigurationApplication application : applications) {
            if (application.getIdentifier().equalsIgnoreCase(aid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an application with the same AID holds every tag of the given one with the same
     * value.
     */
    static boolean containsApplication(List<TerminalConfigurationApplication> applications, TerminalConfigurationApplication application) {
        for (TerminalConfigurationApplication candidate : applications) {
            if (candidate.getIdentifier().equalsIgnoreCase(application.getIdentifier())
                    && sameTags(application.getTags(), candidate.getTags())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameTags(Map<String, String> tags, Map<String, String> others) {
        if (tags == null || others == null) {
            return tags == others;
        }
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            String other = others.get(tag.getKey());
            if (other == null ? tag.getValue() != null : !other.equalsIgnoreCase(tag.getValue())) {
                return false;
            }
        }
        return true;
    }

    // </editor-fold>

    // <editor-fold desc="Text and files">

    /**
     * Pads on the left to the given length: padLeft("742", '0', 4) gives "0742". Longer text is
     * returned as it is.
     */
    static String padLeft(String text, char padding, int length) {
        if (text == null) {
            return null;
        }
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            padded.append(padding);
        }
        return padded.append(text).toString();
    }

    /**
     * Puts a sub-extension before the file's extension: ("a.log", "archived") gives
     * "a.archived.log"; a name without an extension gets it at the end.
     */
    static String addFileSubExtension(String fileName, String subExtension) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName + "." + subExtension;
        }
        return fileName.substring(0, dot) + "." + subExtension + fileName.substring(dot);
    }

    /**
     * The log file is rolled when the TMS sends a capture window other than the current one and the
     * new window has already begun, so that what was logged since then is archived and can be
     * uploaded with the window.
     */
    static boolean shouldRollLogFile(Date now, Date newBegin, Date newEnd, Date currentBegin, Date currentEnd) {
        boolean changed = !sameDate(newBegin, currentBegin) || !sameDate(newEnd, currentEnd);
        return changed && newBegin != null && !newBegin.after(now);
    }

    private static boolean sameDate(Date a, Date b) {
        return a == null ? b == null : a.equals(b);
    }

    // </editor-fold>
}
