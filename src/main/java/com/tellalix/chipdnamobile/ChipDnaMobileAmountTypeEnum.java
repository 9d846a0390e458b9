/*
 * Whether a transaction amount is the actual amount or an estimate to be settled later (Unknown
 * when neither is known).
 */
package com.tellalix.chipdnamobile;

enum ChipDnaMobileAmountTypeEnum {
    Unknown,
    Actual,
    Estimate
}
