/*
 * Turns a prompt file into the language table PinPadPrompts takes. The text is split at every "-"
 * into sections and then into lines. Lines starting with "#", shorter than three characters or
 * without a space are skipped. Every other line gives a key before its first space and display
 * lines split on "|".
 */
package com.tellalix.chipdnamobile;

import java.util.Hashtable;

class PinPadPromptsParser {



	static Hashtable<String, Hashtable<String, String[]>> parsePinPadPromptsFile(byte[] fileData){

		String fileString = new String(fileData);

		Hashtable<String, Hashtable<String,String[]>> languageTable = new Hashtable<>();
		String[] languages = fileString.split("-");

		for(String languageString : languages){

			Hashtable<String, String[]> currentLanguage = new Hashtable<>();

			String[] lines = languageString.split("[\\r\\n]+");
			for(String line : lines ){
				if(!line.startsWith("#") && line.length() >= 3 && line.contains(" ")){
					String key = line.substring(0, line.indexOf(" "));
					String value = line.substring(line.indexOf(" ")+1,line.length());
					String[] prompt = value.split("\\|");
					currentLanguage.put(key, prompt);
				}
			}

			// Each section is filed under its first Language_code value, so "Language_code en"
			// files it as "en".
			String[] languageCode = currentLanguage.get(PinPadPrompts.LANGUAGE_CODE);
			if(languageCode != null){
				languageTable.put(languageCode[0], currentLanguage);
			}
		}
		return languageTable;
	}

}
