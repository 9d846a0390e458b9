/*
 * A card scheme a merchant account accepts.
 */
package com.tellalix.chipdnamobile;

class MerchantCardScheme {
    private final CardSchemeID cardSchemeId;

    MerchantCardScheme(CardSchemeID cardSchemeId) {
        this.cardSchemeId = cardSchemeId;
    }

    CardSchemeID getCardSchemeId() {
        return cardSchemeId;
    }
}
