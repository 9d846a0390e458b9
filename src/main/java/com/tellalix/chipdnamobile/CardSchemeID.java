/*
 * The card schemes the SDK knows, each with its own number (as used in the merchant settings) and
 * the registered application provider identifier (RID) its chip applications start with. A scheme
 * is found from a number, an application identifier (AID), a RID, or the issuer identification
 * number (IIN, the first six digits) of a card number; each lookup returns null when nothing matches.
 */
package com.tellalix.chipdnamobile;

class CardSchemeID {

    static final CardSchemeID Visa = new CardSchemeID(1, "A000000003", "A000000003");
    static final CardSchemeID MasterCard = new CardSchemeID(2, "A000000004", "A0000000041010");
    static final CardSchemeID Maestro = new CardSchemeID(3, "A000000004", "A0000000043060");
    static final CardSchemeID Amex = new CardSchemeID(4, "A000000025", "A000000025");
    static final CardSchemeID Cash = new CardSchemeID(5, null, null);
    static final CardSchemeID Cheque = new CardSchemeID(6, null, null);

    private static final CardSchemeID[] ALL = {Visa, MasterCard, Maestro, Amex, Cash, Cheque};

    private final int id;
    private final String rid;
    /** Leading digits of this scheme's AIDs: the RID, or RID and product where schemes share a RID. */
    private final String aidPrefix;

    private CardSchemeID(int id, String rid, String aidPrefix) {
        this.id = id;
        this.rid = rid;
        this.aidPrefix = aidPrefix;
    }

    int getCardSchemeID() { return id; }

    String getRid() { return rid; }

    boolean isEqualToCardScheme(CardSchemeID other) {
        return other != null && other.id == id;
    }

    static CardSchemeID cardSchemeForInt(int id) {
        for (CardSchemeID scheme : ALL) {
            if (scheme.id == id) return scheme;
        }
        return null;
    }

    /** Example: A0000000031010 is Visa, A0000000043060 is Maestro. */
    static CardSchemeID cardSchemeIdForAid(String aid) {
        if (aid == null) return null;
        for (CardSchemeID scheme : ALL) {
            if (scheme.aidPrefix != null && aid.toUpperCase().startsWith(scheme.aidPrefix)) return scheme;
        }
        return null;
    }

    /** The first scheme with this RID (MasterCard for the RID it shares with Maestro). */
    static CardSchemeID fromRid(String rid) {
        if (rid == null) return null;
        for (CardSchemeID scheme : ALL) {
            if (rid.equalsIgnoreCase(scheme.rid)) return scheme;
        }
        return null;
    }

    /**
     * By IIN range: 34 and 37 Amex, 4 Visa, 51-55 and 2221-2720 MasterCard, 50 and 56-69 Maestro.
     * Masked digits must already be replaced by digits; fewer than six digits give null.
     */
    static CardSchemeID cardSchemeIdForIin(String iin) {
        if (iin == null || iin.length() < 6 || !iin.substring(0, 6).matches("[0-9]{6}")) return null;
        int two = Integer.parseInt(iin.substring(0, 2));
        int four = Integer.parseInt(iin.substring(0, 4));
        if (two == 34 || two == 37) return Amex;
        if (iin.charAt(0) == '4') return Visa;
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return MasterCard;
        if (two == 50 || (two >= 56 && two <= 69)) return Maestro;
        return null;
    }

    static CardSchemeID fromPan(String pan) {
        return cardSchemeIdForIin(pan);
    }
}
