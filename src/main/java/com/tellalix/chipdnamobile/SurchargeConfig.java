/*
 * A merchant's surcharge settings, read by PinPad.resolveSurcharge before going online: the
 * merchant's address and the largest surcharge allowed (an amount in minor units and a
 * percentage) in a currency. Nothing in this SDK sets PinPad.surchargeConfig (the surcharge
 * feature of the other controller version is not ported), so no surcharge is offered.
 */
package com.tellalix.chipdnamobile;

class SurchargeConfig {

    /** Where a transaction takes place, which decides whether a surcharge may be added. */
    static class SurchargeEligibility {
        final String address;
        final String city;
        final String state;
        final String zip;
        final String country;

        SurchargeEligibility(String address, String city, String state, String zip, String country) {
            this.address = address;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.country = country;
        }
    }

    /** The surcharge that may be offered for one card and amount. */
    static class SurchargeEvaluation {
        final int maximumAmount;
        final String maximumPercentage;
        final String currency;
        final boolean serverError;

        SurchargeEvaluation(int maximumAmount, String maximumPercentage, String currency, boolean serverError) {
            this.maximumAmount = maximumAmount;
            this.maximumPercentage = maximumPercentage;
            this.currency = currency;
            this.serverError = serverError;
        }
    }

    private final SurchargeEligibility merchantAddress;
    private final int maximumAmount;
    private final String maximumPercentage;
    private final String currency;

    SurchargeConfig(SurchargeEligibility merchantAddress, int maximumAmount, String maximumPercentage, String currency) {
        this.merchantAddress = merchantAddress;
        this.maximumAmount = maximumAmount;
        this.maximumPercentage = maximumPercentage;
        this.currency = currency;
    }

    SurchargeEligibility getMerchantAddress() {
        return merchantAddress;
    }

    /** "line1 line2", or line1 alone when line2 is empty. */
    static String joinAddressLines(String line1, String line2) {
        return line2 == null || line2.isEmpty() ? line1 : line1 + " " + line2;
    }

    /** The first six digits of a masked PAN, or null when it does not start with six digits. */
    static String extractBin(String maskedPan) {
        if (maskedPan == null || maskedPan.length() < 6 || !maskedPan.substring(0, 6).matches("[0-9]{6}")) {
            return null;
        }
        return maskedPan.substring(0, 6);
    }

    /**
     * The configured maximums for a card with a known BIN at an address with a country; none
     * (zeros) otherwise.
     */
    SurchargeEvaluation evaluate(String bin, SurchargeEligibility eligibility, int baseAmount, String readMode) {
        if (bin == null || eligibility == null || eligibility.country == null || eligibility.country.isEmpty()) {
            return new SurchargeEvaluation(0, "0", currency, false);
        }
        return new SurchargeEvaluation(maximumAmount, maximumPercentage, currency, false);
    }
}
