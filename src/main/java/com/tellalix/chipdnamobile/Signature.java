/*
 * A cardholder signature captured by the app: the SIGNATURE_DATA of continueSignatureCapture, a
 * Base64-encoded image, which the PIN pad sends on with the transaction.
 */
package com.tellalix.chipdnamobile;

import java.util.Base64;

class Signature {

    private final String imageData;

    /**
     * Refuses data that is empty or not Base64 with InvalidField.
     */
    Signature(String imageData) throws ChipDnaMobileException {
        if (imageData == null || imageData.trim().isEmpty()) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.InvalidField);
        }
        try {
            Base64.getMimeDecoder().decode(imageData);
        } catch (IllegalArgumentException e) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.InvalidField);
        }
        this.imageData = imageData;
    }

    String getImageData() {
        return imageData;
    }
}
