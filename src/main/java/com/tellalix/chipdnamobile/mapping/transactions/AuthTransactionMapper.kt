/*
 * Converts between Parameters and RequestTransactionAuth for authorisation requests.
 * fromParameters packs the amount and an optional tip into a TransactionAmounts value. It pulls
 * grouped values (currency, billing, auth preference, offline upload mode, settings,
 * merchant-defined fields, credential-on-file) from TransactionMappingUtils, adds vault and
 * feature-token values and builds the request. toParameters writes back the amounts, currency,
 * reference, a transaction type, billing and the two enum preferences. Any exception in either
 * direction surfaces as a MappingException that carries the cause.
 */
package com.tellalix.chipdnamobile.mapping.transactions

import com.tellalix.chipdnamobile.featureTokenValues
import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.MappingUtils
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.mapping.core.TransactionMappingUtils
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionAuth
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionAmounts

/**
 * Mapper for RequestTransactionAuth operations.
 *
 * Handles conversion between Parameters and RequestTransactionAuth for
 * authorization transactions.
 */
class AuthTransactionMapper : ParameterMapper<RequestTransactionAuth> {

    /**
     * Converts Parameters to RequestTransactionAuth.
     */
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestTransactionAuth {
        return try {
            // AMOUNT is required and must parse as a Long; USER_REFERENCE on the next line is
            // optional for authorisations.
            val amount = MappingUtils.getRequiredLong(parameters, "AMOUNT")
            val userReference = MappingUtils.getStringOrNull(parameters, "USER_REFERENCE")
            // A tip that is present but not numeric becomes null through toLongOrNull instead of
            // failing the mapping; for example "5.00" gives no tip, while "500" gives 500.
            val tipping = MappingUtils.getStringOrNull(parameters, "TIP_AMOUNT")?.toLongOrNull()

            // Cashback is never set on this path; only the requested total and the optional tip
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

            // The catch below also wraps MappingExceptions thrown by the required-field reads, so
            // the caller sees an outer MappingException whose cause is the original one.
            RequestTransactionAuth(
                currency = currency,
                userReference = userReference,
                transactionAmounts = transactionAmounts,
                billingDetails = billingDetails,
                transactionAuthPreference = transactionAuthPreference,
                offlineTransactionUploadMode = offlineTransactionUploadMode,
                transactionSettings = transactionSettings,
                credentialOnFile = credentialOnFileData,
                customerVaultId = customerVaultId,
                customerVaultCommand = customerVaultCommand,
                featureTokenValues = featureTokenValues,
                merchantDefinedFields = merchantDefinedFields
            )
        } catch (e: Exception) {
            throw MappingException("Failed to map Parameters to RequestTransactionAuth", e)
        }
    }

    /**
     * Converts RequestTransactionAuth to Parameters.
     */
    @Throws(MappingException::class)
    override fun toParameters(target: RequestTransactionAuth): Parameters {
        // Created outside the try, so only failures while filling it are wrapped.
        val parameters = Parameters()

        // Credential-on-file, vault, feature-token, settings and merchant-defined values are not
        // written back, so toParameters covers only part of what fromParameters reads.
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
            MappingUtils.addIfNotNull(parameters, "USER_REFERENCE", target.userReference)

            // Transaction type
            parameters.add("TRANSACTION_TYPE", "SALE")

            // Billing details
            target.billingDetails?.let { billing ->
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
            throw MappingException("Failed to map RequestTransactionAuth to Parameters", e)
        }
    }
}
