/*
 * Contract for assembling receipt text into a ByteList, which endReceipt returns.
 */
package com.tellalix.chipdnamobile;

interface ReceiptBuilder {

	void startReceipt();
	void clearReceipt();
	void writeLine(String formattedString);
	void writeText(String formattedString);
	ByteList endReceipt();

	void addTextFromFormattedString(String formattedText);
	
}
