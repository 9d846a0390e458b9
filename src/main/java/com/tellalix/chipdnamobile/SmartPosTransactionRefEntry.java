/*
 * One row of smart_pos_transaction_refs: a smart POS transaction's GUID with the user reference,
 * CardEase reference and serial number of the device that took it.
 */
package com.tellalix.chipdnamobile;

class SmartPosTransactionRefEntry {
    private final String transactionGuid;
    private final String userReference;
    private final String cardeaseReference;
    private final String deviceSerialNumber;

    SmartPosTransactionRefEntry(String transactionGuid, String userReference, String cardeaseReference, String deviceSerialNumber) {
        this.transactionGuid = transactionGuid;
        this.userReference = userReference;
        this.cardeaseReference = cardeaseReference;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    String getTransactionGuid() { return transactionGuid; }

    String getUserReference() { return userReference; }

    String getCardeaseReference() { return cardeaseReference; }

    String getDeviceSerialNumber() { return deviceSerialNumber; }
}
