/*
 * Converts timestamps between the SDK storage format, always read and written as UTC, and the
 * public display format. It also decides whether an offline request may be stored, retried or has
 * expired. Every conversion builds a new SimpleDateFormat, so no formatter instance is shared
 * between calls, and parse failures become IllegalArgumentException. generateAuthCode makes a
 * local authorisation code from the minutes and seconds of the timestamp plus the amount, followed
 * by a Luhn check digit. The storage checks read their limits from ChipDnaMobileProperties and the
 * current totals from DatabaseHelper, and a limit of -1 turns that check off.
 */
package com.tellalix.chipdnamobile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** OfflineUtils -  contains a collection of helper functions
 * for offline requests */
class OfflineUtils {
	
	private static final String SDK_DATE_FORMAT_STRING = "yyyy-MM-dd-HH-mm-ss";
	
	static final String PUBLIC_DATE_FORMAT_STRING = "dd/MM/yyyy HH:mm:ss";
	
	private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	
	private static final Locale LOCALE = Locale.US;
	
	/**
	 * No time zone is set, so the public format uses the default zone, unlike the SDK format.
	 */
	static String convertDateToPublicDateString(Date date) {
		DateFormat publicDateFormat = new SimpleDateFormat(PUBLIC_DATE_FORMAT_STRING, LOCALE);
		return publicDateFormat.format(date);
	}

	static String convertDateToSdkDateString(Date date) {
		DateFormat sdkDateFormat = new SimpleDateFormat(SDK_DATE_FORMAT_STRING, LOCALE);
		sdkDateFormat.setTimeZone(UTC_TIMEZONE);
		return sdkDateFormat.format(date);
	}

