/*
 * How a US common debit card is selected, from the USCommonDebitMode setting.
 */
package com.tellalix.chipdnamobile;

enum ChipDnaMobileCommonDebitMode {
    ApplicationSelection,
    CommonAid,
    GlobalAid
}
