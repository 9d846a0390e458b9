/*
 * Converts between Parameters and RequestTransactionCredit for refunds. fromParameters reads the
 * required amount and reference and takes currency, billing, auth preference, offline upload mode,
 * settings and merchant-defined fields from TransactionMappingUtils. It adds vault and
 * feature-token values and builds the request. toParameters writes a fixed REFUND type together
 * with a subset of those values. Every failure in either direction is rethrown as a
 * MappingException that wraps the original.
 */
package com.tellalix.chipdnamobile.mapping.transactions

import com.tellalix.chipdnamobile.featureTokenValues
import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.MappingUtils
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.mapping.core.TransactionMappingUtils
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionCredit

/**
 * Mapper for RequestTransactionCredit (Refund) operations.
 *
 * Handles conversion between Parameters and RequestTransactionCredit for
 * credit/refund transactions.
 */
class CreditTransactionMapper : ParameterMapper<RequestTransactionCredit> {

    /**
     * Converts Parameters to RequestTransactionCredit.
     */
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestTransactionCredit {
        return try {
            // Both AMOUNT and USER_REFERENCE are required for a refund; AMOUNT is read first, so
            // when both are missing the wrapped cause comes from the AMOUNT lookup.
            val amount = MappingUtils.getRequiredLong(parameters, "AMOUNT")
            val userReference = MappingUtils.getRequiredString(parameters, "USER_REFERENCE")
            // Calls mapCurrency rather than mapCurrencyOptional, which GetCardDetailsMapper uses
            // for a currency that may be absent.
            val currency = TransactionMappingUtils.mapCurrency(parameters)
            val billingDetails = TransactionMappingUtils.mapBillingDetails(parameters)
            val transactionAuthPreference = TransactionMappingUtils.mapTransactionAuthPreferenceEnum(parameters)
            val offlineTransactionUploadMode = TransactionMappingUtils.mapOfflineTransactionUploadModeEnum(parameters)
            val transactionSettings = TransactionMappingUtils.mapTransactionSettings(parameters)
            val merchantDefinedFields = TransactionMappingUtils.mapMerchantDefinedFields(parameters)

            // Map customer vault parameters
            val customerVaultId = MappingUtils.getStringOrNull(parameters, "CUSTOMER_VAULT_ID")
            val customerVaultCommand = MappingUtils.getStringOrNull(parameters, "CUSTOMER_VAULT_COMMAND")

            // Get FeatureToken values
            val featureTokenValues = parameters.featureTokenValues()

            // Unlike the sale and auth requests, the amount here is a plain field rather than
            // TransactionAmounts, so no tip or cashback can be expressed; billing goes into
            // customerBillingDetails.
            RequestTransactionCredit(
                amount = amount,
                currency = currency,
                userReference = userReference,
                customerVaultId = customerVaultId,
                customerVaultCommand = customerVaultCommand,
                customerBillingDetails = billingDetails,
                featureTokenValues = featureTokenValues,
                merchantDefinedFields = merchantDefinedFields,
                transactionAuthPreference = transactionAuthPreference,
                offlineTransactionUploadMode = offlineTransactionUploadMode,
                transactionSettings = transactionSettings
            )
        } catch (e: Exception) {
            // Any failure, including a missing required key, becomes a MappingException with the
            // original as its cause.
            throw MappingException("Failed to map Parameters to RequestTransactionCredit", e)
        }
    }

    /**
     * Converts RequestTransactionCredit to Parameters.
     */
    @Throws(MappingException::class)
    override fun toParameters(target: RequestTransactionCredit): Parameters {
        // Built before the try; each helper below appends to this same object, which is then
        // returned.
        val parameters = Parameters()

        // Vault, feature-token, settings and merchant-defined values are not written back, so a
        // round trip through both methods drops them.
        try {
            // Amount
            MappingUtils.addIfNotNull(parameters, "AMOUNT", target.amount)

            // User reference
            parameters.add("USER_REFERENCE", target.userReference)

            // Currency
            TransactionMappingUtils.mapCurrencyToParameters(target.currency, parameters)

            // Transaction type
            parameters.add("TRANSACTION_TYPE", "REFUND")

            // Billing details
            target.customerBillingDetails?.let { billing ->
                TransactionMappingUtils.mapBillingDetailsToParameters(billing, parameters)
            }

            // Transaction auth preference
            TransactionMappingUtils.mapTransactionAuthPreferenceEnumToParameters(
                target.transactionAuthPreference,
                parameters
            )

            // Offline transaction upload mode
            TransactionMappingUtils.mapOfflineTransactionUploadModeEnumToParameters(
                target.offlineTransactionUploadMode,
                parameters
            )

            return parameters
        } catch (e: Exception) {
            throw MappingException("Failed to map RequestTransactionCredit to Parameters", e)
        }
    }
}