	static Date convertPublicDateStringToDate(String dateAndTime) {
		try {
			DateFormat publicDateFormat = new SimpleDateFormat(PUBLIC_DATE_FORMAT_STRING, LOCALE);
			return publicDateFormat.parse(dateAndTime);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"" + PUBLIC_DATE_FORMAT_STRING
					+ "\" format, could not parse: " + dateAndTime, e);
		}
	}

	static Date convertSdkDateStringToDate(String dateAndTime) {
		try {
			DateFormat sdkDateFormat = new SimpleDateFormat(SDK_DATE_FORMAT_STRING, LOCALE);
			sdkDateFormat.setTimeZone(UTC_TIMEZONE);
			return sdkDateFormat.parse(dateAndTime);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"" + SDK_DATE_FORMAT_STRING
					+ "\" format, could not parse: " + dateAndTime, e);
		}
	}

	/**
	 * The public string is read in the default zone and written in UTC, so the result is shifted
	 * by the device's UTC offset.
	 */
	static String convertPublicDateStringToSdkDateString(String dateAndTime) {
		Date date = convertPublicDateStringToDate(dateAndTime);
		return convertDateToSdkDateString(date);
	}

	static String convertSdkDateStringToPublicDateString(String dateAndTime) {
		Date date = convertSdkDateStringToDate(dateAndTime);
		return convertDateToPublicDateString(date);
	}
	
	/**
	 * Treats the public string as local time and writes it in UTC with the same layout, so with
	 * the device one hour ahead of UTC, 12:00:00 becomes 11:00:00.
	 */
	static String convertPublicDateStringToPublicUtcDateString(String dateAndTime) {
		Date date = convertPublicDateStringToDate(dateAndTime);
		DateFormat publicDateFormat = new SimpleDateFormat(PUBLIC_DATE_FORMAT_STRING, LOCALE);
		publicDateFormat.setTimeZone(UTC_TIMEZONE);
		return publicDateFormat.format(date);
	}
	
	/* generate offline authorisation code for Local Authorisations 
	 * dateAndTime should be in SDK date format and must not be null*/
	static String generateAuthCode(String dateAndTime, String amountInPence, String pan) {

		//Convert date string from SDK date format to AuthCode format
		String date = convertSdkDateStringToAuthCodeDateString(dateAndTime);
		//convert date string to integer
		int dateInt = Integer.parseInt(date);

		//only use rightmost 4 digits if longer than 4
		String amountSubstring;
		// Only the last four digits of a longer amount are kept, so "12345" becomes 2345. A
		// non-digit character makes Integer.parseInt throw NumberFormatException.
		if (amountInPence.length() > 4) {
			amountSubstring = amountInPence.substring(amountInPence.length() - 4);
		} else {
			amountSubstring = amountInPence;
		}
		//convert amount string to integer
		int amountInt = Integer.parseInt(amountSubstring);
		
		// Example: minute 34, second 56 gives 3456; add the amount 2345 and the sum is 5801. The
		// sum can reach 5959 + 9999 = 15958, so it may need trimming, and a small sum such as 3 is
		// padded to "0003".
		int sumInt = dateInt + amountInt;
		String sum = "" + sumInt;
		//prepend this with zeros if needed to bring length to 4
		while(sum.length()<4) {
			sum = "0"+sum;
		}
		//take rightmost 4 digits if longer than 4
		if (sum.length()>4) {
			sum = sum.substring(sum.length()-4);
		}
		//calculate check digit
		String lastTwoCheckDigits = calculateLuhn(sum);
		if(pan != null && pan.length() > 0 && (pan.startsWith("34") || pan.startsWith("37"))) {
			String thirdFourthAndFifthDigits = sum.substring(sum.length()-3);
			String authCode = thirdFourthAndFifthDigits + lastTwoCheckDigits;
			return authCode;
		}
		//bring authcode together with unused digits plus the check digit
		String authCode = sum + lastTwoCheckDigits;
		return authCode;
	}
	
	/**
	 * Works from the rightmost digit: every second digit is doubled and the digits of the product
	 * are added, and the digit to its left is added unchanged. The result is what must be added to
	 * reach the next multiple of ten. For "1234" the total is 8+3+4+1 = 16, so the digit is 4.
	 */
	private static String calculateLuhn(String sum) {

		int[] intArray = toIntArray(sum);
		int checkDigit = 0;

		for (int i = intArray.length - 1; i >= 0; i-=2) {

			int j = intArray[i];
			j = j * 2;

			String str = ""+j;
			int[] intArray2 = toIntArray(str);

			for (int k = 0; k < intArray2.length; k++) {
				checkDigit = checkDigit + intArray2[k];
			}
			if (i > 0) {
				checkDigit = checkDigit + intArray[i-1];
			}
		}
		if (checkDigit % 10 == 0) {
			return "0";
		} else {
			int checkDigit2 = checkDigit / 10;
			int checkDigit3 = checkDigit2 * 10;
			// Works out to 10 minus checkDigit modulo 10, so it is always a single digit from 1 to
			// 9.
			int checkDigit4 = (checkDigit3 + 10) - checkDigit;
			String returnValue = ""+ checkDigit4;
			return returnValue;
		}
	}

	/**
	 * Every character must be a decimal digit, or Integer.parseInt throws NumberFormatException.
	 */
	private static int[] toIntArray(String sum) {
		int[] intArray = new int[sum.length()];	
		for (int i=0; i<sum.length(); i++) {      
			String str = ""+ sum.charAt(i);
			int j = Integer.parseInt(str);
			intArray[i] = j;
		}
		return intArray;
	}
	
	/**
	 * Only the minutes and seconds are kept, so times in different hours with the same mm:ss give
	 * the same value.
	 */
	private static String convertSdkDateStringToAuthCodeDateString(String dateAndTime) {
		Date date = convertSdkDateStringToDate(dateAndTime);
		
		Calendar cal = Calendar.getInstance(UTC_TIMEZONE, LOCALE);
		cal.setTime(date);
		
		// Return the minutes and seconds: "mmss"
		DateFormat authCodeDateFormat = new SimpleDateFormat("mmss", LOCALE);
		authCodeDateFormat.setTimeZone(UTC_TIMEZONE);
		return authCodeDateFormat.format(cal.getTime());
	}
	
	static boolean isAmountLessThanFloorLimit(String amountInPence, int floorLimit) {
		long amount = Long.parseLong(amountInPence);
		// The comparison is strict, so an amount equal to the floor limit returns false.
		if (amount < floorLimit) {
			return true;
		}
		return false;
	}
	
	/* isDateOverStoragePeriodLimit
	 * 
	 * @param requestEntry its date and time must be in SDK date format and must not be null
	 */
	static boolean isDateOverStoragePeriodLimit(OfflineQueueEntry requestEntry) {
		
		String dateAndTime = requestEntry.getDateTime();
		if(dateAndTime == null) {
			throw new IllegalArgumentException("dateAndTime should not be null");
		}
		
		Date date = convertSdkDateStringToDate(dateAndTime);
		Date now = new Date();
		// The period is compared with whole elapsed seconds; DeferredAuth entries use their own
		// period instead of the general maximum.
		long retryPeriod = ChipDnaMobileProperties.fetch().getOfflineRequestRetryMaximumPeriod();
		if(requestEntry.getType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
			retryPeriod = ChipDnaMobileProperties.fetch().getDeferredAuthRequestPeriod();
		}
		// Integer division drops fractions, so 59.9 seconds counts as 59. The limit is passed only
		// when the elapsed time is strictly greater.
		long secondsBetweenDates = (now.getTime() - date.getTime()) / 1000;
		if (secondsBetweenDates > retryPeriod) {
			return true;
		}
		return false;
	}
	
	/* isDateOverRetryLimit
	 * 
	 * @param requestEntry its last attempt date and time must be in SDK date format;
	 * returns true when there is no last attempt
	 */
	static boolean isDateOverRetryLimit(OfflineQueueEntry requestEntry) {
		
		String lastRetryDateAndTime = requestEntry.getLastAttemptDateTime();
		// An entry with no recorded attempt counts as overdue, so it can be retried at once.
		if(lastRetryDateAndTime == null || lastRetryDateAndTime.length() == 0) {
			return true;
		}
		
		Date lastRetryDate = convertSdkDateStringToDate(lastRetryDateAndTime);
		Date now = new Date();
		long retryPeriod = ChipDnaMobileProperties.fetch().getOfflineRequestRetryPeriod();
		if(requestEntry.getType() == OfflineRequest.OfflineRequestType.DeferredAuth) {
			retryPeriod = ChipDnaMobileProperties.fetch().getDeferredAuthDeclineRetryPeriod();
		}
		long secondsBetweenDates = (now.getTime() - lastRetryDate.getTime()) / 1000;
		if (secondsBetweenDates > retryPeriod) {
			return true;
		}
		return false;
	}

	static boolean isStorageAvailableForAmount(String amountInPence) throws ChipDnaMobileException {
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
		DatabaseHelper sqlHelper = DatabaseHelper.fetch();
		
		int offlineStoredRequestsLimits = properties.getOfflineStoredRequestsLimit();
		long currentlyStoredRequests = 0;

		// -1 means no limit
		if( offlineStoredRequestsLimits != -1) {
			currentlyStoredRequests = sqlHelper.getPendingOfflineRequestsCount();
		}

		// At least one free slot is needed: with a limit of 10 and 10 pending the result is false,
		// with 9 pending the amount check follows.
		if( offlineStoredRequestsLimits != -1 
				&& offlineStoredRequestsLimits - currentlyStoredRequests < 1) {
			return false;
		}
		
		return canStoreAmountOffline(amountInPence) ;
	}
	
	static boolean canStoreAmountOffline(String amountInPence) throws ChipDnaMobileException {
		ChipDnaMobileProperties properties = ChipDnaMobileProperties.fetch();
		DatabaseHelper sqlHelper = DatabaseHelper.fetch();
		
		int offlineAmountLimit = properties.getOfflineAmountLimit();
		
		// -1 means no limit
		if(offlineAmountLimit == -1) {
			return true;
		}
		
		// Example: with a limit of 10000 and 7500 pending, an amount of 2500 fits exactly and
		// gives true, while 2501 gives false.
		long currentlyStoredAmount = sqlHelper.getPendingTransactionRequestsTotalAmount();
		long amountToStore = Long.parseLong(amountInPence);
		if(offlineAmountLimit - currentlyStoredAmount >= amountToStore){
			return true;
		}
		return false;
	}
	
	/**
	 * Matches by error string, so any code whose string equals that of TransactionAlreadyVoided
	 * counts.
	 */
	static boolean transactionAlreadyVoided(RequestResponse response) {

		if (response == null) {
			return false;
		}

		if (response.getErrorCodes().isEmpty() == false) {

			for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
				if (errorCode.getErrorString().equals(TransactionErrorCode.TransactionAlreadyVoided.getErrorString())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Unlike the void check, this compares each code by reference to NotAllowed, not by error
	 * string.
	 */
	static boolean transactionAlreadyConfirmed(RequestResponse response) {

		if (response == null) {
			return false;
		}

		if (response.getErrorCodes().isEmpty() == false) {

			for (AbstractChipDnaMobileErrorCode errorCode : response.getErrorCodes()) {
				if (errorCode == TransactionErrorCode.NotAllowed) {
					return true;
				}
			}
		}

		return false;
	}
}
