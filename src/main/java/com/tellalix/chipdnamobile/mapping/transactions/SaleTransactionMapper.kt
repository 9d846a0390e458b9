/*
 * Converts between Parameters and RequestTransactionSale. fromParameters packs the required amount
 * and an optional tip into a TransactionAmounts value, takes currency, billing, auth preference,
 * offline upload mode, settings, merchant-defined fields and credential-on-file data from
 * TransactionMappingUtils, and adds vault and feature-token values before building the request.
 * toParameters writes amounts, currency, reference, the SALE type, billing and the two enum
 * preferences. Any exception in either direction is rethrown as a MappingException that keeps the
 * cause.
 */
package com.tellalix.chipdnamobile.mapping.transactions

import com.tellalix.chipdnamobile.featureTokenValues
import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.MappingUtils
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.mapping.core.TransactionMappingUtils
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionSale
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionAmounts

/**
 * Mapper for RequestTransactionSale operations.
 *
 * Handles conversion between Parameters and RequestTransactionSale for
 * sale transactions.
 */
class SaleTransactionMapper : ParameterMapper<RequestTransactionSale> {

    /**
     * Converts Parameters to RequestTransactionSale.
     */
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestTransactionSale {
        return try {
            // Both AMOUNT and USER_REFERENCE are required for a sale, whereas the auth mapper
            // treats the reference as optional.
            val amount = MappingUtils.getRequiredLong(parameters, "AMOUNT")
            val userReference = MappingUtils.getRequiredString(parameters, "USER_REFERENCE")
            // A tip that is present but not numeric becomes null through toLongOrNull rather than
            // failing; for example "2.50" gives no tip, while "250" gives 250.
            val tipping = MappingUtils.getStringOrNull(parameters, "TIP_AMOUNT")?.toLongOrNull()

            // Cashback is always null on this path; only the requested total and the optional tip
            // are carried.
            val transactionAmounts = TransactionAmounts(
                totalAmountRequested = amount,
                cashback = null,
                tipping = tipping
            )

            val currency = TransactionMappingUtils.mapCurrency(parameters)
            val billingDetails = TransactionMappingUtils.mapBillingDetails(parameters)
            val transactionAuthPreference = TransactionMappingUtils.mapTransactionAuthPreferenceEnum(parameters)
            val offlineTransactionUploadMode = TransactionMappingUtils.mapOfflineTransactionUploadModeEnum(parameters)
            val transactionSettings = TransactionMappingUtils.mapTransactionSettings(parameters)
            val merchantDefinedFields = TransactionMappingUtils.mapMerchantDefinedFields(parameters)
            val credentialOnFileData = TransactionMappingUtils.mapCredentialOnFile(parameters)

            // Map customer vault parameters
            val customerVaultId = MappingUtils.getStringOrNull(parameters, "CUSTOMER_VAULT_ID")
            val customerVaultCommand = MappingUtils.getStringOrNull(parameters, "CUSTOMER_VAULT_COMMAND")

            // Get FeatureToken values
            val featureTokenValues = parameters.featureTokenValues()

            // Billing goes into customerBillingDetails here, while the auth request names the same
            // value billingDetails.
            RequestTransactionSale(
                currency = currency,
                userReference = userReference,
                transactionAmounts = transactionAmounts,
                customerBillingDetails = billingDetails,
                transactionAuthPreference = transactionAuthPreference,
                offlineTransactionUploadMode = offlineTransactionUploadMode,
                credentialOnFile = credentialOnFileData,
                customerVaultId = customerVaultId,
                customerVaultCommand = customerVaultCommand,
                featureTokenValues = featureTokenValues,
                merchantDefinedFields = merchantDefinedFields,
                transactionSettings = transactionSettings
            )
        } catch (e: Exception) {
            throw MappingException("Failed to map Parameters to RequestTransactionSale", e)
        }
    }

    /**
     * Converts RequestTransactionSale to Parameters.
     */
    @Throws(MappingException::class)
    override fun toParameters(target: RequestTransactionSale): Parameters {
        // Created outside the try, so only failures while filling it are wrapped.
        val parameters = Parameters()

        // Credential-on-file, vault, feature-token, settings and merchant-defined values are not
        // written back, so a round trip through both methods drops them.
        try {
            // Transaction amounts
            MappingUtils.addIfNotNull(parameters, "AMOUNT", target.transactionAmounts.totalAmountRequested)
            // The tip is written only when present, so an absent tip leaves no TIP_AMOUNT key
            // rather than an empty one.
            target.transactionAmounts.tipping?.let {
                MappingUtils.addIfNotNull(parameters, "TIP_AMOUNT", it)
            }

            // Currency
            TransactionMappingUtils.mapCurrencyToParameters(target.currency, parameters)

            // User reference
            parameters.add("USER_REFERENCE", target.userReference)

            // Transaction type
            parameters.add("TRANSACTION_TYPE", "SALE")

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
            // Failures from any helper above, such as the currency or enum writers, reach the
            // caller only as this wrapped exception.
            throw MappingException("Failed to map RequestTransactionSale to Parameters", e)
        }
    }
}
