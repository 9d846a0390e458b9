/*
 * Static helpers that a card payment flow calls to turn raw card data and host responses into
 * values it can display and check. Track 1 and track 2 strings and lists of ICCTag entries are
 * parsed for the PAN, cardholder name, service code and application identifier; the PAN is masked,
 * and the identifier or the IIN is mapped to a CardSchemeID. Amount helpers turn minor-unit longs
 * into formatted major-unit strings, and after a partial approval they shrink the sale and
 * gratuity through the Amounts holder. Other methods pick the contactless SCA and fall-forward
 * outcome from tag bits, the AuthResponse and ChipDnaMobileProperties, and validate tipping,
 * credential-on-file and merchant-field input. No state is shared, so every method depends only on
 * its arguments.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.CredentialOnFile;
import com.tellalix.ICCTag;
import com.tellalix.MerchantDefinedFieldsKeys;
import com.tellalix.TransactionFirstStore;
import com.tellalix.TransactionInitiatedBy;
import com.tellalix.TransactionReason;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import timber.log.Timber;

class TransactionUtils {
	
	/**
	 * Returned by getAmexExpressPayKernelVersion; getContactlessRequiredSCA allows Amex online PIN
	 * only when the result equals AmexExpressPayVersion4_0_x.
	 */
	static final String	AmexExpressPayVersionUnknown		= "Unknown";
	static final String	AmexExpressPayVersion3_0			= "3.0";
	static final String	AmexExpressPayVersion3_1			= "3.1";
	static final String	AmexExpressPayVersion4_0_x			= "4.0.x";

	/**
	 * Trims trailing 'F' padding, but never below four characters, then replaces every character
	 * from beginningIndex up to the last four with '*'. For example, "4111111111111111FF" with
	 * beginningIndex 6 is trimmed to 16 characters and becomes "411111******1111". If
	 * beginningIndex is at or past length minus four, nothing is masked. Null or empty input
	 * returns null.
	 */
	static String getMaskedPAN(final String PAN, final int beginningIndex) {
		if (PAN == null || PAN.length() == 0) {
			return null;
		}

		// remove padding
		int i = PAN.length();
		Pattern p = Pattern.compile("[fF]");
		// The i > 4 bound keeps at least four characters, so an all-'F' value still leaves four
		// characters to show.
		while (i > 4 && p.matcher(PAN.subSequence(i - 1, i)).matches()) {
			i--;
		}

		// Mask middle of pan
		StringBuffer s = new StringBuffer(PAN.substring(0, i));
		// The masking stops four characters before the end, so the last four digits always stay
		// visible.
		i = s.length() - 4;
		for (int j = beginningIndex; j < i; j++) {
			s.setCharAt(j, '*');
		}
		return s.toString();
	}

	/**
	 * Lowercases the input so the separator is found as either '=' or 'd'. The PAN runs from the
	 * first digit to the separator and is masked with six leading digits clear. The four
	 * characters after the separator are kept and the rest is starred. Trace:
	 * "4111111111111111=25121011234" has its separator at 16, so it gives "411111******1111=2512"
	 * followed by seven '*'. Null input returns null.
	 */
	static String getMaskedTrack2Data(String track2Data) {
		if (track2Data != null) {
			String track2 = track2Data.toLowerCase(Locale.ENGLISH);

			int delim = track2.indexOf('=');
			if (delim == -1)
				delim = track2.indexOf('d');

			// Skips a leading non-digit such as the ';' start sentinel, so the PAN substring
			// begins at the first digit.
			int startIndexIIN = indexOfAny(track2, "0123456789");

			StringBuilder maskedTrack2 = new StringBuilder();

			// When the separator is at index 11 or lower, including -1 when none is found, only
			// stars are produced and no PAN digits appear.
			if (delim > 11) // delim 6 + 5 for mtf
			{
				maskedTrack2.append(getMaskedPAN(track2.substring(startIndexIIN, delim), 6));
				// the pan (delim-6) should be 13 -19 digits i.e. > 6 characters
				if (track2.length() - delim > 4) {
					// Only runs when at least four characters follow the separator, so
					// substring(delim + 1, delim + 5) stays in range.
					maskedTrack2.append("=" + track2.substring(delim + 1, delim + 5));
					if (track2.length() - delim > 7) // month (2) + year(2) +
														// mtf (1) > 5
					{
						for (int i = 0; i < track2.length() - (delim + 5); i++) {
							maskedTrack2.append("*");
						}
					}
				} else {
					for (int i = 0; i < track2.length() - delim; i++) {
						maskedTrack2.append("*");
					}
				}
				return maskedTrack2.toString();
			} else {
				for (int i = 0; i < track2.length() - delim; i++) {
					maskedTrack2.append("*");
				}
				return maskedTrack2.toString();
			}
		} // if not track2data, return null
		else {
			return null;
		}
	}

	/**
	 * Returns the index of the first character of cs that appears anywhere in searchChars,
	 * scanning cs left to right. Returns -1 for null or empty input or when nothing matches. For
	 * example, indexOfAny(";41", "0123456789") is 1.
	 */
	static int indexOfAny(String cs, String searchChars) {
		if (cs == null || searchChars == null) {
			return -1;
		}
		if (cs.isEmpty() || searchChars.isEmpty()) {
			return -1;
		}
		int csLen = cs.length();
		int searchLen = searchChars.length();
		for (int i = 0; i < csLen; i++) {
			char ch = cs.charAt(i);
			for (int j = 0; j < searchLen; j++) {
				if (searchChars.charAt(j) == ch) {
					return i;
				}
			}
		}

		return -1;
	}

	static String getMaskedPanFromTrack2(String track2, final int beginningIndex) {
		if (track2 == null)
			return null;

		// Returns null when no PAN can be cut out, because getMaskedPAN maps a null PAN to null.
		final String pan = getPanFromTrack2(track2);
		return getMaskedPAN(pan, beginningIndex);
	}

	/**
	 * When '=' is present, the PAN starts just after the first ';' (index 0 if there is none,
	 * since indexOf gives -1) and ends at '='. Otherwise a 'D' separator in either case ends the
	 * PAN and the start stays 0. For example, ";4111111111111111=2512" yields "4111111111111111".
	 * An empty span or a missing separator returns null.
	 */
	static String getPanFromTrack2(String track2) {
		if (track2 == null || track2.isEmpty())
			return null;

		String pan = null;

		int startIndex = 0; // Ignore sentinel (no check of HexEncoded Data is
							// required)
		int sentinelIndex = -1;
		if (track2.contains("=")) {
			startIndex = track2.indexOf(";") + 1; // Ignore sentinel
			sentinelIndex = track2.indexOf("=");
		} else if (track2.toUpperCase(Locale.getDefault()).contains("D")) {
			sentinelIndex = track2.toUpperCase(Locale.getDefault()).indexOf("D");
		}

		// found sentinel
		if (sentinelIndex != -1 && startIndex < sentinelIndex) {
			pan = track2.substring(startIndex, sentinelIndex);
		}
		return pan;
	}

	/***
	 * Returns the displayable name in EMV format.
	 */
	static String getCardholderNameFromTrack1(String track1) {
		// Takes the text between the first and last '^'. For example, "B4111^SMITH/JOHN^25" yields
		// "SMITH/JOHN". With a single '^' the start index passes the end index, so the result is
		// null.
		if (track1 == null || track1.isEmpty())
			return null;
		String cardholderName = null;
		int startIndex = 0; // Ignore sentinel (no check of HexEncoded Data is
		// required)
		int sentinelIndex = -1;
		if (track1.contains("^")) {
			startIndex = track1.indexOf("^") + 1; // Ignore sentinel
			sentinelIndex = track1.lastIndexOf("^");
		}
		// found sentinel
		if (sentinelIndex != -1 && startIndex < sentinelIndex) {
			cardholderName = track1.substring(startIndex, sentinelIndex);
		}
		return cardholderName;
	}

	/**
	 * Returns the amount in minor monetary units as a String,
	 * e.g. 123456 -> "123456".
	 */
	static String getAmountMinor(long amount) {
		return Long.toString(amount);
	}

	/**
	 * This function returns the total sale amount (amount + gratuity) in major
	 * units formatted according to the currency exponent,
	 * e.g. if exponent == 2 -> 123456 -> 1234.56
	 */
	static String getTotalAmountMajor(String amountMinor, int exponent, long gratuityAmount) {
		// Builds the format from the exponent, e.g. 2 gives "%.2f". Trace: amountMinor "1000",
		// gratuity 150 and exponent 2 give 1150 / 100.0, which formats as "11.50". String.format
		// without a Locale uses the default locale, so the decimal separator can differ. A
		// non-numeric amountMinor makes parseLong throw NumberFormatException.
		String decimalPlaces = "%." + exponent + "f";
		return String
				.format(decimalPlaces, (double) (Long.parseLong(amountMinor) + gratuityAmount) / getMajorUnitAsMinor(exponent));
	}

	static String getTotalAmountMinor(String amountMinor, long gratuityAmount) {
		// Adds the gratuity to the parsed sale amount in minor units, e.g. "1000" plus 150 gives
		// "1150"; a non-numeric amountMinor throws NumberFormatException.
		return Long.toString((Long.parseLong(amountMinor) + gratuityAmount));
	}

	/**
	 * This function returns the gratuity amount in major units formatted to
	 * the number of decimal places defined by the exponent.
	 */
	static String getGratuityAmountMajor(int exponent, long gratuityAmount) {
		String decimalPlaces = "%." + exponent + "f";
		// The divisor is a double, so the fractional part survives: a gratuity of 250 with
		// exponent 2 formats as "2.50".
		return String.format(decimalPlaces, gratuityAmount / getMajorUnitAsMinor(exponent));
	}

	/**
	 * Convert date format from yyyymmddhhmmss to dd/mm/yyyy hh:mm:ss
	 */
	static String convertDate(String cardeaseDateTime) {
		// Reorders the fixed positions of a YYYYMMDDhhmmss string into DD/MM/YYYY hh:mm:ss, so
		// characters 6–7 become the day, 4–5 the month and 0–3 the year. Null or empty input
		// returns null.
		if (cardeaseDateTime == null || cardeaseDateTime.length() <= 0)
			return null;

		String dateString = cardeaseDateTime;

		char[] originalDate = cardeaseDateTime.toCharArray();

		// check we have enough input data
		if (originalDate.length != 14) {
			// Input of any length other than 14 comes back unchanged rather than null, so callers
			// may receive the raw value.
			return dateString;
		}

		// required format = dd/mm/yyyy hh:mm:ss
		char[] date = { originalDate[6], originalDate[7], '/', originalDate[4], originalDate[5], '/',
				// yyyy
				originalDate[0], originalDate[1], originalDate[2], originalDate[3],
				// space and time
				' ', originalDate[8], originalDate[9], ':', originalDate[10], originalDate[11], ':',
				// seconds
				originalDate[12], originalDate[13] };
		dateString = new String(date);

		return dateString;
	}

	/**
	 * Formats a date to a String
	 * 
	 * @param date
	 * @return "dd/MM/yyyy HH:mm:ss"
	 */
	static String formatDate(Date date) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe. The
		// device's default time zone applies.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(date);
	}

	public static String formatDateToUtc(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		// Same pattern as formatDate, but rendered in UTC instead of the device zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/**
	 * Returns the Cardease-provided date (if available) otherwise the local date
	 * is formatted.
	 *
	 * @return Date formatted as "dd/mm/yyyy hh24:mi:ss"
	 */
	static String getDateTime(RequestResponse tp, Date localDate) {
		// The server-supplied time wins whenever it is non-null and non-empty; even a raw value
		// that is not 14 characters long is returned as-is. Only a missing response or a missing
		// time falls back to the local Date.
		if (tp != null) {
			String cardeaseDate = convertDate(tp.getDateTime());
			if (cardeaseDate != null) {
				return cardeaseDate;
			}
		}
		return formatDate(localDate);
	}

	/**
	 * @return Date formatted as "dd/mm/yyyy hh24:mi:ss", or null if not available
	 */
	static String getDateTimeUTC(RequestResponse tp) {
		if (tp != null) {
			String cardeaseDate = convertDate(tp.getDateTimeUTC());
			if (cardeaseDate != null) {
				return cardeaseDate;
			}
		}
		// Unlike getDateTime there is no local fallback, so a missing response or time gives null.
		return null;
	}

	/*
	 * The decision to fallforward a transaction depends on the result of the
	 * sale authorisation and the TellaLix CardSchemeID.
	 */
	static boolean isFallForwardAllowedOnDecline(AuthResponse authResponse, ArrayList<ICCTag> tags) {
		
		// A null authResponse is treated as an Empty online result. Only an Empty or Declined
		// result can proceed. From there, Maestro read as contactless magstripe is refused, a
		// declined Amex proceeds only on acquirer response code "65", and otherwise only
		// MasterCard and Maestro are allowed. For example, Amex with an Empty result and Visa in
		// any case both reach the last line and give false. A null tags list yields a null scheme
		// and so false.
		OnlineResult onlineResult = OnlineResult.Empty;
		
		if (authResponse != null) {
			onlineResult = authResponse.getOnlineResultCode();
		}


		// Disallow unless the online result is empty or declined
		if (onlineResult != OnlineResult.Empty && authResponse.getOnlineResultCode() != OnlineResult.Declined) {
			return false;
		}

		final CardSchemeID cardSchemeID = TransactionUtils.getCardSchemeFromTagData(tags, null);
		
		// Do not allow Maestro contactless magstripe fallforward to contact magstripe.
		if ((cardSchemeID == CardSchemeID.Maestro) && TransactionUtils.isContactlessMagstripe(tags)) {
			return false;
		}
		else if (cardSchemeID == CardSchemeID.Amex && onlineResult == OnlineResult.Declined)  {
			return authResponse != null &&
				   "65".equalsIgnoreCase(authResponse.getAcquirerResponseCode());
		}
		
		return cardSchemeID == CardSchemeID.MasterCard || cardSchemeID == CardSchemeID.Maestro;
	}

	/*
	 * Retrieve the first non-empty application identifier tag value
	 * (0x9f06, 0x4f or 0x84)
	 */
	static String getApplicationID(ArrayList<ICCTag> tags) {

		// Returns the first tag in list order whose ID is 9F06, 4F or 84 and whose value is
		// non-empty, so list order rather than tag ID decides which one wins. Unlike
		// getApplicationId, empty values are skipped. A value that is null would throw on isEmpty.
		if (tags == null) {
			return null;
		}

		for (final ICCTag tag : tags) {
			if ((!tag.getValue().isEmpty())
					&& (tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x4f") || tag.getID()
							.equalsIgnoreCase("0x84"))) {
				return tag.getValue();
			}
		}
		return null;
	}

	/*
	 * Retrieve the card scheme ID from either the aid or the pan signalled in
	 * the track 2 data tag
	 */
	static CardSchemeID getCardSchemeFromTagData(ArrayList<ICCTag> tags, String trackID) {

		// Walks the tags in order. An AID tag is uppercased and looked up with cardSchemeIdForAid.
		// A tag whose ID matches trackID has its track 2 PAN masked with six digits clear, and
		// those first six characters are looked up as the IIN. The first tag that yields a
		// non-null scheme ends the loop, so an unrecognised AID lets later tags be tried. Passing
		// a null trackID restricts the search to AID tags.
		if (tags == null) {
			return null;
		}

		CardSchemeID cardSchemeId = null;

		for (final ICCTag tag : tags) {
			if (tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x4f")
					|| tag.getID().equalsIgnoreCase("0x84")) {
				final String aid = tag.getValue();

				cardSchemeId = CardSchemeID.cardSchemeIdForAid(aid.toUpperCase(Locale.getDefault()));
			} else if (trackID != null && tag.getID().equalsIgnoreCase(trackID)) {
				String pan = TransactionUtils.getMaskedPAN(TransactionUtils.getPanFromTrack2(tag.getValue()), 6);
				if (pan != null) {
					if (pan.length() > 5) {
						// Masking keeps the first six characters unchanged, so substring(0, 6) is
						// the real IIN.
						cardSchemeId = CardSchemeID.cardSchemeIdForIin(pan.substring(0, 6));
					}
				}
			}

			if (cardSchemeId != null) {
				break;
			}
		}

		return cardSchemeId;
	}

	/**
	 * Splits on '/' and returns the trimmed second part, so "SMITH/JOHN" gives "JOHN". Input with
	 * no '/' or with a blank second part returns null.
	 */
	public static String getFirstName(String cardHolderName) {
		if (cardHolderName == null) {
			return null;
		}

		String[] nameArray = cardHolderName.split("/");
		if (nameArray.length > 1) {
			if (!nameArray[1].trim().equals("")) {
				return nameArray[1].trim();
			}
		}

		return null;
	}

	/**
	 * Returns the trimmed part before the first '/', so "SMITH/JOHN" gives "SMITH" and "/JOHN"
	 * gives null.
	 */
	public static String getLastName(String cardHolderName) {

		if (cardHolderName == null) {
			return null;
		}
		String[] nameArray = cardHolderName.split("/");

		if (nameArray != null && nameArray.length > 0) {
			if (!nameArray[0].trim().equals("")) {
				return nameArray[0].trim();
			}
		}

		return null;
	}

	/**
	 * Returns the hex-decoded value of the first tag in list order with ID 9F0B or 5F20. It stops
	 * at that tag even when decoding fails and returns null.
	 */
	static public String getCardholderNameFromIccTags(ArrayList<ICCTag> tags) {

		if (tags == null) {
			return null;
		}

		for (final ICCTag tag : tags) {
			if (tag.getID().equalsIgnoreCase("0x9f0B") || tag.getID().equalsIgnoreCase("0x5f20")) {
				String tagValue = tag.getValue();
				String cardholderName = hexToAscii(tagValue);
				return cardholderName;
			}
		}

		return null;
	}

	/**
	 * Casts each integer to a char and trims the result, so [65, 66, 32] gives "AB". An empty list
	 * gives an empty string and a null list gives null.
	 */
	public static String convertToStringFromDecimal(ArrayList<Integer> byteArray) {

		if (byteArray != null) {

			StringBuilder stringToConvert = new StringBuilder();

			for (int i = 0; i < byteArray.size(); i++) {
				int curChar = byteArray.get(i);
				stringToConvert.append((char) curChar);
			}

			return stringToConvert.toString().trim();
		}

		return null;
	}

	/**
	 * Each value is written in lowercase hex without zero padding, and the list's own toString
	 * adds the brackets: [10, 255] gives "[a, ff]". Negative values come out as eight hex digits,
	 * because Integer.toHexString prints the two's-complement form.
	 */
	public static String convertDecimalArrayListToHex(ArrayList<Integer> byteArray) {

		if (byteArray == null || byteArray.isEmpty()) {
			return null;
		}

		ArrayList<String> hexValues = new ArrayList<String>();

		for (int i = 0; i < byteArray.size(); i++) {

			int curValue = byteArray.get(i);

			hexValues.add(Integer.toHexString(curValue));

		}

		return hexValues.toString();
	}

	/**
	 * Reads two hex digits per character, so "4A4F" gives "JO". Any pair that is not valid hex
	 * makes the whole result null. The input must have even length, because the last substring
	 * needs two characters.
	 */
	static String hexToAscii(String hex) {
		StringBuilder sb = new StringBuilder();
		char curChar;

		if (hex == null) {
			return null;
		}

		for (int i = 0; i < hex.length(); i += 2) {
			// convert hex to decimal
			String str = hex.substring(i, i + 2);
			try {
				curChar = (char) Integer.parseInt(str, 16);
			}catch(Exception e){
				return null;
			}
			// convert the decimal to character
			sb.append(curChar);

		}

		return sb.toString();

	}

	/**
	 * Returns the raw hex of the first 9F5D tag, but only when the AIDs resolve to Visa; any other
	 * scheme, or no such tag, gives null.
	 */
	static String getOfflineSpendingAmount(ArrayList<ICCTag> tags) {

		if (tags == null) {
			return null;
		}

		final CardSchemeID cardScheme = getCardSchemeFromTagData(tags, null);

		if (cardScheme == CardSchemeID.Visa) {
			for (final ICCTag tag : tags) {
				if (tag.getID().equalsIgnoreCase("0x9f5d")) {
					return tag.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Only the first byte of the first-matching 9F39 value is compared with 0x81 and 0x91; any
	 * other 9F39 tags are still checked. The tags list must be non-null.
	 */
	static boolean isContactlessMagstripe(ArrayList<ICCTag> tags) {

		for (final ICCTag tag : tags) {
			if (tag.getID().equalsIgnoreCase("0x9f39")) {
				if (tag.getValue() != null && tag.getValue().length() > 0) {
					final byte[] POSEntryModeValue = Tlv.hexToBytes(tag.getValue());
					if (POSEntryModeValue[0] == (byte) 0x81 || POSEntryModeValue[0] == (byte) 0x91) {
						return true;
					}
				}
			}
		}

		return false;

	}
	
	/**
	 * Looks up 9F33 in the terminal configuration for the card's AID. The AID comes from
	 * getApplicationId, so an empty AID value is passed through unchanged. A missing configuration
	 * or a missing AID gives null.
	 */
	static String getTerminalCapabilitiesFromTerminalConfiguration(ArrayList<ICCTag> tags, ChipDnaMobileProperties cdProps){
		
		if ((cdProps == null) || (cdProps.getTerminalConfiguration() == null)){
			return null;
		}

		String appIdString = getApplicationId(tags);
		if (appIdString != null){
			String terminalCapabilities = cdProps.getTerminalConfiguration().getTagValueForIdentifier(appIdString,"0x9f33");
			return terminalCapabilities;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Returns the value of the first 9F06, 84 or 4F tag in list order, even if that value is
	 * empty.
	 */
	static String getApplicationId(ArrayList<ICCTag> tags){
		
		if (tags != null){
			
			ICCTag appIdTag;
			
			for (final ICCTag tag : tags) {
				if (tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x84")
						|| tag.getID().equalsIgnoreCase("0x4f")) {
					appIdTag = tag;
					return appIdTag.getValue();
				}
			}			
		}
		
		return null;
	}

	static Config.InterfaceType toConfigInterfaceType(PinPad.InterfaceType interfaceType) {
		// A null interfaceType throws NullPointerException when the switch runs. Any value not
		// listed maps to Unknown.
		switch (interfaceType) {
			case ContactEMV:
				return Config.InterfaceType.ContactEMV;
			case ContactMag:
				return Config.InterfaceType.ContactMag;
			case ContactlessEMV:
				return Config.InterfaceType.ContactlessEMV;
			case ContactlessMag:
				return Config.InterfaceType.ContactlessMag;
			default:
				return Config.InterfaceType.Unknown;
		}
	}

	// Amounts structure to get and set the following:
	// 1. gratuity
	// 2. amount (excl gratuity)
	// 3. amount partially authorised this time around (partial approval only)
	static class Amounts {
		private long amount;
		private long gratuity;
		/**
		 * Fixed at construction because there is no setter; it is the amount the host actually
		 * approved.
		 */
		private long partialAmount;

		public Amounts(long amount, long gratuity, long partialAmount) {
			this.amount = amount;
			this.gratuity = gratuity;
			this.partialAmount = partialAmount;
		}

		public long getAmount() {
			return amount;
		}

		public long getGratuity() {
			return gratuity;
		}

		public void setAmount(long amount) {
			this.amount = amount;
		}

		public void setGratuity(long gratuity) {
			this.gratuity = gratuity;
		}

		public long getPartialAmount() {
			return partialAmount;
		}
	}

	/**
	 * Sets transaction details for partially approved transactions.
	 *
	 * @param transactionRegisterEntry where to get the transaction details from
	 * @return the same transaction register entry with adjusted amounts
	 */
	static TransactionRegisterEntry adjustAmountForPartialApproval(TransactionRegisterEntry transactionRegisterEntry) {

		// Entries whose result is not PartialApproval are returned untouched. Otherwise the sale,
		// gratuity and approved amounts are parsed from strings, adjusted, and written back to
		// both the entry and its TransactionDetails so the two stay in agreement. Any of the three
		// strings that is not numeric makes parseLong throw.
		if (transactionRegisterEntry.getTransactionResult() == TransactionRegisterEntry.TransactionResult.PartialApproval) {

			// Original amounts
			long originalSaleAmount = Long.parseLong(transactionRegisterEntry.getTransactionDetails().getSaleAmountMinor());
			long gratuityAmount = Long.parseLong(transactionRegisterEntry.getGratuity());
			long partialAuthorisedAmount = Long.parseLong(transactionRegisterEntry.getTransactionDetails().getAmountPartiallyAuthorisedMinor());
			// Put into a structure
			Amounts amounts = new Amounts(originalSaleAmount, gratuityAmount, partialAuthorisedAmount);
			// Adjust for the partially authorised amount
			amounts = TransactionUtils.adjustAmountsForPartialApproval(amounts);
			// Update the gratuity
			transactionRegisterEntry.setGratuity(String.valueOf(amounts.getGratuity()));
			transactionRegisterEntry.getTransactionDetails().setGratuityAmount(amounts.getGratuity());
			// Update the amount
			transactionRegisterEntry.setAmount(String.valueOf(amounts.getAmount()));
			transactionRegisterEntry.getTransactionDetails().setSaleAmountMinor(String.valueOf(amounts.getAmount()));
		}

		return transactionRegisterEntry;
	}

	/**
	 * Adjust the sale and gratuity amounts for partial approvals so that the actually approved amounts
	 * are shown. The approved amount is applied to the sale amount first; the gratuity only keeps
	 * whatever was approved beyond the sale amount.
	 *
	 * @param partialAmounts the original amounts and the partially approved amount
	 * @return same object with the adjusted amounts set
	 */
	static Amounts adjustAmountsForPartialApproval(Amounts partialAmounts) {

		// Trace with sale 1000 and gratuity 200: an approval of 800 gives amount 800 and gratuity
		// 0. An approval of 1100 keeps amount 1000 and gives gratuity 100. An approval of 1200 or
		// more leaves both unchanged. The object passed in is modified and then returned.
		long originalSaleAmount = partialAmounts.getAmount();
		long gratuityAmount = partialAmounts.getGratuity();
		long partialAuthorisedAmount = partialAmounts.getPartialAmount();

		// Adjust amounts as required if partial approval (which is either the
		// sale, gratuity or both)
		if (partialAuthorisedAmount < originalSaleAmount) {// partial of the
															// orig amount ONLY
			partialAmounts.setGratuity(0);
			partialAmounts.setAmount(partialAuthorisedAmount);
		} else if (partialAuthorisedAmount < originalSaleAmount + gratuityAmount) {
			// some of the gratuity has been authorised, deduct this from the
			// original gratuity amount
			partialAmounts.setGratuity(partialAuthorisedAmount - originalSaleAmount);
		}

		return partialAmounts;
	}
	
	/**
	 * Keeps only keys containing "MERCHANT_DEFINED_FIELD", a case-sensitive test, then matches
	 * them case-insensitively to fields 01 to 20 and renames them to the MerchantDefinedFieldsKeys
	 * names. Unmatched keys such as "MERCHANT_DEFINED_FIELD_21" are dropped. An empty map gives an
	 * empty map and null gives null.
	 */
	static HashMap<String, String> merchantFieldsToCEXMerchantFields(HashMap<String, String> merchantFields){
		
		if (merchantFields == null){
			return null;
		}
		
		HashMap<String, String> cexMerchantFields = new HashMap<String, String>();
		
		for (String fieldKey : merchantFields.keySet()){
			
			if (fieldKey.contains("MERCHANT_DEFINED_FIELD") == false){
				continue;
			}
			
			if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_01")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField01, merchantFields.get(fieldKey));
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_02")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField02, merchantFields.get(fieldKey));
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_03")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField03, merchantFields.get(fieldKey));
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_04")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField04, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_05")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField05, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_06")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField06, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_07")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField07, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_08")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField08, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_09")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField09, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_10")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField10, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_11")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField11, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_12")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField12, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_13")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField13, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_14")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField14, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_15")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField15, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_16")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField16, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_17")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField17, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_18")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField18, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_19")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField19, merchantFields.get(fieldKey));				
			}
			else if (fieldKey.equalsIgnoreCase("MERCHANT_DEFINED_FIELD_20")){
				cexMerchantFields.put(MerchantDefinedFieldsKeys.MerchantDefinedField20, merchantFields.get(fieldKey));				
			}

			
		}
				
		return cexMerchantFields;			
	}
	
	static boolean isAtmOrCashCard(String serviceCode) {
		// Needs at least three characters and checks only the last one, so "203" and "204" give
		// true and "201" gives false.
		if (serviceCode != null && serviceCode.length() > 2) {
			return serviceCode.charAt(serviceCode.length() - 1) == '3'
					|| serviceCode.charAt(serviceCode.length() - 1) == '4';
		}
		return false;
	}

	// A track 2 starting with a start sentinel is treated as a gift card
	// if it is malformed or its PAN fails the Luhn check.
	static boolean isGiftCard(String track2) {

		// Only a track 2 beginning with ';' can be a gift card. A null track2 throws
		// NullPointerException on length().
		if ((track2.length() > 1) && (track2.charAt(0) == ';')) {
			return (!isValidTrack2(track2) || !passesLuhnCheck(TransactionUtils.getPanFromTrack2(track2)));
		}
		return false;
	}

	/**
	 * Strips non-digits, requires 13 to 19 digits, then applies the Luhn checksum from the right,
	 * doubling every second digit. Trace for "4111111111111111": the eight undoubled 1s add 8, the
	 * seven doubled 1s add 14, and the doubled leading 4 adds 8, for a total of 30, which is
	 * divisible by 10, so the PAN passes.
	 */
	static boolean passesLuhnCheck(String pan) {

		if (pan == null || pan.isEmpty()) {
			Timber.w("PAN is null, cannot perform Luhn check");
			return false;
		}

		// strip any non-numeric characters
		pan = pan.replaceAll("[^0-9]", "");

		if (pan.length() < 13 || pan.length() > 19) {
			return false;
		}

		// Checksum calculation following modulus-10 (Luhn) algorithm
		int sum = 0;

		boolean alternate = false;
		for (int i = pan.length() - 1; i >= 0; i--) {

			int n = Integer.parseInt(pan.substring(i, i + 1));

			if (alternate) {

				n *= 2;

				if (n > 9) {
					// For a doubled digit, n % 10 + 1 equals n - 9, so 7 doubled to 14 becomes 5.
					n = (n % 10) + 1;
				}
			}

			sum += n;
			alternate = !alternate;
		}

		// The uniform check rejects numbers such as "0000000000000" that pass the checksum with a
		// sum of 0.
		return ((sum % 10 == 0) && //Is checksum value valid
				!isUniformDigit(pan)); //Is not a uniform digit
	}

	/**
	 * Returns true only for a 13 to 19 digit number, after stripping non-digits, in which every
	 * digit is the same. Null or empty input, or any other length, gives false.
	 */
	static boolean isUniformDigit(String pan) {

		if (pan == null || pan.isEmpty()) {
			Timber.w("PAN is null, cannot perform uniform digit check");
			return false;
		}

		// strip any non-numeric characters
		pan = pan.replaceAll("[^0-9]", "");

		if (pan.length() < 13 || pan.length() > 19) {
			return false;
		}

		char last = pan.charAt(0);

		for (int i = 1; i < pan.length(); i++) {
			if (pan.charAt(i) != last) {
				return false;
			}
		}

		return true;
	}

	static boolean isValidTrack2(String track2) {
		if (track2 == null || track2.isEmpty()) {
			return false;
		}
		// matches() tests the whole string: ';', 13 to 19 PAN digits, '=', two digits, a month 01
		// to 12, three digits, one to thirteen more digits, then '?'. A 'D' separator or a missing
		// sentinel fails.
		return track2.matches("^;\\d{13,19}=\\d{2}(0[1-9]|1[0-2])\\d{3}\\d{1,13}\\?$");
	}

	/**
	 * Skips the four characters after the '=' or 'd' separator and returns the next three. For
	 * example, "4111111111111111=25121011234" gives "101".
	 */
	static String getServiceCodeFromTrack2(String track2) {
		if (track2 == null || track2.length() <= 0) {
			return null;
		}
		int index = track2.indexOf("=");
		if (index == -1) {
			index = track2.toLowerCase().indexOf("d");
		}
		// index + 7 < length guarantees that substring(index + 5, index + 8) stays in range; a
		// shorter tail returns null.
		if (index > -1 && index + 7 < track2.length()) {
			return track2.substring(index + 5, index + 8);
		}
		return null;
	}

	protected static String getServiceCodeFromIccTags(ArrayList<ICCTag> iccTagList) {

		String serviceCode = null;

		if (iccTagList != null && !iccTagList.isEmpty()) {
			for (final ICCTag iccTag : iccTagList) {

				// There is no break, so when several 5F30 tags exist the last one wins, unlike the
				// first-match lookups elsewhere.
				if (iccTag.getID().equalsIgnoreCase("0x5f30")) {
					serviceCode = iccTag.getValue();
				}
			}
		}

		return serviceCode;
	}

	/**
	 * Fix if there are no start and/or end sentinel characters.
	 * @param track2
	 * @return track2
	 */
	static String fixTrack2Sentinels(String track2) {
		// Ensures the value starts with ';' and ends with '?'. A missing sentinel is added, and
		// characters before the first ';' or after the last '?' are cut off. For example,
		// "xx;4111=25?yy" gives ";4111=25?" and "4111=25" gives ";4111=25?". Null or empty input
		// comes back unchanged.
		if (track2 != null && track2.length() > 0) {
			int startSentinelIndex = track2.indexOf(';');
			if (startSentinelIndex < 0) {
				// None exists
				track2 = ";" + track2;
			} else if (startSentinelIndex > 0) {
				// look at first index of start sentinel
				track2 = track2.substring(startSentinelIndex);
			}
			int endSentinelIndex = track2.lastIndexOf('?');
			if (endSentinelIndex < 0) {
				// None exists
				track2 = track2 + "?";
			} else if (endSentinelIndex > 0 && endSentinelIndex != track2.length() - 1) {
				// look at last occurrence of last index of end sentinel
				track2 = track2.substring(0, endSentinelIndex + 1);
			}
		}
		return track2;
	}
	
	static boolean isSupportedCardScheme(ArrayList<ICCTag> iccTags, String maskedPan, ChipDnaMobileProperties cdProperties) {
    	// The scheme from the masked PAN's IIN is overwritten by the EMV tag lookup whenever tags
    	// are present, even if that lookup gives null. cdProperties must be non-null. The final
    	// test is simply whether a merchant account exists for the scheme.
    	CardSchemeID cardSchemeID = null;
    	// Non-EMV track 2 data
		if (maskedPan != null && maskedPan.length() > 5) {
			cardSchemeID = CardSchemeID.cardSchemeIdForIin(maskedPan.substring(0, 6));
		}
		// EMV tags
		if (iccTags != null && !iccTags.isEmpty()) {
			cardSchemeID = TransactionUtils.getCardSchemeFromTagData(iccTags, null);
		}
    	
    	return cdProperties.getMerchantAccounts().findMerchantAccountByCardSchemeId(cardSchemeID) != null;
    }



    // Looks up the card scheme from the IIN (first 6 characters) of the masked PAN.
    static String getCardSchemeFromMaskedPAN(String maskedPAN) {

    	if (maskedPAN == null) {
    		return null;
    	}

    	// The masked PAN must have at least six characters, or substring throws. The numeric
    	// scheme ID is turned into the CardSchemeIdEnum name.
    	final CardSchemeID cardSchemeID =  CardSchemeID.cardSchemeIdForIin(maskedPAN.substring(0, 6));

    	return cardSchemeID != null ? CardSchemeIdEnum.fromInt(cardSchemeID.getCardSchemeID()).toString() : null;
    }
    
	/**
	 * Returns the number of minor units in one major unit: exponent 2 gives 100.0 and exponent 0
	 * gives 1.0.
	 */
	static double getMajorUnitAsMinor(int exponent) {
		return Math.pow(10, exponent);
	}

	/**
	 * Only a three-byte value is read; the bit at mask 0x40 of the second byte decides the answer.
	 * For example, "E0F0C8" has second byte 0xF0, and (0xF0 >> 6) & 1 is 1, so the result is true.
	 * Sign extension of the negative byte does not affect the masked bit.
	 */
	static boolean isOnlinePINSupportedInTerminalCapabilities(String terminalCapabilitiesHex) {
		if (terminalCapabilitiesHex != null) {
			byte[] terminalCapabilities = Tlv.hexToBytes(terminalCapabilitiesHex);
			if (terminalCapabilities.length == 3) {
				// 2nd byte
				byte terminalCapability = terminalCapabilities[1];
				return ((terminalCapability >> 6) & 1) != 0;
			}
		}
		return false;
	}
	
	/**
	 * Checks every 9F6E tag until one is four bytes long with a fourth byte of 1, 2 or 3. Anything
	 * else gives the Unknown constant. iccTags must be non-null.
	 */
	static String getAmexExpressPayKernelVersion(ArrayList<ICCTag> iccTags) {
    	// Get Exp Pay version (tag 9F6E) AmEx: 3.0, 3.1 or 4.0.x
    	for (ICCTag iccTag : iccTags) {
    		if (iccTag.getID().equalsIgnoreCase("0x9f6e")) {
    			final String iccTagValue = iccTag.getValue();
    			byte[] enhancedCtlsReaderCapabilities = Tlv.hexToBytes(iccTagValue);
    			// Kernel version is held in the 4th byte
    			if (enhancedCtlsReaderCapabilities.length == 4) {
    				byte kernelVersion = enhancedCtlsReaderCapabilities[3];
    				if (kernelVersion == 1) {
    					return AmexExpressPayVersion3_0;
    				} else if (kernelVersion == 2) {
    					return AmexExpressPayVersion3_1;
    				} else if (kernelVersion == 3) {
    					return AmexExpressPayVersion4_0_x;
    				}
    			}
    		}
    	}
    	return AmexExpressPayVersionUnknown;
	}
	
	/**
	 * The checks run in a fixed order. First a scheme-specific online PIN check. Then, for Visa
	 * only, the form factor indicator from 9F6E chooses fall-forward, a re-tap with a zero CVM
	 * limit, or a decline. Last, fall forward to contact if EMV is enabled, otherwise not
	 * possible. authResponse and cdProperties must be non-null.
	 */
	static PinPad.ContactlessSCARequired getContactlessRequiredSCA(
			CardSchemeIdEnum cardSchemeID,
			ArrayList<ICCTag> iccTags,
			ChipDnaMobileProperties cdProperties,
			AuthResponse authResponse,
			String terminalTransactionQualifiers,
			String terminalCapabilities) {
		
		// Scheme specific checks
		if (cardSchemeID == CardSchemeIdEnum.AMEX) {
			// Online PIN for AmEx requires:
			// - Terminal Capabilities (9F33) supporting Online PIN
			// - Enhanced CTLS Reader Capabilities (9F6E) kernel version 4.0.x
			// - OnlinePINRequired (in authResponse)
			if (authResponse.onlinePinRequired && isOnlinePINSupportedInTerminalCapabilities(terminalCapabilities)
					&& getAmexExpressPayKernelVersion(iccTags).equalsIgnoreCase(AmexExpressPayVersion4_0_x)) {
				return PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN;
			}	
		} else if (cardSchemeID == CardSchemeIdEnum.VISA) {
			// Online PIN for Visa requires:
			// - TTQ supporting Online PIN
			// - OnlinePINRequired (in authResponse)
			if (authResponse.onlinePinRequired 
					&& terminalTransactionQualifiers != null
					&& terminalTransactionQualifiers.length() > 0
					&& isOnlinePINEnabledInVisaTTQ(Tlv.hexToBytes(terminalTransactionQualifiers))) {
				return PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN;
			}
		} else {
			// Generic
			if (authResponse.getOnlinePinRequired()
					&& isOnlinePINSupportedInTerminalCapabilities(terminalCapabilities)) {
				return PinPad.ContactlessSCARequired.ContactlessSCARequiredOnlinePIN;
			}
		}
		
		if (cardSchemeID == CardSchemeIdEnum.VISA) {
			// The Visa branch returns early only when 9F6E holds a non-empty value; otherwise
			// control reaches the EMV-enabled check at the end.
			final String formFactorIndicator = getFormFactorIndicator(iccTags);
			// If card does not return tag 9F6E, cannot check FFI and therefore must fallthrough to EMV check at end.
			if (formFactorIndicator != null) {
				// Standard card with EMV enabled, fall forward
				if (isStandardCard(formFactorIndicator) && cdProperties.isEmvEnabled()) {
					return PinPad.ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact;
				} else if (isCVMCapableCard(formFactorIndicator)) {
					// Re-tap with a zero CVM limit
					return PinPad.ContactlessSCARequired.ContactlessSCARequiredReTapWithZeroCVMLimit;
				} else {
					return PinPad.ContactlessSCARequired.ContactlessSCARequiredDecline;
				}
			}
		}

		// Otherwise fall forward to contact if EMV is enabled
		if(cdProperties.isEmvEnabled()){
			return PinPad.ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact;
		}
		else {
			return PinPad.ContactlessSCARequired.ContactlessSCARequiredNotPossible;
		}
	}

	/**
	 * Only a four-byte TTQ is read; the bit at mask 0x04 of the first byte decides the answer. For
	 * example, first byte 0x36 has that bit set, so the result is true.
	 */
	static boolean isOnlinePINEnabledInVisaTTQ(byte[] TTQ) {
		if (TTQ.length == 4) {
			// 1st byte
			return (TTQ[0] >> 2 & 1) != 0;
		}
		return false;
	}

	/**
	 * Prefers the scheme reported in the response and falls back to the IIN of the response PAN. A
	 * null response or null PAN gives null.
	 */
	static String getCardSchemeFromRefundResponse(AuthResponse refundResponse){
		String cardScheme = null;

		if(refundResponse != null) {
			cardScheme = refundResponse.getCardScheme();
		}

		// If the response has no card scheme, read it from the response masked PAN instead.
		if(cardScheme == null && refundResponse != null){
			cardScheme = getCardSchemeFromMaskedPAN(refundResponse.getMaskedPan());
		}

		return  cardScheme;
	}

	/**
	 * Falls back to the sale's masked PAN only when the refund response yields no scheme at all.
	 */
	static String getCardSchemeForTransactionDetails(AuthResponse refundResponse, String saleMaskedPan){

		String cardScheme = getCardSchemeFromRefundResponse(refundResponse);

		// Some refund responses do not return a card scheme or PAN, so as a fallback
		// the card scheme is taken from the sale masked PAN.
		if(cardScheme == null){
			cardScheme = getCardSchemeFromMaskedPAN(saleMaskedPan);
		}

		return cardScheme;
	}

	/**
	 * Returns the first 9F6E value. An empty value gives null, so callers never pass empty hex to
	 * the form factor parsers. iccTags must be non-null.
	 */
	static String getFormFactorIndicator(ArrayList<ICCTag> iccTags) {
		for (ICCTag iccTag: iccTags) {
			if (iccTag.getID().equalsIgnoreCase("0x9f6e")) {
				// Fail safe check to prevent exception being thrown when value returned from card is empty
				if(iccTag.getValue().isEmpty()){
					Timber.w("Empty Form Factor Indicator");
					return null;
				}
				else {
					return iccTag.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Requires four bytes; the card counts as standard when the low five bits of the first byte
	 * are all zero. For example, 0x20 gives true and 0x21 gives false. Any other length is logged
	 * and gives false.
	 */
	static Boolean isStandardCard(String formFactorIndicator) {

		byte[] fFI = Tlv.hexToBytes(formFactorIndicator);

		if (fFI.length == 4) {
			// Standard card if bits 1 to 5 are 0 in byte 1
			byte cardType = fFI[0];
			return (cardType & 0x1F) == 0;
		}else {
			Timber.w("Invalid Form Factor Indicator");
		}
		return false;
	}

	/**
	 * Requires four bytes and reads the second byte: the 0x80 bit marks signature and the 0x02 bit
	 * marks PIN, and either one is enough. For example, 0x80 or 0x02 gives true and 0x00 gives
	 * false.
	 */
	static Boolean isCVMCapableCard(String formFactorIndicator) {
		byte[] fFI = Tlv.hexToBytes(formFactorIndicator);

		if(fFI.length == 4) {
			byte cvmTypes = fFI[1];

			// Is the signature bit set
			boolean signatureSupported = ((cvmTypes >> 7) & 1) == 1;

			// Is either online or offline PIN set
			boolean pinSupported = ((cvmTypes >> 1) & 1) == 1;

			return signatureSupported || pinSupported ;
		}
		else{
			Timber.w("Invalid Form Factor Indicator");
		}

		return false;
	}

	/**
	 * Matching is exact and case-sensitive. A null reason maps to TransactionReason.Empty, and any
	 * other unknown string throws CredentialOnFileReasonInvalid. The result is always
	 * cardholder-initiated and marked as a first store, with null as its third argument.
	 */
	static CredentialOnFile getFirstStoreCredentialOnFile(String reasonString) throws TransactionException {
		TransactionReason reason;

		if (reasonString != null) {

			switch (reasonString) {
				case "UNSCHEDULED":
					reason = TransactionReason.Unscheduled;

					break;
				case "INSTALLMENT":
					reason = TransactionReason.Installment;

					break;
				case "INCREMENTAL":
					reason = TransactionReason.Incremental;

					break;
				case "RESUBMISSION":
					reason = TransactionReason.Resubmission;

					break;
				case "DELAYED_CHARGE":
					reason = TransactionReason.DelayedCharge;

					break;
				case "RE_AUTH":
					reason = TransactionReason.ReAuth;

					break;
				case "NO_SHOW":
					reason = TransactionReason.NoShow;

					break;
				default:
					// Unrecognised reason
					throw new TransactionException(TransactionErrorCode.CredentialOnFileReasonInvalid);
			}
		} else {
			reason = TransactionReason.Empty;
		}

		CredentialOnFile credentialOnFile = new CredentialOnFile(TransactionInitiatedBy.CardHolder, reason, null, TransactionFirstStore.True);

		return credentialOnFile;
	}

	/**
	 * The order of the checks decides the result. A contact magstripe with a verified PIN gives
	 * "debit". Any PIN pad that is not a Miura gives "credit". Otherwise the AID is looked up
	 * across all terminal configurations with a matching interface, and isCommonDebit chooses the
	 * answer. With no match the result is "credit".
	 */
	static String inferCardSchemeAccountTypeIfNotInAuthResponse(TransactionDetails transactionDetails, ChipDnaMobileProperties cdProperties) {
		// If Mag Swipe and verified PIN set debit attribute
		if ((transactionDetails.getInterfaceType() == PinPad.InterfaceType.ContactMag)
				&& transactionDetails.isPinVerified()) {
			return "debit";
		} else if (PinPadUtils.isMiuraPinPad(cdProperties.getPinPadName()) == false) {
			return "credit";
		}
		

		// Lookup card scheme account type using terminal configuration
		String appIdString = transactionDetails.getApplicationIdentifier();

		if (appIdString != null) {
			ArrayList<Config> configs = cdProperties.getTerminalConfiguration().configurations;
			
			for (Config config : configs) {
				
				for (TerminalConfigurationApplication application : config.getApplications()) {
					// equals is case-sensitive, so the configured identifier must match the AID's
					// case exactly.
					if (application.getIdentifier().equals(appIdString)
							&& doConfigAndCurrentInterfacesMatch(config.getInterfaceType(), transactionDetails.getInterfaceType())) {
						return application.isCommonDebit() ? "debit" : "credit";
					}
				}
			}
		}

		return "credit";
	}

	static boolean doConfigAndCurrentInterfacesMatch(Config.InterfaceType configInterface , PinPad.InterfaceType currentInterface){
		// && binds tighter than ||, so this is true only when both sides name the same interface,
		// including Unknown with Unknown.
		return (configInterface == Config.InterfaceType.ContactEMV) && (currentInterface == PinPad.InterfaceType.ContactEMV) ||
				(configInterface == Config.InterfaceType.ContactlessEMV) && (currentInterface == PinPad.InterfaceType.ContactlessEMV) ||
				(configInterface == Config.InterfaceType.ContactMag) && (currentInterface == PinPad.InterfaceType.ContactMag) ||
				(configInterface == Config.InterfaceType.ContactlessMag) && (currentInterface == PinPad.InterfaceType.ContactlessMag) ||
				(configInterface == Config.InterfaceType.Unknown) && (currentInterface == PinPad.InterfaceType.Unknown);
	}

	/**
	 * Limits: at most 195 bytes in the default charset, at most four lines, and at most 21
	 * characters per line. Null input fails.
	 */
	static boolean isValidTippingPrompt(String tippingPrompt) {
		// Maximum prompt size in bytes
		if (tippingPrompt == null || tippingPrompt.getBytes().length > 195) {
			return false;
		} else {
			// The -1 limit keeps empty lines, and "\r\n" counts as two breaks, so "a\r\nb" gives
			// three lines: "a", "" and "b".
			String[] promptLines = tippingPrompt.split("[\\n\\r]", -1);
			// Maximum number of lines
			if (promptLines.length > 4) {
				return false;
			}
			for (String line : promptLines) {
				if (line.length() > 21) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * From the dynamic tipping values string, validate and populate an array of integers
	 *
	 * @return integer[]  of dynamic tipping values for first, second and third tip
	 * @throws TransactionException if the values are missing or invalid
	 */
	static int[] getDynamicTippingValues(String dynamicTippingValuesString, boolean isPercentage) throws TransactionException {
		// Needs exactly three comma-separated integers, each from 0 to 100 when isPercentage is
		// true and from 0 to 1,000,000 otherwise. For example, "10,15,20" gives {10, 15, 20}.
		// "5,10," splits into three parts, but the empty one fails parseInt. Values with spaces
		// also fail. Null, the wrong count and out-of-range values all throw
		// DynamicTippingValueInvalid.
		String[] stringArray;
		if (dynamicTippingValuesString != null) {
			stringArray = dynamicTippingValuesString.split(",", -1);
			if (stringArray.length != 3) {
				throw new TransactionException(TransactionErrorCode.DynamicTippingValueInvalid);

			}
		} else {
			throw new TransactionException(TransactionErrorCode.DynamicTippingValueInvalid);

		}
		int[] dynamicTippingValues = new int[stringArray.length];
		try {
			for (int x = 0; x < dynamicTippingValues.length; x++) {
				int value = Integer.parseInt(stringArray[x]);
				int maxValue = isPercentage ? 100 : 1_000_000;
				if (value < 0 || value > maxValue) {
					// This TransactionException is not a NumberFormatException, so it passes
					// through the catch below unchanged.
					throw new TransactionException(TransactionErrorCode.DynamicTippingValueInvalid);
				}
				dynamicTippingValues[x] = value;
			}

		} catch (NumberFormatException nfe) {
			throw new TransactionException(TransactionErrorCode.DynamicTippingValueInvalid);

		}

		return dynamicTippingValues;
	}

	static boolean isValidDynamicTippingHeader(String dynamicTippingHeader) {
		// Accepts a non-empty header of at most 63 bytes in the default charset.
		return dynamicTippingHeader != null && !dynamicTippingHeader.isEmpty() &&
				(dynamicTippingHeader.getBytes().length < 64);
	}

	/**
	 * An amount in minor units as text plus a number of minor units, e.g. "1000" + 50 = 1050.
	 */
	static long addAmounts(String amountMinor, long addMinor) {
		return Long.parseLong(amountMinor) + addMinor;
	}

	/**
	 * The largest surcharge allowed on a base amount: the percentage of it ("2.5" = 2.5 %, rounded
	 * down) and the fixed maximum (minor units, 0 = none), the lower of the two when both are set;
	 * null when neither is.
	 */
	static Long maximumSurcharge(long baseAmountMinor, String maximumPercentage, int maximumAmountMinor) {
		Long byPercentage = null;
		if (maximumPercentage != null && !maximumPercentage.isEmpty()) {
			try {
				byPercentage = new java.math.BigDecimal(maximumPercentage).multiply(java.math.BigDecimal.valueOf(baseAmountMinor))
						.divide(java.math.BigDecimal.valueOf(100), 0, java.math.RoundingMode.DOWN).longValue();
			} catch (NumberFormatException e) {
				Timber.w("Invalid surcharge percentage %s", maximumPercentage);
			}
		}
		if (maximumAmountMinor > 0) {
			return byPercentage == null ? maximumAmountMinor : Math.min(byPercentage, maximumAmountMinor);
		}
		return byPercentage;
	}

	/**
	 * Whether a surcharge may be offered on a base amount: only when the amount is positive and
	 * its maximum surcharge (see maximumSurcharge) is above zero.
	 */
	static boolean isSurchargeEligible(int baseAmountMinor, String maximumPercentage, int maximumAmountMinor) {
		Long maximum = maximumSurcharge(baseAmountMinor, maximumPercentage, maximumAmountMinor);
		return baseAmountMinor > 0 && maximum != null && maximum > 0;
	}

	/**
	 * The registered application provider identifier: the first 10 hex digits of the card's AID,
	 * or null without one.
	 */
	static String getRid(ArrayList<ICCTag> tags) {
		String aid = getApplicationID(tags);
		return (aid == null || aid.length() < 10) ? null : aid.substring(0, 10).toUpperCase(Locale.US);
	}

	/**
	 * The response time stamp of a transaction without a gateway answer: its local date time
	 * ("dd/MM/yyyy HH:mm:ss") in UTC as "yyyyMMddHHmmss", now when it has none.
	 */
	static String defaultResponseTimestamp(TransactionDetails details, ChipDnaMobileProperties properties) {
		Date date = new Date();
		if (details != null && details.getDateTime() != null) {
			try {
				date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(details.getDateTime());
			} catch (java.text.ParseException e) {
				Timber.w("Unreadable transaction date %s", details.getDateTime());
			}
		}
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(date);
	}
}
