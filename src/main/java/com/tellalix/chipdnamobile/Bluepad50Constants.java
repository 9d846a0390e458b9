/*
 * Holds fixed values for the Bluepad50 pin pad code: log tags and message prefixes, display size,
 * a file chunk limit, the tag keys of a get-information reply and numbered code tables. Nothing
 * here has behavior of its own; the values matter only where other classes read them.
 */
package com.tellalix.chipdnamobile;

class Bluepad50Constants {
    static final String LOG_TAG = "Bluepad50PinPad";
    static final String LOG_ERROR = "Error: ";
    static final String LOG_EMV_ERROR = "EMV error: ";

    /**
     * The display is described in characters per line and number of lines, so text fits in 21 by 4
     * characters.
     */
    static final int DISPLAY_LINE_LENGTH = 21;
    static final int DISPLAY_NUMBER_LINES = 4;
    static final int MAX_FILE_CHUNK_SIZE = 2000;

    /**
     * The keys are lower-case hex tag strings, the same form as the keys such as "c1" and "9a"
     * that Bluepad50Responses looks up in its parsed tag tables.
     */
    static class GetInformationTags {
        static final String FIRMWARE_VERSION = "c1";
        static final String PAYMENT_APPLICATION_VERSION = "c2";
        static final String TERMINAL_CONFIGURATION_VERSION = "c3";
        static final String APPLICATION_CONFIGURATION_VERSION = "c4";
        static final String CAPK_CONFIGURATION_VERSION = "c5";
        static final String TAG_LIST_CONFIGURATION_VERSION = "c6";
        static final String PROMPTS_CONFIGURATION_VERSION = "c7";
        static final String TERMINAL_NAME = "c8";
        static final String TERMINAL_SERIAL_NUMBER = "c9";
        static final String BATTERY_CAPACITY = "ca";
        static final String KEK_KCV = "cb";
        static final String LANGUAGE_CODE = "cc";
        static final String CPU_SERIAL_NUMBER = "cd";
        static final String DEVICE_ENVIRONMENT = "ce";
        static final String LOGO_VERSION = "cf";
        static final String CONTACTLESS_SUPPORT = "d2";
        static final String CONTACTLESS_CONFIG = "d3";
        static final String CONTACTLESS_CAPKEYS = "d4";
    }

    /**
     * The code table ids run from 0 to 9 in declaration order, and any code that stores or sends
     * one depends on these exact integer values.
     */
    static class Bluepad50CodeTable {
        static final int LATIN1 = 0;
        static final int LATIN2 = 1;
        static final int LATIN3 = 2;
        static final int LATIN4 = 3;
        static final int CYRILLIC = 4;
        static final int ARABIC = 5;
        static final int GREEK = 6;
        static final int HEBREW = 7;
        static final int LATIN5 = 8;
        static final int LATIN6 = 9;
    }
}
