/*
 * The merchants that getMerchantData reports, one per configured merchant account.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class MerchantData {
    private final ArrayList<Merchant> merchants;

    MerchantData(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }

    ArrayList<Merchant> getMerchants() {
        return merchants;
    }
}
