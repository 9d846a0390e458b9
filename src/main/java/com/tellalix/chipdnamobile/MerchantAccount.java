/*
 * One merchant account of the MerchantAccounts setting. build reads the children of a
 * MerchantAccount element up to its end tag:
 *   <MerchantDetails identifier=".." name=".." categoryCode=".."/>
 *   <AcquirerDetails guid=".."/>  <ProviderDetails guid=".."/>
 *   <Currency numericCode="826" symbol="£" charCode="GBP" exponent="2"/>   (one per currency)
 *   <CardScheme id=".."/>                                                   (one per card scheme)
 *   <TransactionType id=".."/>                                              (one per type)
 * A missing required attribute, a number that does not parse or an unknown card scheme ID fails
 * the build. Cash and Cheque schemes enable those payment methods; any other scheme enables Card.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one parsed merchant account and answers whether it accepts a payment method, a currency or
 * a card scheme. build fills the three detail objects and the three lists in one pass over the
 * parser, so the query methods give meaningful answers only after a build that returned true. A
 * failed build can leave the lists partly filled. The lists start empty, so a query on an account
 * with no entries returns false or null rather than throwing. AID and IIN lookups first map the
 * value to a CardSchemeID, then scan merchantCardSchemes.
 */
class MerchantAccount {

    /**
     * Only the identifier is required by build; name and category code stay null when their
     * attributes are absent.
     */
    static class MerchantDetails {
        private final String merchantIdentifier;
        private final String merchantName;
        private final String merchantCategoryCode;

        MerchantDetails(String merchantIdentifier, String merchantName, String merchantCategoryCode) {
            this.merchantIdentifier = merchantIdentifier;
            this.merchantName = merchantName;
            this.merchantCategoryCode = merchantCategoryCode;
        }

        String getMerchantIdentifier() { return merchantIdentifier; }
        String getMerchantName() { return merchantName; }
        String getMerchantCategoryCode() { return merchantCategoryCode; }
    }

    static class AcquirerDetails {
        private final String acquirerGuid;

        AcquirerDetails(String acquirerGuid) { this.acquirerGuid = acquirerGuid; }

        String getAcquirerGuid() { return acquirerGuid; }
    }

    static class ProviderDetails {
        private final String providerGuid;

        ProviderDetails(String providerGuid) { this.providerGuid = providerGuid; }

        String getProviderGuid() { return providerGuid; }
    }

    /**
     * All three stay null until build meets the matching element, and a later element of the same
     * name replaces the earlier one.
     */
    private MerchantDetails merchantDetails;
    private AcquirerDetails acquirerDetails;
    private ProviderDetails providerDetails;
    /**
     * build appends to these in document order with no duplicate check, so a currency listed twice
     * appears twice.
     */
    ArrayList<Currency> merchantCurrencies = new ArrayList<>();
    ArrayList<MerchantCardScheme> merchantCardSchemes = new ArrayList<>();
    ArrayList<MerchantTransactionType> merchantTransactionTypes = new ArrayList<>();

