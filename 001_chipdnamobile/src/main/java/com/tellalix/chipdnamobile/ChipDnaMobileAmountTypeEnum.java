/*
 * Whether a transaction amount is the actual amount or an estimate to be settled later.
 */
package com.tellalix.chipdnamobile;

enum ChipDnaMobileAmountTypeEnum {
    Actual,
    Estimate
}
