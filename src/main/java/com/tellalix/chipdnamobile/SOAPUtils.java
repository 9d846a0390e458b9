/*
 * Converts dates between two string formats, the SOAP one and the SDK one. Every format and parse
 * is done in UTC with the US locale, so results do not depend on the device's settings.
 * String-to-string conversions go through a Date. A new SimpleDateFormat is made on every call, so
 * no formatter is ever shared between threads. The class also checks date ranges, maps server
 * error text to SDK error codes, and delivers results to an ISOAPListener on a new thread.
 */
package com.tellalix.chipdnamobile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class SOAPUtils {

	private static final String SOAP_DATE_FORMAT_STRING = "yyyy-MM-dd-HH-mm-ss";
	private static final String SKD_DATE_FORMAT_STRING = "dd/MM/yyyy HH:mm:ss";
	private static final TimeZone TIMEZONE = TimeZone.getTimeZone("UTC");
	private static final Locale LOCALE = Locale.US;
	
	static String convertDateToSoapDateString(Date date) {
		// The Calendar round trip returns the same instant; only the formatter's time zone decides
		// the output fields.
		Calendar cal = Calendar.getInstance(TIMEZONE, LOCALE);
		cal.setTime(date);
		DateFormat dateFormat = new SimpleDateFormat(SOAP_DATE_FORMAT_STRING, LOCALE);
		dateFormat.setTimeZone(TIMEZONE);
		return dateFormat.format(cal.getTime());
	}
	
	static String convertDateToSdkDateString(Date date) {
		Calendar cal = Calendar.getInstance(TIMEZONE, LOCALE);
		cal.setTime(date);
		DateFormat dateFormat = new SimpleDateFormat(SKD_DATE_FORMAT_STRING, LOCALE);
		dateFormat.setTimeZone(TIMEZONE);
		return dateFormat.format(cal.getTime());
	}	
	
	static Date convertSoapDateStringToDate(String dateString) {
		try {
			DateFormat dateFormat = new SimpleDateFormat(SOAP_DATE_FORMAT_STRING, LOCALE);
			dateFormat.setTimeZone(TIMEZONE);
			// DateFormat.parse reads from the start of the string and may ignore trailing text,
			// and the default lenient mode rolls out-of-range fields over instead of failing.
			return dateFormat.parse(dateString); 
		} catch (ParseException e) {
			// ParseException is rethrown unchecked, so callers see IllegalArgumentException for
			// both bad and missing-field strings.
			throw new IllegalArgumentException("Date string must be in \"" + SOAP_DATE_FORMAT_STRING + "\" format, could not parse: " + dateString, e);
		}
	}

	static Date convertSdkDateStringToDate(String dateString) {
		try {
			DateFormat dateFormat = new SimpleDateFormat(SKD_DATE_FORMAT_STRING, LOCALE);
			dateFormat.setTimeZone(TIMEZONE);
			return dateFormat.parse(dateString); 
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date string must be in \"" + SKD_DATE_FORMAT_STRING + "\" format, could not parse: " + dateString, e);
		}
	}	
	
	static String convertSoapDateStringToSdkDateString(String dateString) {
		Date date = SOAPUtils.convertSoapDateStringToDate(dateString);
		return SOAPUtils.convertDateToSdkDateString(date);
	}

	static String convertSdkDateStringToSoapDateString(String dateString) {
		Date date = SOAPUtils.convertSdkDateStringToDate(dateString);
		return SOAPUtils.convertDateToSoapDateString(date);
	}

	//   * Checks that:
	//   * The dates aren't null.
	//   * fromDate is before toDate
	//   * fromDate and toDate are different
	//   * the difference in dates is not greater than 31 days

	public static void checkDates(String fromDateString, String toDateString){

		// Nulls are checked before parsing; a badly formatted string then fails inside
		// convertSdkDateStringToDate, also as IllegalArgumentException.
		if(fromDateString == null) {
			throw new IllegalArgumentException("fromDate should not be null");
		} else if(toDateString == null) {
			throw new IllegalArgumentException("toDate should not be null");
		}

		final Date fromDate = convertSdkDateStringToDate(fromDateString);
		final Date toDate = convertSdkDateStringToDate(toDateString);
				
		if (toDate.before(fromDate)) {
			throw new IllegalArgumentException("fromDate should be before toDate");
		} else if(toDate.equals(fromDate)) {
			throw new IllegalArgumentException("fromDate and toDate should be different");
		}

		// Despite its name this holds milliseconds; dividing by 86,400,000 gives days, e.g.
		// exactly 31 days apart gives 31.0 and passes, while one second more gives about 31.00001
		// and is rejected. Because UTC is used throughout, no daylight-saving shift alters the
		// count.
		long secondsBetweenDays = toDate.getTime() - fromDate.getTime();
		double numberOfDays = secondsBetweenDays / 86400000.0D;
		final double maxNumOfDays = 31.0D;
		if (numberOfDays > maxNumOfDays) {
			throw new IllegalArgumentException(
					"The range between fromDate and toDate cannot be longer than 31 days");
		}
	}

	/**
	 * Matching is exact and case-sensitive; any unrecognised text maps to SOAPError, and a null
	 * errorText throws NullPointerException.
	 */
	static ChipDnaMobileErrorCode getErrorCode(String errorText) {
		if (errorText.equals("InvalidTimeZoneOffset")) {
			return ChipDnaMobileErrorCode.InvalidTimeZoneOffset;
		} else if (errorText.equals("LogOnDenied")) {
			return ChipDnaMobileErrorCode.LogOnDenied;
		} else if (errorText.equals("LogOnManuallyDisabled")) {
			return ChipDnaMobileErrorCode.LogOnManuallyDisabled;
		} else if (errorText.equals("LogOnAutomaticallyDisabled")) {
			return ChipDnaMobileErrorCode.LogOnAutomaticallyDisabled;
		} else if (errorText.equals("LogOnLocked")) {
			return ChipDnaMobileErrorCode.LogOnLocked;
		} else if (errorText.equals("InvalidLoginPlatform")) {
			return ChipDnaMobileErrorCode.InvalidLoginPlatform;
		} else {
			return ChipDnaMobileErrorCode.SOAPError;
		}
	}

	/**
	 * Delivers a null result with the error through the callback matching returnType; any other
	 * value, null included, delivers nothing.
	 */
	static void listenerReturnError(ISOAPListener listener, SOAPService.SOAPReturnType returnType, ChipDnaMobileErrorCode reason) {
		if (returnType == SOAPService.SOAPReturnType.TransactionStatistics) {
			listenerRetrievedTransactionsStatistics(listener, null, reason);
		} else if (returnType == SOAPService.SOAPReturnType.Transactions) {
			listenerRetrievedTransactions(listener, null, reason);
		} else if (returnType == SOAPService.SOAPReturnType.ExtendedTransaction) {
			listenerRetrievedTransaction(listener, null, reason);
		}			
	}

	/**
	 * Each callback runs on its own new thread, so the caller never blocks on the listener and the
	 * order of several callbacks is not guaranteed.
	 */
	static void listenerRetrievedTransactions(final ISOAPListener listener, final List<SOAPTransaction> transactions, final ChipDnaMobileErrorCode reason) {
        new Thread() {
            @Override
            public void run() {
            	listener.retrievedTransactions(transactions, reason);            	
            }
        }.start();				
	}
	
	static void listenerRetrievedTransactionsStatistics(final ISOAPListener listener, final List<SOAPTransactionStatistics> transactionStatistics, final ChipDnaMobileErrorCode reason) {
        new Thread() {
            @Override
            public void run() {
            	listener.retrievedTransactionStatistics(transactionStatistics, reason);            	
            }
        }.start();					
	}
	
	static void listenerRetrievedTransaction(final ISOAPListener listener, final SOAPExtendedTransaction transaction, final ChipDnaMobileErrorCode reason) {
        new Thread() {
            @Override
            public void run() {
            	listener.retrievedTransaction(transaction, reason);            	
            }
        }.start();			
	}
}
