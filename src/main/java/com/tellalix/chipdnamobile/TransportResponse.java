/*
 * Pairs a raw message with the error found for it, if any. getTags parses TLV objects from a copy,
 * so rawData keeps its trailing two bytes; with fewer than two bytes, subList throws
 * IndexOutOfBoundsException.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class TransportResponse {
    private ArrayList<Integer> rawData;
    private PaymentDeviceErrorCode error;

    TransportResponse(ArrayList<Integer> response, PaymentDeviceErrorCode error) {
        rawData = response;
        this.error = error;
    }

    ArrayList<Tlv.TlvDataObject> getTags() {
        ArrayList<Integer> data = new ArrayList<>(rawData);

        // Remove the trailing two bytes
        data.subList(data.size() - 2, data.size()).clear();

        return Tlv.extractTlvDataObjects(data, 0x09, data.size());
    }

    ArrayList<Integer> getRawData() {
        return rawData;
    }

    PaymentDeviceErrorCode getError() {
        return error;
    }
}
