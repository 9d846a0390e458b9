/*
 * The states of the SDK as a whole; ChipDnaMobileStatus holds the current one.
 */
package com.tellalix.chipdnamobile;

enum ChipDnaMobileStatusEnum {
    Idle,
    UpdatingFromTMS,
    ConnectingToPinPad,
    UpdatingPinPadConfiguration,
    UpdatingPinPadFirmware,
    ProcessingTransaction,
    CheckingPinPadConfiguration,
    GettingCardDetails,
    SettingProperties,
    PrintingReceipt
}
