/*
 * The PAN key entry setting as a bit set: ChipDnaMobileProperties sets bit 1 << i for each
 * comma-separated field i that equals "1".
 */
package com.tellalix.chipdnamobile;

class PanKeyEntryFlags {
    int value = 0;
}
