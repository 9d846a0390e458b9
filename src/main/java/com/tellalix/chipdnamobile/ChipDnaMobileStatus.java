/*
 * Keeps one status value for the whole process in a static field, starting at Idle. setState
 * replaces and logs it, and getState returns it. getStateAsString maps each listed enum value to
 * an upper-case label for logging, and anything unlisted to UNINITIALIZED.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

class ChipDnaMobileStatus
{
    static Object chipDnaMobileStatusAccessLock = new Object();

    static volatile ChipDnaMobileStatusEnum staticState = ChipDnaMobileStatusEnum.Idle;

    static ChipDnaMobileStatusEnum getState()
    {
        return staticState;
    }

    /**
     * Synchronized on the class, so the log line always shows the state set by this same call;
     * getState reads the field without taking the lock.
     */
    synchronized static void setState(ChipDnaMobileStatusEnum state)
    {
        staticState = state;
        Timber.i("Set: %s", getStateAsString());
    }

    static String getStateAsString()
    {
        switch(staticState)
        {
            case Idle:
                return "IDLE";
            case UpdatingFromTMS:
                return "UPDATING_FROM_TMS";
            case ConnectingToPinPad:
                return "CONNECTING_TO_PIN_PAD";
            case UpdatingPinPadConfiguration:
                return "UPDATING_PIN_PAD_CONFIGURATION";
            case UpdatingPinPadFirmware:
                return "UPDATING_PIN_PAD_FIRMWARE";
            case ProcessingTransaction:
                return "PROCESSING_TRANSACTION";
            case CheckingPinPadConfiguration:
                return "CHECKING_PIN_PAD_CONFIGURATION";
            case GettingCardDetails:
                return "GETTING_CARD_DETAILS";
            case SettingProperties:
                return "SETTING_PROPERTIES";
            default:
                return "UNINITIALIZED";
        }
    }
}