    /**
     * The parser stands on the MerchantAccount start tag; it is left on the matching end tag.
     */
    boolean build(XmlPullParser parser) throws XmlPullParserException, IOException {
        // For an end tag, getDepth equals that of its start tag, so the end tags of children
        // (depth + 1) do not stop the loop; only the account's own end tag does.
        int depth = parser.getDepth();
        int eventType = parser.next();
        try {
            // END_DOCUMENT also ends the loop, so a truncated account returns without an exception
            // and succeeds only if MerchantDetails was seen.
            while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) && eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Names match ignoring case; other elements are skipped, but the loop still
                    // visits every start tag nested inside them.
                    if (name.equalsIgnoreCase("MerchantDetails")) {
                        merchantDetails = new MerchantDetails(required(parser, "identifier"), parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "categoryCode"));
                    } else if (name.equalsIgnoreCase("AcquirerDetails")) {
                        acquirerDetails = new AcquirerDetails(required(parser, "guid"));
                    } else if (name.equalsIgnoreCase("ProviderDetails")) {
                        providerDetails = new ProviderDetails(required(parser, "guid"));
                    } else if (name.equalsIgnoreCase("Currency")) {
                        // Only symbol may be missing; an exponent such as "x" throws
                        // NumberFormatException, which the catch below turns into false.
                        merchantCurrencies.add(new Currency(required(parser, "numericCode"), parser.getAttributeValue(null, "symbol"),
                                required(parser, "charCode"), Integer.parseInt(required(parser, "exponent"))));
                    } else if (name.equalsIgnoreCase("CardScheme")) {
                        CardSchemeID cardSchemeId = CardSchemeID.cardSchemeForInt(Integer.parseInt(required(parser, "id")));
                        if (cardSchemeId == null) {
                            // Returning here leaves the parser inside the account rather than on
                            // its end tag.
                            return false;
                        }
                        merchantCardSchemes.add(new MerchantCardScheme(cardSchemeId));
                    } else if (name.equalsIgnoreCase("TransactionType")) {
                        // Transaction type IDs are kept as raw ints with no range check.
                        merchantTransactionTypes.add(new MerchantTransactionType(Integer.parseInt(required(parser, "id"))));
                    }
                }
                eventType = parser.next();
            }
        } catch (IllegalArgumentException e) {
            // A missing attribute or a number that does not parse (NumberFormatException)
            return false;
        }
        // Success needs only MerchantDetails; without AcquirerDetails or ProviderDetails their
        // getters return null.
        return merchantDetails != null;
    }

    /**
     * A null or empty attribute throws IllegalArgumentException carrying the attribute name, which
     * build catches and turns into false.
     */
    private static String required(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(attribute);
        }
        return value;
    }

    MerchantDetails getMerchantDetails() { return merchantDetails; }
    AcquirerDetails getAcquirerDetails() { return acquirerDetails; }
    ProviderDetails getProviderDetails() { return providerDetails; }

    /**
     * With schemes Cash and one other scheme, Cash and Card give true and Cheque gives false; an
     * empty list gives false for every method.
     */
    boolean isValidForPaymentMethod(PaymentMethod paymentMethod) {
        for (MerchantCardScheme cardScheme : merchantCardSchemes) {
            boolean cash = CardSchemeID.Cash.equals(cardScheme.getCardSchemeId());
            boolean cheque = CardSchemeID.Cheque.equals(cardScheme.getCardSchemeId());
            if ((paymentMethod == PaymentMethod.Cash && cash) || (paymentMethod == PaymentMethod.Cheque && cheque)
                    || (paymentMethod == PaymentMethod.Card && !cash && !cheque)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Currencies match on their alphabetic code, ignoring case.
     */
    boolean hasCurrency(Currency currency) {
        // "gbp" matches "GBP"; numeric code, symbol and exponent are not compared.
        for (Currency merchantCurrency : merchantCurrencies) {
            if (merchantCurrency.getCharCode().equalsIgnoreCase(currency.getCharCode())) {
                return true;
            }
        }
        return false;
    }

    boolean hasCardSchemeForAID(String aid) {
        // A null AID gives false without looking up any scheme.
        return aid != null && hasCardScheme(CardSchemeID.cardSchemeIdForAid(aid));
    }

    boolean hasCardSchemeForIIN(String iin) {
        return iin != null && hasCardScheme(CardSchemeID.cardSchemeIdForIin(iin));
    }

    boolean hasCardScheme(CardSchemeID cardSchemeId) {
        return getCardSchemeWithId(cardSchemeId) != null;
    }

    MerchantCardScheme getCardSchemeWithId(CardSchemeID cardSchemeId) {
        // Returns the first match in list order. build never stores a null scheme, so a null
        // argument matches nothing and gives null.
        for (MerchantCardScheme cardScheme : merchantCardSchemes) {
            if (cardScheme.getCardSchemeId().equals(cardSchemeId)) {
                return cardScheme;
            }
        }
        return null;
    }
}
