/*
 * The DefaultAmounts TMS setting: a JSON object whose optional "cardDetailsAmount" is the amount,
 * in major units such as "1.00", that a PIN pad uses when it reads a card only for its details.
 * Text that is not such JSON gives DefaultAmountsFormatError.
 */
package com.tellalix.chipdnamobile;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

class DefaultAmountsConfiguration {
    private static final String CARD_DETAILS_AMOUNT = "cardDetailsAmount";

    private final BigDecimal cardDetailsAmount;

    DefaultAmountsConfiguration(String jsonString) throws ConfigurationException {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            cardDetailsAmount = jsonObject.has(CARD_DETAILS_AMOUNT) ? new BigDecimal(jsonObject.getString(CARD_DETAILS_AMOUNT)) : null;
        } catch (JSONException | NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.DefaultAmountsFormatError);
        }
    }

    /**
     * The card details amount in minor units for a currency with the given exponent, e.g. "100"
     * for "1.00" and exponent 2, or "" when none is configured.
     */
    String getCardDetailsAmount(int exponent) {
        if (cardDetailsAmount == null) {
            return "";
        }
        return cardDetailsAmount.movePointRight(exponent).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }
}
