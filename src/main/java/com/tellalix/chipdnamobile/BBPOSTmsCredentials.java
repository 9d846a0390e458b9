/*
 * Reads four required string fields from a JSON object into final fields that are set once and
 * never changed. Any absent field aborts construction with a ConfigurationException carrying the
 * same format-error code that BBPOSTmsConfiguration uses, so callers see one error for the whole
 * configuration.
 */
package com.tellalix.chipdnamobile;

import org.json.JSONException;
import org.json.JSONObject;

class BBPOSTmsCredentials {
  private static final String BBPOS_VENDOR_ID = "vendorID";
  private static final String BBPOS_TMS_VENDOR_SECRET = "vendorSecret";
  private static final String BBPOS_TMS_APP_ID = "appID";
  private static final String BBPOS_TMS_APP_SECRET = "appSecret";

  private final String vendorId;
  private final String vendorSecret;
  private final String appID;
  private final String appSecret;

  BBPOSTmsCredentials(JSONObject credentials) throws ConfigurationException {
    try {
      vendorId = credentials.getString(BBPOS_VENDOR_ID);
      vendorSecret = credentials.getString(BBPOS_TMS_VENDOR_SECRET);
      appID = credentials.getString(BBPOS_TMS_APP_ID);
      appSecret = credentials.getString(BBPOS_TMS_APP_SECRET);
    } catch (JSONException e) {
      // The JSONException is replaced rather than wrapped, so which key failed is not passed on.
      throw new ConfigurationException(ConfigurationErrorCode.BbposTmsConfigurationFormatError);
    }
  }

  public String getVendorId() {
    return vendorId;
  }

  public String getVendorSecret() {
    return vendorSecret;
  }

  public String getAppID() {
    return appID;
  }

  public String getAppSecret() {
    return appSecret;
  }
}
