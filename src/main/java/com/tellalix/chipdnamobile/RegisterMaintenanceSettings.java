/*
 * Parses a comma-separated name=value setting into an enabled flag and two interval lengths in
 * seconds. The constructor keeps the raw text and parses it with tryParseToNameValueCollection. EN
 * must be Y or N, and CE and OE are converted with ChipDnaMobileUtils.timeSpanToSeconds only when
 * enabled.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;

class RegisterMaintenanceSettings {

	private boolean enabled;
	private int completedRegisterIntervalInSeconds;
	private int expiredRegisterIntervalInSeconds;
	
	private final String ENABLED_KEY = "EN";
	private final String COMPLETED_REGISTER_ENTRY_EXPIRY_KEY = "CE";
	private final String OPEN_REGISTER_ENTRY_EXPIRY_KEY = "OE";
	
	private String rawTmsValue;
	
	public RegisterMaintenanceSettings(String rawTmsValue) throws ConfigurationException{
		this.rawTmsValue = rawTmsValue;
		// A null or empty value means disabled, with both intervals 0, and raises no error.
		if(rawTmsValue != null && rawTmsValue.length() > 0)
		{
			HashMap<String,String> parsedValuePairs = tryParseToNameValueCollection(rawTmsValue);
			if(parsedValuePairs == null)
				throw new ConfigurationException(ConfigurationErrorCode.RegisterMaintenanceSettingsFormatError);
			
			String enabledValue = parsedValuePairs.get(ENABLED_KEY);
			// Only an exact "Y" or "N" is accepted; a missing EN, or a value such as "y", throws a
			// format ConfigurationException.
			if(enabledValue != null && enabledValue.equals("Y"))
				enabled = true;
			else if(enabledValue != null && enabledValue.equals("N"))
				enabled = false;
			else
				throw new ConfigurationException(ConfigurationErrorCode.RegisterMaintenanceSettingsFormatError);
			
			if(enabled){
				
				try {
					// A conversion failure is rethrown as a format ConfigurationException; when
					// disabled, both intervals stay 0.
					completedRegisterIntervalInSeconds = ChipDnaMobileUtils.timeSpanToSeconds(parsedValuePairs.get(COMPLETED_REGISTER_ENTRY_EXPIRY_KEY));
					expiredRegisterIntervalInSeconds = ChipDnaMobileUtils.timeSpanToSeconds(parsedValuePairs.get(OPEN_REGISTER_ENTRY_EXPIRY_KEY));
				} catch (ChipDnaMobileFormatException e) {

					e.printStackTrace();
					throw new ConfigurationException(ConfigurationErrorCode.RegisterMaintenanceSettingsFormatError);
				}
			}		
		}
		else
		{
			enabled = false;
		}
	}
	
	/**
	 * Returns null for any component without exactly one "=" or with a repeated name, and trims
	 * names and values. For example, "EN=Y, CE=x" gives {EN=Y, CE=x}. "EN=" splits into one part
	 * because split drops trailing empties, and "EN=Y,EN=N" repeats EN, so both give null.
	 */
	HashMap<String,String> tryParseToNameValueCollection(String rawTmsValue){
		HashMap<String,String> parsedValuePairs = new HashMap<String,String>();
		String[] components = rawTmsValue.split(",");
		String[] splitNameValue;
		for(int i=0;i<components.length;i++)
		{
			splitNameValue = components[i].trim().split("=");
			if(splitNameValue.length != 2 || parsedValuePairs.containsKey(splitNameValue[0].trim()))
				return null;
			
			parsedValuePairs.put(splitNameValue[0].trim(), splitNameValue[1].trim());
		}
		
		return parsedValuePairs;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public int getCompletedRegisterIntervalInSeconds() {
		return completedRegisterIntervalInSeconds;
	}
	public int getExpiredRegisterIntervalInSeconds() {
		return expiredRegisterIntervalInSeconds;
	}

	String toSettingsString() {
		return rawTmsValue;
	}

}
