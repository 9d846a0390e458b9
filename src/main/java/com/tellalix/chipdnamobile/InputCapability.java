/*
 * Constants naming the card input methods a reader can offer, with an int field for one reader's
 * value that starts at zero, which is NONE.
 */
package com.tellalix.chipdnamobile;

class InputCapability {

    static final int NONE                   = 0x00;
    static final int EMV                    = 0x01;
    static final int MAGSTRIPE              = 0x02;
    static final int CONTACTLESS_EMV        = 0x04;
    static final int CONTACTLESS_MAG        = 0x08;
    static final int PAN_KEY_ENTRY          = 0x10;

    int inputCapability = 0;
}
