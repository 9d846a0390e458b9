/*
 * The card scheme of a result as reported to the app, made from a CardSchemeID number; numbers of
 * no known scheme give OTHER.
 */
package com.tellalix.chipdnamobile;

enum CardSchemeIdEnum {
    VISA(CardSchemeID.Visa),
    MASTERCARD(CardSchemeID.MasterCard),
    MAESTRO(CardSchemeID.Maestro),
    AMEX(CardSchemeID.Amex),
    CASH(CardSchemeID.Cash),
    CHEQUE(CardSchemeID.Cheque),
    OTHER(null);

    private final CardSchemeID scheme;

    CardSchemeIdEnum(CardSchemeID scheme) {
        this.scheme = scheme;
    }

    static CardSchemeIdEnum fromInt(int cardSchemeId) {
        for (CardSchemeIdEnum value : values()) {
            if (value.scheme != null && value.scheme.getCardSchemeID() == cardSchemeId) return value;
        }
        return OTHER;
    }
}
