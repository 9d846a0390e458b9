/*
 * Parses a JSON configuration string into a URL and a nested credentials object. A missing or
 * mistyped field in either becomes a ConfigurationException with the TMS format-error code.
 */
package com.tellalix.chipdnamobile;

import org.json.JSONException;
import org.json.JSONObject;

class BBPOSTmsConfiguration {
  private final String url;
  private final BBPOSTmsCredentials credentials;

  private static final String BBPOS_TMS_URL = "url";
  private static final String BBPOS_TMS_CREDENTIALS = "credentials";

  BBPOSTmsConfiguration(String jsonString) throws ConfigurationException {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      url = jsonObject.getString(BBPOS_TMS_URL);
      // Parses the nested credentials object. Any failure in it surfaces as a
      // ConfigurationException thrown by the BBPOSTmsCredentials constructor.
      credentials = new BBPOSTmsCredentials(jsonObject.getJSONObject(BBPOS_TMS_CREDENTIALS));
    } catch (JSONException e) {
      throw new ConfigurationException(ConfigurationErrorCode.BbposTmsConfigurationFormatError);
    }
  }

  public String getUrl() {
    return url;
  }

  public BBPOSTmsCredentials getCredentials() {
    return credentials;
  }
}
