/*
 * Builds a receipt as a byte stream of printer commands and text in a ByteList. startReceipt must
 * run first: it creates the list and writes the initialise and select-printer commands. Each
 * helper appends one command or run of text to that shared list. endReceipt appends the bottom
 * feed and returns the same list, and clearReceipt drops it.
 */
package com.tellalix.chipdnamobile;

/**
 * Subclasses must set printerIndex and bottomMarginSize before startReceipt and endReceipt read
 * them; both default to zero.
 */
abstract class EpsonReceiptBuilder implements ReceiptBuilder {

    /**
     * Null until startReceipt and again after clearReceipt. Every helper appends to it, so calling
     * one while it is null throws NullPointerException.
     */
    ByteList data;

    byte printerIndex;

    byte bottomMarginSize;

    /**
     * Prepares the EpsonReceiptBuilder for building a new receipt
     */
    @Override
    public void startReceipt() {
        // Creating a fresh list means that restarting a receipt discards any earlier bytes, and
        // the two setup commands always come first.
        data = new ByteList();
        initalisePrinter();
        selectPrinter(printerIndex);
    }

    /**
     * End the current receipt
     * Feeds the paper by the bottom margin and returns the built data
     */
    @Override
    public ByteList endReceipt() {
        // The list is not reset here, so writes after endReceipt keep extending the list already
        // returned.
        feedPaperByUnits(bottomMarginSize);
        return data;
    }

    @Override
    public void clearReceipt() {
        data = null;
    }

    /**
     * Writes a line
     *
     * @param text The text to be written to the current receipt.
     */
    @Override
    public void writeLine(String text) {
        addText(text);
        startNewLine();
    }

    /**
     * Writes text
     *
     * @param text The text to be written to the current receipt.
     */
    @Override
    public void writeText(String text) {
        addText(text);
    }

    /**
     * Adds the text from a string that has already been formatted, one line at a time
     *
     * @param text The text, formatted for receipt printing
     */
    @Override
    public void addTextFromFormattedString(String text) {
        // split drops trailing empty strings, so "A\n\nB\n\n" becomes A, empty and B, giving A,
        // LF, LF, B, LF with the final blank line lost. An empty string gives one element and
        // therefore one line feed.
        String[] lines = text.split("\n");
        for (String line : lines) {
            addText(line);
            startNewLine();
        }
    }


    void initalisePrinter() {
        byte[] bytesToAppend = {27, 64}; // Initialise printer
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void selectPrinter(byte printerIndex) {
        byte[] bytesToAppend = {27, 61, printerIndex}; // Select printer
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void addText(String text) {
        // Text is encoded with the platform default charset; no conversion to a printer code page
        // happens here.
        byte[] bytesToAppend = text.getBytes();
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void startNewLine() {
        byte[] bytesToAppend = {0xA}; // line feed (LF) - used for new lines or paragraphs
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void feedPaperByNumberOfLines(byte lines) {
        // Like the other parameterised commands, this is a fixed prefix plus one value byte.
        // Because Java bytes are signed, a count above 127 must be passed as its cast, for example
        // (byte) 200.
        byte[] bytesToAppend = {27, 100, lines};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void feedPaperByUnits(byte units) {
        byte[] bytesToAppend = {27, 74, units};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void horizontalTab() {
        byte[] bytesToAppend = {0x9};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setJustification(EpsonJustification justification) {
        // getValue is cast to byte, so only its low 8 bits reach the printer.
        byte[] bytesToAppend = {27, 97, (byte) justification.getValue()};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setDefaultLineSpacing() {
        byte[] bytesToAppend = {27, 50};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setCustomLineSpacing(byte units) {
        byte[] bytesToAppend = {27, 51, units};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setCharacterSpacing(byte units) {
        byte[] bytesToAppend = {27, 32, units};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setUnderlineMode(boolean enabled) {
        // The boolean mode commands end in 1 to switch the mode on and 0 to switch it off.
        byte[] bytesToAppend = {27, 45, (byte) (enabled ? 1 : 0)};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setEmphasizedMode(boolean enabled) {
        byte[] bytesToAppend = {27, 69, (byte) (enabled ? 1 : 0)};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setDoubleStrikeMode(boolean enabled) {
        byte[] bytesToAppend = {27, 71, (byte) (enabled ? 1 : 0)};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setBlackWhiteReverseMode(boolean enabled) {
        byte[] bytesToAppend = {29, 66, (byte) (enabled ? 1 : 0)};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setCharacterWidthAndHeight(byte widthMultiplier, byte heightMultiplier) {
        // Width goes in the high nibble and height in the low nibble, each stored as multiplier - 1
        int sizeByte = ((widthMultiplier - 1) << 4) + (heightMultiplier - 1);
        // Example: width 2 and height 3 give (1 << 4) + 2 = 18. A multiplier of 0 goes negative
        // and spills into the other nibble.
        byte[] bytesToAppend = {29, 33, (byte) sizeByte};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }

    void setFont(EpsonFontRatio fontType) {
        byte[] bytesToAppend = {27, 77, (byte) fontType.getValue()};
        data.add(bytesToAppend, 0, bytesToAppend.length);
    }
}
