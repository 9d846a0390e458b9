/*
 * Turns the CSV text taken from CallNameValueResult into transaction objects by way of CSVReader.
 * Values are taken from fixed column positions, and each row is built straight into a constructor
 * call. Numeric columns throw NumberFormatException when they do not parse. A short row throws
 * ArrayIndexOutOfBoundsException. Date columns go through SOAPUtils, which throws
 * IllegalArgumentException on a bad date.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class SOAPResultParser {
	
	/**
	 * Only the first row is used and any later rows are ignored; when the reader yields no row,
	 * null is returned instead of an object.
	 */
	static SOAPExtendedTransaction parseSOAPExtendedTransaction(String soapResult) throws IOException {
		CSVReader reader = new CSVReader(new StringReader(soapResult));
		String [] nextLine;
		nextLine = reader.readNext();
		if (nextLine != null) {
			return createTransaction(nextLine);
		} else {
			return null;
		}
	}	
	
	static List<SOAPTransaction> parseSOAPTransactions(String soapResult) throws IOException {
		List<SOAPTransaction> soapResultList = new ArrayList<>();
		// Records come separated by '|'; turning each one into a newline makes the reader return
		// one row per record, e.g. "a,b|c,d" gives rows [a,b] and [c,d].
		soapResult = soapResult.replace("|", "\n");	
		CSVReader reader = new CSVReader(new StringReader(soapResult));
		String [] nextLine;
		while ((nextLine = reader.readNext()) != null) {
			soapResultList.add(createTransactionSummary(nextLine));
		}
		return soapResultList;
	}
	
	static List<SOAPTransactionStatistics> parseSOAPTransactionStatistics(String soapResult) throws IOException {
		List<SOAPTransactionStatistics> soapResultList = new ArrayList<>();
		soapResult = soapResult.replace("|", "\n");	
		CSVReader reader = new CSVReader(new StringReader(soapResult));
		String [] nextLine;
		while ((nextLine = reader.readNext()) != null) {
			soapResultList.add(createTransactionStat(nextLine));
		}
		return soapResultList;
	}
	
	/**
	 * Expects at least seven columns: three integer IDs, a text column, two integers and a double.
	 */
	private static SOAPTransactionStatistics createTransactionStat(String[] nextLine) {
		return new SOAPTransactionStatistics(
				new ResultID(Integer.parseInt(nextLine[0])), 
				new StateID(Integer.parseInt(nextLine[1])), 
				new TransactionTypeID(Integer.parseInt(nextLine[2])), 
				nextLine[3], 
				Integer.parseInt(nextLine[4]), 
				Integer.parseInt(nextLine[5]), 
				Double.parseDouble(nextLine[6]));
	}
	
	/**
	 * Expects at least seven columns; columns 1 and 6 are converted from the SOAP date format to
	 * the SDK date format.
	 */
	private static SOAPTransaction createTransactionSummary(String[] nextLine) {
		return new SOAPTransaction(
				nextLine[0], 
				SOAPUtils.convertSoapDateStringToSdkDateString(nextLine[1]), 
				nextLine[2], 
				Integer.parseInt(nextLine[3]), 
				Float.parseFloat(nextLine[4]), 
				nextLine[5], 
				SOAPUtils.convertSoapDateStringToSdkDateString(nextLine[6])
				);		
	}	
	
	/**
	 * Expects at least eighteen columns; Boolean.parseBoolean gives false for anything but "true"
	 * in any case, so those two columns never throw.
	 */
	private static SOAPExtendedTransaction createTransaction(String[] nextLine) {
		return new SOAPExtendedTransaction(
				nextLine[0], 
				SOAPUtils.convertSoapDateStringToSdkDateString(nextLine[1]), 
				nextLine[2], 
				Integer.parseInt(nextLine[3]),
				Float.parseFloat(nextLine[4]), 
				nextLine[5], 
				new ResultID(Integer.parseInt(nextLine[6])), 
				new StateID(Integer.parseInt(nextLine[7])), 
				new SettlementStateID(Integer.parseInt(nextLine[8])),
				nextLine[9], 
				CardSchemeID.cardSchemeForInt(Integer.parseInt(nextLine[10])), 
				new CardTypeID(Integer.parseInt(nextLine[11])), 
				new TransactionTypeID(Integer.parseInt(nextLine[12])),
				Integer.parseInt(nextLine[13]), 
				nextLine[14], 
				Boolean.parseBoolean(nextLine[15]), 
				Boolean.parseBoolean(nextLine[16]), 
				SOAPUtils.convertSoapDateStringToSdkDateString(nextLine[17]));
	}
}
