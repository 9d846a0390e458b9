/*
 * Resolves pin pad display prompts by key for a chosen language, where each prompt is an array of
 * screen lines. The constructor keeps the caller's language table, fills a built-in English
 * fallback table and selects the current language through setLanguage. A lookup in get tries the
 * current language first, then the table loaded under "en", then the built-in text. It then fills
 * <$name$> tags from the extensions map. getCodeTable reports the Code_table entry of whichever
 * source would supply a key, so the lines can be paired with the matching character table.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Hashtable;

class PinPadPrompts {

	final static String IDENTIFIER= "PinPadDisplayPrompts";

	/**
	 * Keys every language table is expected to carry: CODE_TABLE holds a one-element array read by
	 * getCodeTable, and LANGUAGE_CODE holds the code the parser files each language under.
	 */
	final static String CODE_TABLE = "Code_table";
	final static String LANGUAGE_CODE = "Language_code";

	/**
	 * Maps a language code to that language's table of prompt key to lines, as given to the
	 * constructor; it is shared with the caller, not copied, so later changes by the caller show
	 * up in lookups.
	 */
	private Hashtable<String, Hashtable<String, String[]>> languageTable;

	/**
	 * The table chosen by setLanguage; it is never null once construction completes, because
	 * setLanguage ends on the built-in table.
	 */
	private Hashtable<String, String[]> currentPrompts;

	/**
	 * Last-resort prompts built in the constructor, keyed the same way as loaded tables, including
	 * a Code_table entry of "00".
	 */
	private Hashtable<String, String[]> hardCodedPrompts;

	/**
	 * Built-in English lines; each array is one screen with one element per display line, from one
	 * to four lines long, and tags such as <$amount$> and <$offlineamount$> stay literal until get
	 * replaces them.
	 */
	private static class Text{
		static final String[]PLEASE_INSERT_OR_SWIPE_CARD = {"Please Insert or", "Swipe Card", "", "Press C to cancel"};
		static final String[]PLEASE_INSERT_OR_SWIPE_CARD_CNTL = {"Insert or Swipe Card", "or Press OK", "for Contactless", "Press C to cancel"};
		static final String[]PLEASE_INSERT_CARD = {"", "Please Insert Card", "", "Press C to cancel"};
		static final String[]PLEASE_INSERT_CARD_CNTL = {"Please Insert Card", "or Press OK", "for Contactless", "Press C to cancel"};
		static final String[]PLEASE_SWIPE_CARD = {"", "Please Swipe Card", "", "Press C to cancel"};
		static final String[]PLEASE_SWIPE_CARD_CNTL = {"Please Swipe Card", "or Press OK", "for Contactless", "Press C to cancel"};

		static final String[] CONTACTLESS_START = {"Press OK For", "Contactless", "", "Press C to cancel"};
		static final String[] ENTER_GRATUITY = {"", "Add Gratuity?", "", "Press C to cancel"};
		static final String[] PROCESSING_TRANSACTION = {"Processing", "Transaction", "", "Please wait..."};
		static final String[] PLEASE_REMOVE_CARD = {"", "Please Remove Card", "", "Press C to cancel"};
        static final String[] PLEASE_REMOVE_CARD_ONE_LINE = {"Please Remove Card"};
		static final String[] PLEASE_REMOVE_AND_SWIPE_CARD = {"Please Remove and", "Swipe Card", "", "Press C to cancel"};
		static final String[] CHECKING_SECURITY_CONFIGURATION = {"", "Checking Security", "Configuration..."};
		static final String[] UPDATING_SECURITY_CONFIGURATION = {"", "Updating Security", "Configuration..."};
		static final String[] UPDATING = {"", "Updating...", ""};
		static final String[] UPDATE_COMPLETE = {"", "Updating Complete"};
		static final String[] TRANSACTION_APPROVED = {"", "Transaction", "Approved"};
		static final String[] TRANSACTION_APPROVED_OFFLINE_AMOUNT = {"Transaction", "Approved", "", "Balance: <$offlineamount$>"};
		static final String[] TRANSACTION_DECLINED = {"", "Transaction", "Declined"};
		static final String[] TRANSACTION_DECLINED_OFFLINE_AMOUNT = {"Transaction", "Declined", "", "Balance: <$offlineamount$>"};
		static final String[] TRANSACTION_TERMINATED = {"", "Transaction", "Terminated"};
		static final String[] PARTIAL_APPROVAL_AMOUNT = {"", "Partial Approval", "<$amount$>"};
		static final String[] PARTIAL_APPROVAL_AMOUNT_CARD = {"Partial Approval", "<$amount$>", "", "Please Remove Card"};
		static final String[] PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT = {"Partial Approval", "<$amount$>", "Balance: <$offlineamount$>"};
		static final String[] PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT = {"Partial Approval", "<$amount$>", "Balance: <$offlineamount$>", "Please Remove Card"};
		static final String[] TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD = {"Transaction", "Approved", "", "Please Remove Card"};
		static final String[] TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_OFFLINE_AMOUNT = {"Transaction", "Approved", "Balance: <$offlineamount$>", "Please Remove Card"};
		static final String[] CNTL_TRY_AGAIN_EMVSWIPE = {"Insert or Swipe Card", "or Press OK", "to Try Again", "Press C to cancel"};
		static final String[] CNTL_TRY_AGAIN_SWIPE = {"Please Swipe Card", "or Press OK ","to Try Again", "Press C to cancel"};
		static final String[] CNTL_TRY_AGAIN_EMV = {"Please Insert Card", "or Press OK", "to Try Again", "Press C to cancel"};
		static final String[] CNTL_TRY_AGAIN  = {"Press OK", "to Try Again", "", "Press C to cancel"};
		static final String[] CHECKING_CONFIGURATION = {"", "Checking", "Configuration"};
		static final String[] PLEASE_CONFIRM_AMOUNT = {"Please confirm amount","<$amount$>", "", "Press C to cancel"};
		static final String[] PRESS_C_TO_CANCEL = {"Press C to cancel"};
		static final String[] CODE_TABLE = { "00" };
	}


	/**
	 * Prompt keys: the string values, not the constant names, are what a loaded prompt file must
	 * use, so for example CNTL_TRY_AGAIN is looked up as "CTL_TRY_AGAIN" and PLEASE_CONFIRM_AMOUNT
	 * as "PLEASE_CONFIRM_AMOUNT2".
	 */
	static class Key{

		final static String PLEASE_INSERT_OR_SWIPE_CARD = "PLEASE_INSERT_OR_SWIPE_CARD";
		final static String PLEASE_INSERT_OR_SWIPE_CARD_CNTL = "PLEASE_INSERT_OR_SWIPE_CARD_CNTL";
		final static String PLEASE_INSERT_CARD = "PLEASE_INSERT_CARD";
		final static String PLEASE_INSERT_CARD_CNTL = "PLEASE_INSERT_CARD_CNTL";
		final static String PLEASE_SWIPE_CARD = "PLEASE_SWIPE_CARD";
		final static String PLEASE_SWIPE_CARD_CNTL = "PLEASE_SWIPE_CARD_CNTL";

		final static String CONTACTLESS_START = "CONTACTLESS_START";
		final static String ENTER_GRATUITY = "ENTER_GRATUITY";
		final static String PROCESSING_TRANSACTION = "PROCESSING_TRANSACTION";
		final static String PLEASE_REMOVE_CARD = "PLEASE_REMOVE_CARD";
        final static String PLEASE_REMOVE_CARD_ONE_LINE = "PLEASE_REMOVE_CARD_ONE_LINE";
		final static String PLEASE_REMOVE_AND_SWIPE_CARD = "PLEASE_REMOVE_AND_SWIPE_CARD";
		final static String CHECKING_SECURITY_CONFIGURATION = "CHECKING_SECURITY_CONFIGURATION";
		final static String UPDATING_SECURITY_CONFIGURATION = "UPDATING_SECURITY_CONFIGURATION";
		final static String UPDATING = "UPDATING";
		final static String UPDATE_COMPLETE = "UPDATE_COMPLETE";
		final static String TRANSACTION_APPROVED = "TRANSACTION_APPROVED";
		/**
		 * This key and the declined and approved-remove-card offline-amount keys carry
		 * SPENDING_AMOUNT in their value, while the partial approval keys keep OFFLINE_AMOUNT, so
		 * files must spell each one as its value shows.
		 */
		final static String TRANSACTION_APPROVED_OFFLINE_AMOUNT = "TRANSACTION_APPROVED_SPENDING_AMOUNT";
		final static String TRANSACTION_DECLINED = "TRANSACTION_DECLINED";
		final static String TRANSACTION_DECLINED_OFFLINE_AMOUNT = "TRANSACTION_DECLINED_SPENDING_AMOUNT";
		final static String TRANSACTION_TERMINATED = "TRANSACTION_TERMINATED";
		final static String PARTIAL_APPROVAL_AMOUNT = "PARTIAL_APPROVAL_AMOUNT";
		final static String PARTIAL_APPROVAL_AMOUNT_CARD = "PARTIAL_APPROVAL_AMOUNT_CARD";
		final static String PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT = "PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT";
		final static String PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT = "PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT";
		final static String TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD";
		final static String TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_OFFLINE_AMOUNT = "TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_SPENDING_AMOUNT";
		final static String CNTL_TRY_AGAIN_EMVSWIPE = "CNTL_TRY_AGAIN_EMVSWIPE";
		final static String CNTL_TRY_AGAIN_SWIPE = "CNTL_TRY_AGAIN_SWIPE";
		final static String CNTL_TRY_AGAIN_EMV = "CNTL_TRY_AGAIN_EMV";
		final static String CNTL_TRY_AGAIN = "CTL_TRY_AGAIN";
		final static String CHECKING_CONFIGURATION = "CHECKING_CONFIGURATION";
		final static String PLEASE_CONFIRM_AMOUNT = "PLEASE_CONFIRM_AMOUNT2";
		final static String PRESS_C_TO_CANCEL = "PRESS_C_TO_CANCEL";

	}

	/**
	 * languages must not be null, because setLanguage reads from it straight away at the end of
	 * construction.
	 */
	PinPadPrompts(Hashtable<String, Hashtable<String, String[]>> languages, String currentPromptLanguage){

		languageTable = languages;

		// Every Key constant plus CODE_TABLE is registered here; a key added to Key without a Text
		// array and a put here makes get return null for it whenever no loaded language defines it
		// and no extensions are passed.
		hardCodedPrompts = new Hashtable<>();
		hardCodedPrompts.put(PinPadPrompts.Key.CONTACTLESS_START, Text.CONTACTLESS_START);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_INSERT_OR_SWIPE_CARD, Text.PLEASE_INSERT_OR_SWIPE_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_INSERT_OR_SWIPE_CARD_CNTL, Text.PLEASE_INSERT_OR_SWIPE_CARD_CNTL);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_INSERT_CARD, Text.PLEASE_INSERT_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_INSERT_CARD_CNTL, Text.PLEASE_INSERT_CARD_CNTL);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_SWIPE_CARD, Text.PLEASE_SWIPE_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_SWIPE_CARD_CNTL, Text.PLEASE_SWIPE_CARD_CNTL);
		hardCodedPrompts.put(PinPadPrompts.Key.ENTER_GRATUITY, Text.ENTER_GRATUITY);
		hardCodedPrompts.put(PinPadPrompts.Key.PROCESSING_TRANSACTION, Text.PROCESSING_TRANSACTION);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_REMOVE_CARD, Text.PLEASE_REMOVE_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_REMOVE_CARD_ONE_LINE, Text.PLEASE_REMOVE_CARD_ONE_LINE);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_REMOVE_AND_SWIPE_CARD, Text.PLEASE_REMOVE_AND_SWIPE_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.CHECKING_SECURITY_CONFIGURATION, Text.CHECKING_SECURITY_CONFIGURATION);
		hardCodedPrompts.put(PinPadPrompts.Key.UPDATING_SECURITY_CONFIGURATION, Text.UPDATING_SECURITY_CONFIGURATION);
		hardCodedPrompts.put(PinPadPrompts.Key.UPDATING, Text.UPDATING);
		hardCodedPrompts.put(PinPadPrompts.Key.UPDATE_COMPLETE, Text.UPDATE_COMPLETE);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_APPROVED, Text.TRANSACTION_APPROVED);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_APPROVED_OFFLINE_AMOUNT, Text.TRANSACTION_APPROVED_OFFLINE_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_DECLINED, Text.TRANSACTION_DECLINED);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_DECLINED_OFFLINE_AMOUNT, Text.TRANSACTION_DECLINED_OFFLINE_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_TERMINATED, Text.TRANSACTION_TERMINATED);
		hardCodedPrompts.put(PinPadPrompts.Key.PARTIAL_APPROVAL_AMOUNT, Text.PARTIAL_APPROVAL_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.PARTIAL_APPROVAL_AMOUNT_CARD, Text.PARTIAL_APPROVAL_AMOUNT_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT, Text.PARTIAL_APPROVAL_AMOUNT_OFFLINE_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT, Text.PARTIAL_APPROVAL_AMOUNT_CARD_OFFLINE_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD, Text.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD);
		hardCodedPrompts.put(PinPadPrompts.Key.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_OFFLINE_AMOUNT, Text.TRANSACTION_APPROVED_PLEASE_REMOVE_YOUR_CARD_OFFLINE_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.CNTL_TRY_AGAIN_EMVSWIPE, Text.CNTL_TRY_AGAIN_EMVSWIPE);
		hardCodedPrompts.put(PinPadPrompts.Key.CNTL_TRY_AGAIN_EMV, Text.CNTL_TRY_AGAIN_EMV);
		hardCodedPrompts.put(PinPadPrompts.Key.CNTL_TRY_AGAIN_SWIPE, Text.CNTL_TRY_AGAIN_SWIPE);
		hardCodedPrompts.put(PinPadPrompts.Key.CNTL_TRY_AGAIN, Text.CNTL_TRY_AGAIN);
		hardCodedPrompts.put(PinPadPrompts.Key.CHECKING_CONFIGURATION, Text.CHECKING_CONFIGURATION);
		hardCodedPrompts.put(PinPadPrompts.Key.PLEASE_CONFIRM_AMOUNT, Text.PLEASE_CONFIRM_AMOUNT);
		hardCodedPrompts.put(PinPadPrompts.Key.PRESS_C_TO_CANCEL, Text.PRESS_C_TO_CANCEL);
		hardCodedPrompts.put(PinPadPrompts.CODE_TABLE, Text.CODE_TABLE);

		// A null language means English; an unknown code is handled by the fallback inside
		// setLanguage.
		if(currentPromptLanguage != null) {
			setLanguage(currentPromptLanguage);
		} else {
			setLanguage("en");
		}
	}

	/**
	 * Passes no tag values, so the stored array itself is returned rather than a copy.
	 */
	String[] get(String key){
		return get(key,null);
	}

	/**
	 * Returns the lines for key, or null when no source defines it and no extensions are given;
	 * extensions map tag names without the <$ $> brackets to replacement text.
	 */
	String[] get(String key, HashMap<String, String> extensions){
		String[] prompt = currentPrompts.get(key);
		if(prompt == null && languageTable.get("en") != null){
			// Falls back one key at a time, so a partly translated language still shows English
			// for its missing prompts; this step is skipped when the language table has no "en" entry.
			prompt = languageTable.get("en").get(key);
		}
		if(prompt == null){
			prompt = hardCodedPrompts.get(key);
		}

		String[] promptCopy = null;
		// Each tag is applied across all lines in turn. For example, {"amount" -> "5.00"} on
		// PARTIAL_APPROVAL_AMOUNT gives {"", "Partial Approval", "5.00"}.
		if(extensions != null && !extensions.isEmpty()){

			// Work on a copy so that replacements of earlier tags are kept
			promptCopy = prompt.clone();
			for(String hashKey :  extensions.keySet()){
				String tag = "<$"+hashKey+"$>";

				for(int i = 0; i < prompt.length; i++){

					String line = promptCopy[i];

					if(line.toUpperCase().contains(tag.toUpperCase())){
						promptCopy[i]  = line.replace(tag,extensions.get(hashKey));
					}else{
						promptCopy[i]  = line;
					}
				}
			}

		}else{
			// With no tags to fill, the array held by the table is returned without copying, so
			// callers must not change its elements.
			promptCopy = prompt;
		}
		return promptCopy;
	}

	/**
	 * Picks the Code_table of the same source get would take this key from: a key missing from the
	 * current language but present in the "en" table yields the English code table, and otherwise
	 * the built-in "00" is used; only the first element counts.
	 */
	String getCodeTable(String key){
		if(currentPrompts.containsKey(key)){
			return currentPrompts.get(CODE_TABLE)[0];
		}else if(languageTable.get("en") != null && languageTable.get("en").containsKey(key)){
			return languageTable.get("en").get(CODE_TABLE)[0];
		}else{
			return hardCodedPrompts.get(CODE_TABLE)[0];
		}
	}

	/**
	 * An unknown code falls back to "en" and then to the built-in table, so currentPrompts is
	 * never left null.
	 */
	void setLanguage(String language){
		currentPrompts = languageTable.get(language);
		if(currentPrompts == null){
			currentPrompts = languageTable.get("en");
		}
		if(currentPrompts == null){
			currentPrompts = hardCodedPrompts;
		}
	}

}
