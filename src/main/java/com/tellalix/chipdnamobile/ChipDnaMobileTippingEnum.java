/*
 * The tipping modes a terminal can use: none, a tip entered on the device, a tip added at end of day,
 * or both.
 */
package com.tellalix.chipdnamobile;

enum ChipDnaMobileTippingEnum {
    None,
    OnDevice,
    EndOfDay,
    Both
}
