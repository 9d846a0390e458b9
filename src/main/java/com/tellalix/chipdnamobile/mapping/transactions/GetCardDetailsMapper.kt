/*
 * Maps between Parameters and RequestGetCardDetails, a request that carries only an optional
 * currency and an optional card entry timeout. Neither direction requires any key, and both wrap
 * any exception in a MappingException.
 */
package com.tellalix.chipdnamobile.mapping.transactions

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.mapping.core.TransactionMappingUtils
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestGetCardDetails

/**
 * Mapper for RequestGetCardDetails operations.
 *
 * Handles conversion between Parameters and RequestGetCardDetails for
 * retrieving card details.
 */
class GetCardDetailsMapper : ParameterMapper<RequestGetCardDetails> {

    /**
     * Converts Parameters to RequestGetCardDetails.
     *
     * Currency and card entry timeout are both optional.
     */
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestGetCardDetails {
        return try {
            // mapCurrencyOptional lets the request be built with no currency, unlike the
            // transaction mappers, which call mapCurrency.
            val currency = TransactionMappingUtils.mapCurrencyOptional(parameters)
            val timeouts = TransactionMappingUtils.mapCardEntryTimeout(parameters)

            RequestGetCardDetails(
                currency = currency,
                timeouts = timeouts
            )
        } catch (e: Exception) {
            throw MappingException("Failed to map Parameters to RequestGetCardDetails", e)
        }
    }

    /**
     * Converts RequestGetCardDetails to Parameters.
     */
    @Throws(MappingException::class)
    override fun toParameters(target: RequestGetCardDetails): Parameters {
        val parameters = Parameters()

        try {
            // Currency
            target.currency?.let { currency ->
                TransactionMappingUtils.mapCurrencyToParameters(currency, parameters)
            }

            // Timeouts
            target.timeouts?.cardEntry?.let {
                // The timeout is written as the decimal text of its toInt() value, for example 30
                // becomes "30"; nothing is written when timeouts or cardEntry is null.
                parameters.add("CARD_ENTRY_TIMEOUT", it.toInt().toString())
            }

            return parameters
        } catch (e: Exception) {
            throw MappingException("Failed to map RequestGetCardDetails to Parameters", e)
        }
    }
}
