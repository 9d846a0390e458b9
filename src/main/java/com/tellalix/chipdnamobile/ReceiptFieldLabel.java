/*
 * Fixed English captions used as receipt field labels. The value, not the constant name, is the
 * printed text, so CARDEASE_REFERENCE prints "Ref" and CARD_PAN prints "Card".
 */
package com.tellalix.chipdnamobile;

class ReceiptFieldLabel {
	
	final static String TOTAL = "Total";
	/**
	 * Printed as "Balance", the same word the built-in pin pad prompts place before
	 * <$offlineamount$>.
	 */
	final static String AVAILABLE_OFFLINE_SPENDING_AMOUNT = "Balance";
	final static String PARTIAL_AMOUNT_AUTHORISED = "Partial Amount Authorised";
	final static String GRATUITY = "Gratuity";
	final static String AUTH_CODE = "Auth Code";
	final static String PAN_SEQUENCE_NUMBER = "PAN Seq No";
	final static String TERMINAL_ID = "TID";
	final static String APPLICATION_IDENTIFIER = "AID";
	final static String CARD_PAN = "Card";
	final static String CARDEASE_REFERENCE = "Ref";
	final static String MERCHANT_NUMBER = "Merchant";
	final static String AUTH_MODE = "Mode";
	final static String TVR = "TVR";
	final static String IAD = "IAD";
	final static String TSI = "TSI";
	final static String ARC = "ARC";
	final static String ATC = "ATC";
	final static String AC = "AC";
	/**
	 * DESCRIPTION, VAL_CODE and TRANSACTION_REFERENCE are written in capitals, unlike most labels
	 * here.
	 */
	final static String DESCRIPTION = "DESCRIPTION";
	final static String EXPIRY_DATE = "Expiry Date";
	final static String VAL_CODE = "VAL CODE";
	final static String TRANSACTION_REFERENCE = "TRN REF";
	final static String ITEM_NUMBER = "Item No";
	final static String BATCH_NUMBER = "Batch No";
	final static String TAC_ONLINE = "TAC Online";
	final static String TAC_DEFAULT = "TAC Default";
	final static String TAC_DENIAL = "TAC Denial";

}
