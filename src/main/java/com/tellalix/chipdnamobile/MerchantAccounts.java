/*
 * Holds merchant accounts parsed from XML and picks one for a transaction by payment method, card
 * AID or IIN, card scheme and currency. parse or parseXml must fill the list first. Every
 * finder walks the list in document order and returns the first match or null, except
 * findMerchantAccount, which falls back to the first account. getAcceptedCurrencies merges each
 * account's currencies under Card, Cash or Cheque depending on which kinds of scheme the account
 * carries.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MerchantAccounts {
    /**
     * Order follows the XML, and the finders rely on it to prefer earlier accounts.
     */
    ArrayList<MerchantAccount> merchantAccounts = new ArrayList<>();

    /**
     * Parse xml that contains one or more MerchantAccount tags.
     * The xml can be:
     * <MerchantAccount></MerchantAccount>
     * or
     * <MerchantAccounts>
     * <MerchantAccount></MerchantAccount>
     * <MerchantAccount></MerchantAccount>
     * ...
     * <MerchantAccount></MerchantAccount>
     * </MerchantAccounts>
     *
     * @param xmlStr xml string that represents one or more Merchant accounts.
     * @return <code>Boolean = true</code> if the application could build from xmlStr, <code>Boolean = false</code>
     * otherwise.
     */
    boolean parseXml(String xmlStr) {
        try {
            // Each call starts a new list, so a failed parse can leave accounts built before the
            // failing tag.
            merchantAccounts = new ArrayList<>();
            int eventType;
            XmlPullParserFactory ppFactory = XmlPullParserFactory.newInstance();
            ppFactory.setNamespaceAware(true);
            XmlPullParser pullParser = ppFactory.newPullParser();
            pullParser.setInput(new StringReader(xmlStr));
            eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only MerchantAccount tags start an account, matched ignoring case, so a
                    // MerchantAccounts wrapper is passed over. build reads from the same parser,
                    // and next continues from wherever build left it.
                    if (pullParser.getName().equalsIgnoreCase("MerchantAccount")) {
                        MerchantAccount merchantAccount = new MerchantAccount();
                        // One account that fails to build fails the whole parse.
                        if (!merchantAccount.build(pullParser)) {
                            return false;
                        }
                        merchantAccounts.add(merchantAccount);
                    }
                }
                eventType = pullParser.next();
            }
            return true;
        } catch (XmlPullParserException | IOException e) {
            return false;
        }
    }

    /**
     * Returns null instead of a partly filled instance when parsing fails, so callers must check
     * for null.
     */
    static MerchantAccounts parse(String xmlStr) {
        MerchantAccounts merchantAccounts = new MerchantAccounts();
        if (merchantAccounts.parseXml(xmlStr)) {
            return merchantAccounts;
        }
        return null;
    }

    /**
     * With a null currency the first account valid for the method wins; otherwise it must also
     * hold that currency.
     */
    MerchantAccount findMerchantAccountByPaymentMethod(PaymentMethod paymentMethod, Currency currency) {
        for (MerchantAccount merchantAccount : merchantAccounts) {
            if (merchantAccount.isValidForPaymentMethod(paymentMethod)) {
                if (currency == null) {
                    return merchantAccount;
                }
                if (merchantAccount.hasCurrency(currency)) {
                    return merchantAccount;
                }
            }
        }

        return null;
    }

    MerchantAccount findMerchantAccountByAID(String aid) {
        for (MerchantAccount account : merchantAccounts) {
            if (account.hasCardSchemeForAID(aid)) {
                return account;
            }
        }
        return null;
    }

    MerchantAccount findMerchantAccountByIIN(String pan) {
        for (MerchantAccount account : merchantAccounts) {
            // The first six characters of pan are taken as the IIN, so pan must have at least six
            // or substring throws.
            if (account.hasCardSchemeForIIN(pan.substring(0, 6))) {
                return account;
            }
        }
        return null;
    }

    MerchantAccount findMerchantAccountByCardSchemeId(CardSchemeID schemeId) {
        for (MerchantAccount account : merchantAccounts) {
            if (account.hasCardScheme(schemeId)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Attempts to find the default payment method for a card payment based on the card details
     *
     * @param aid      The AID from the card
     * @param pan      The PAN from the card
     * @param currency The required currency for the transaction
     * @return The merchant account for the payment method
     */
    MerchantAccount findMerchantAccountForCardDetails(String aid, String pan, Currency currency) {
        MerchantAccount selectedMerchantAccount = null;

        // Because a match is kept across iterations, the result is the first account matching by
        // AID or IIN that holds the currency, or else the last matching account. Example: A
        // matches with GBP, B does not match, C matches with EUR; asking for EUR keeps A through B
        // and breaks at C, asking for GBP breaks at A, and asking for USD ends with C. A null
        // currency returns the first match.
        for (MerchantAccount account : merchantAccounts) {
            if (account.hasCardSchemeForAID(aid) || account.hasCardSchemeForIIN(pan)) {
                selectedMerchantAccount = account;
            }

            // If we have an exact match for currency then break now and dont look any further
            if (selectedMerchantAccount != null && (currency == null || selectedMerchantAccount.hasCurrency(currency))) {
                break;
            }
        }

        return selectedMerchantAccount;
    }

    /**
     * If there are multiple merchant accounts, the SDK will try to find the correct merchant account based on the
     * given parameters or select the first account in the merchant accounts list.
     */
    MerchantAccount findMerchantAccount(String aid, String pan, PaymentMethod paymentMethod, Currency currency) {
        // A single account is returned without checking method, card or currency.
        if (merchantAccounts.size() == 1) {
            return merchantAccounts.get(0);
        } else {
            MerchantAccount selectedMerchantAccount = null;

            for (int i = 0; i < merchantAccounts.size(); i++) {
                if (paymentMethod == PaymentMethod.Card) {
                    selectedMerchantAccount = findMerchantAccountForCardDetails(aid, pan, currency);
                } else {
                    selectedMerchantAccount = findMerchantAccountByPaymentMethod(paymentMethod, currency);
                }

                if (selectedMerchantAccount != null && (currency == null || selectedMerchantAccount.hasCurrency(currency))) {
                    break;
                }
            }

            // Only reached when no account matched at all, since the card finder returns a match
            // even without the currency. With an empty list the size is not one, so get(0) throws
            // IndexOutOfBoundsException.
            if (selectedMerchantAccount == null) {
                // just return the first merchant account we have
                selectedMerchantAccount = merchantAccounts.get(0);
            }

            return selectedMerchantAccount;
        }
    }

    /**
     * Returns the scheme from the first account carrying that ID; the same ID on later accounts is
     * never reached.
     */
    MerchantCardScheme cardSchemeForId(CardSchemeID id) {
        for (MerchantAccount account : merchantAccounts) {
            if (account.hasCardScheme(id)) {
                return account.getCardSchemeWithId(id);
            }
        }
        return null;
    }

    /// <summary>
    /// Gets the available currencies for each supported payment method
    /// </summary>
    /// <returns>The available currencies for all payment methods</returns>
    public Map<PaymentMethod, ArrayList<Currency>> getAcceptedCurrencies() {
        // All three methods are always present in the result, with an empty list where no account
        // contributes.
        final EnumMap<PaymentMethod, ArrayList<Currency>> currencies = new EnumMap<>(PaymentMethod.class);
        currencies.put(PaymentMethod.Card, new ArrayList<>());
        currencies.put(PaymentMethod.Cash, new ArrayList<>());
        currencies.put(PaymentMethod.Cheque, new ArrayList<>());

        if (merchantAccounts != null && !merchantAccounts.isEmpty()) {

            for (MerchantAccount merchantAccount : merchantAccounts) {
                // These flags let each account add its currencies to a method at most once,
                // however many of its schemes map to that method.
                boolean cashPaymentSchemeProcessed = false;
                boolean chequePaymentSchemeProcessed = false;
                boolean cardPaymentSchemeProcessed = false;

                // An account lacking either currencies or schemes contributes nothing.
                if (merchantAccount.merchantCurrencies != null && !merchantAccount.merchantCurrencies.isEmpty() &&
                    merchantAccount.merchantCardSchemes != null && !merchantAccount.merchantCardSchemes.isEmpty()) {
                    for (int i = 0; i < merchantAccount.merchantCardSchemes.size(); i++) {
                        MerchantCardScheme cardScheme = merchantAccount.merchantCardSchemes.get(i);

                        // Cash and Cheque schemes map to their own methods and every other scheme
                        // ID counts as Card; currencies belong to the account, not the scheme.
                        // Example: account A with GBP and two card schemes, and account B with EUR
                        // and GBP and a Cash scheme, give Card [GBP], Cash [EUR, GBP] and Cheque
                        // [].
                        if (cardScheme.getCardSchemeId() == CardSchemeID.Cash) {
                            if (!cashPaymentSchemeProcessed) {
                                cashPaymentSchemeProcessed = true;
                                HashSet<Currency> cashCurrencies = getCurrenciesForPaymentMethod(PaymentMethod.Cash, merchantAccount, currencies);
                                currencies.put(PaymentMethod.Cash, new ArrayList<>(cashCurrencies));
                            }
                        } else if (cardScheme.getCardSchemeId() == CardSchemeID.Cheque) {
                            if (!chequePaymentSchemeProcessed) {
                                chequePaymentSchemeProcessed = true;
                                HashSet<Currency> chequeCurrencies = getCurrenciesForPaymentMethod(PaymentMethod.Cheque, merchantAccount, currencies);
                                currencies.put(PaymentMethod.Cheque, new ArrayList<>(chequeCurrencies));
                            }
                        } else {
                            if (!cardPaymentSchemeProcessed) {
                                cardPaymentSchemeProcessed = true;
                                HashSet<Currency> cardCurrencies = getCurrenciesForPaymentMethod(PaymentMethod.Card, merchantAccount, currencies);
                                currencies.put(PaymentMethod.Card, new ArrayList<>(cardCurrencies));
                            }
                        }
                    }
                }
            }
        }

        return currencies;
    }

    /// <summary>
    /// Merges the currencies already collected for the given <see cref="PaymentMethod"/> with the merchant account's currencies
    /// </summary>
    /// <param name="paymentMethod">The payment method to get currencies for</param>
    /// <param name="merchantAccount">The Merchant Account whose currencies are added</param>
    /// <param name="currentCurrencies">All current currencies to use as a base</param>
    /// <returns>The currencies for a payment method</returns>
    private HashSet<Currency> getCurrenciesForPaymentMethod(PaymentMethod paymentMethod, MerchantAccount merchantAccount,
                                                            EnumMap<PaymentMethod, ArrayList<Currency>> currentCurrencies) {
        // Starting from what is already collected makes currencies accumulate across accounts; the
        // set drops repeats, so list order after copying back follows hashing, not input order.
        HashSet<Currency> currencies = new HashSet<>(currentCurrencies.get(paymentMethod));
        currencies.addAll(merchantAccount.merchantCurrencies);

        return currencies;
    }
}
