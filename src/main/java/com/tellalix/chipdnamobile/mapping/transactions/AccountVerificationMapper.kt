/*
 * Translates between the generic Parameters key/value bag and the RequestTransactionValidate model
 * used for account verification, in both directions. fromParameters reads single keys through
 * MappingUtils, takes grouped values such as currency, billing, settings and merchant-defined
 * fields from TransactionMappingUtils, adds vault and feature-token values, and then builds the
 * request. toParameters writes a smaller set of keys back. Both directions wrap any exception in a
 * MappingException that keeps the original as its cause, so callers need to catch only that one
 * type.
 */
package com.tellalix.chipdnamobile.mapping.transactions

import com.tellalix.chipdnamobile.featureTokenValues
import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.mapping.core.MappingUtils
import com.tellalix.chipdnamobile.mapping.core.ParameterMapper
import com.tellalix.chipdnamobile.mapping.core.TransactionMappingUtils
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionValidate

/**
 * Mapper for RequestTransactionValidate (Account Verification) operations.
 *
 * Handles conversion between Parameters and RequestTransactionValidate for
 * account verification transactions.
 */
class AccountVerificationMapper : ParameterMapper<RequestTransactionValidate> {

    /**
     * Converts Parameters to RequestTransactionValidate.
     *
     * Required fields:
     * - USER_REFERENCE
     *
     * Optional fields:
     * - AMOUNT
     */
    @Throws(MappingException::class)
    override fun fromParameters(parameters: Parameters): RequestTransactionValidate {
        return try {
            // AMOUNT is optional here: a missing key gives null rather than an error, unlike the
            // sale, auth and credit mappers, which require it.
            val amount = MappingUtils.getLongOrNull(parameters, "AMOUNT")
            // USER_REFERENCE is required; if it is missing, the exception from MappingUtils is
            // caught below and wrapped again.
            val userReference = MappingUtils.getRequiredString(parameters, "USER_REFERENCE")
            val currency = TransactionMappingUtils.mapCurrency(parameters)
            val billingDetails = TransactionMappingUtils.mapBillingDetails(parameters)
            val transactionSettings = TransactionMappingUtils.mapTransactionSettings(parameters)
            val merchantDefinedFields = TransactionMappingUtils.mapMerchantDefinedFields(parameters)

            // Map customer vault parameters
            val customerVaultId = MappingUtils.getStringOrNull(parameters, "CUSTOMER_VAULT_ID")
            val customerVaultCommand = MappingUtils.getStringOrNull(parameters, "CUSTOMER_VAULT_COMMAND")

            // Get FeatureToken values
            val featureTokenValues = parameters.featureTokenValues()

            // Amount keeps its default unless one was supplied
            var request = RequestTransactionValidate(
                currency = currency,
                userReference = userReference,
                customerVaultId = customerVaultId,
                customerVaultCommand = customerVaultCommand,
                billingDetails = billingDetails,
                featureTokenValues = featureTokenValues,
                merchantDefinedFields = merchantDefinedFields,
                transactionSettings = transactionSettings
            )
            // Copying only when an amount was read keeps the constructor's default otherwise,
            // instead of passing null explicitly; with no AMOUNT key the request carries whatever
            // default RequestTransactionValidate declares.
            if (amount != null) {
                request = request.copy(amount = amount)
            }
            request
        } catch (e: Exception) {
            throw MappingException("Failed to map Parameters to RequestTransactionValidate", e)
        }
    }

    /**
     * Converts RequestTransactionValidate to Parameters.
     */
    @Throws(MappingException::class)
    override fun toParameters(target: RequestTransactionValidate): Parameters {
        val parameters = Parameters()

        // Only the amount, user reference, currency, the fixed ACCOUNT_VERIFICATION type and
        // billing are written; the vault, feature-token, merchant-defined and settings values that
        // fromParameters reads have no key here, so they do not survive a round trip.
        try {
            // Basic fields
            MappingUtils.addIfNotNull(parameters, "AMOUNT", target.amount)
            parameters.add("USER_REFERENCE", target.userReference)

            // Currency
            TransactionMappingUtils.mapCurrencyToParameters(target.currency, parameters)

            // Transaction type
            parameters.add("TRANSACTION_TYPE", "ACCOUNT_VERIFICATION")

            // Billing details
            target.billingDetails?.let { billing ->
                TransactionMappingUtils.mapBillingDetailsToParameters(billing, parameters)
            }

            return parameters
        } catch (e: Exception) {
            throw MappingException("Failed to map RequestTransactionValidate to Parameters", e)
        }
    }
}
