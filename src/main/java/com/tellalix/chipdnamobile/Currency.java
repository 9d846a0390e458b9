/*
 * A currency as the SDK uses it: ISO 4217 numeric code (for example 826), character code (GBP),
 * display symbol and exponent, the number of minor-unit digits (2 for pence). Kept in the register
 * and the settings, and passed in Parcels, through Java serialization, so the serialVersionUID stays
 * fixed.
 */
package com.tellalix.chipdnamobile;

import java.io.Serializable;
import java.util.Objects;

class Currency implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String numericCode;
    private final String symbol;
    private final String charCode;
    private final int exponent;

    Currency(String numericCode, String symbol, String charCode, int exponent) {
        this.numericCode = numericCode;
        this.symbol = symbol;
        this.charCode = charCode;
        this.exponent = exponent;
    }

    String getNumericCode() { return numericCode; }

    String getSymbol() { return symbol; }

    String getCharCode() { return charCode; }

    int getExponent() { return exponent; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Currency)) return false;
        Currency currency = (Currency) other;
        return exponent == currency.exponent && Objects.equals(numericCode, currency.numericCode)
                && Objects.equals(charCode, currency.charCode) && Objects.equals(symbol, currency.symbol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(numericCode, charCode, symbol, exponent);
    }
}
