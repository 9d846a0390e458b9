/*
 * Converts between the flat string-keyed Parameters bag and the typed remote models for a
 * transaction, in both directions. The read side fetches each key through MappingUtils and turns
 * an absent or unrecognised value into null, so callers can leave that part unset instead of
 * failing. The write side uses the same key names and enum spellings, so a written value reads
 * back as the same constant. The object keeps no state, so its methods can run in any order; the
 * billing and settings mappers are built from the smaller address, enum and timeout mappers.
 */
package com.tellalix.chipdnamobile.mapping.core

import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.smartpos.remote.model.Address
import com.tellalix.chipdnamobile.smartpos.remote.model.BillingDetails
import com.tellalix.chipdnamobile.smartpos.remote.model.CredentialOnFile
import com.tellalix.chipdnamobile.smartpos.remote.model.Currency
import com.tellalix.chipdnamobile.smartpos.remote.model.OfflineTransactionUploadModeEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.SignatureVerificationEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionAuthPreferenceEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionReason
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionSettings
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionSettingsTimeouts

object TransactionMappingUtils {
    /**
     * Reads CURRENCY through getRequiredString and declares MappingException for callers; the code
     * is then resolved by toCurrency, so "usd" becomes code "USD", numeric 840, exponent 2.
     */
    @Throws(MappingException::class)
    fun mapCurrency(parameters: Parameters): Currency {
        return MappingUtils.getRequiredString(parameters, "CURRENCY").toCurrency()
    }

    /**
     * Same lookup as mapCurrency, except that an absent CURRENCY returns null instead of going
     * through the required-string path.
     */
    fun mapCurrencyOptional(parameters: Parameters): Currency? {
        return MappingUtils.getStringOrNull(parameters, "CURRENCY")?.toCurrency()
    }

    /**
     * Only the alphabetic code is written; the numeric code and exponent are not stored and are
     * derived again by toCurrency when the value is read back.
     */
    fun mapCurrencyToParameters(currency: Currency, parameters: Parameters) {
        parameters.add("CURRENCY", currency.currencyCode)
    }

    fun mapCredentialOnFile(parameters: Parameters): CredentialOnFile? {
        // String?.equals with ignoreCase true is false for a null receiver, so a missing flag
        // returns null just like "False"; "TRUE" or "true" both pass.
        if (!MappingUtils.getStringOrNull(parameters, "CREDENTIAL_ON_FILE_FIRST_STORE")
                .equals("True", true)
        ) {
            return null
        }

        // An unknown or absent reason still yields a CredentialOnFile, holding a null reason,
        // because the flag above is what decides whether one is returned.
        val reason = MappingUtils.getStringOrNull(parameters, "CREDENTIAL_ON_FILE_REASON")
        return CredentialOnFile(
            when (reason) {
                "NO_SHOW" -> TransactionReason.NO_SHOW
                "INCREMENTAL" -> TransactionReason.INCREMENTAL
                "RECURRING" -> TransactionReason.RECURRING
                "DELAYED_CHARGE" -> TransactionReason.DELAYED_CHARGE
                "INSTALLMENT" -> TransactionReason.INSTALLMENT
                "RESUBMISSION" -> TransactionReason.RESUBMISSION
                "RE_AUTH" -> TransactionReason.RE_AUTH
                "UNSCHEDULED" -> TransactionReason.UNSCHEDULED
                else -> null
            }
        )
    }

    /**
     * Always returns a BillingDetails, even when address, phone and email are all null; the first
     * two constructor arguments are passed as null.
     */
    fun mapBillingDetails(parameters: Parameters): BillingDetails? {
        val address = mapAddress(parameters)
        val phoneNumber = MappingUtils.getStringOrNull(parameters, "BILLING_PHONE_NUMBER")
        val email = MappingUtils.getStringOrNull(parameters, "BILLING_EMAIL_ADDRESS")
        return BillingDetails(
            null,
            null,
            address,
            phoneNumber,
            email
        )
    }

    fun mapTransactionAuthPreferenceEnum(
        parameters: Parameters,
    ): TransactionAuthPreferenceEnum? {
        // The match is case-sensitive, so "online" gives null; the spellings match those written
        // by mapTransactionAuthPreferenceEnumToParameters.
        return when (MappingUtils.getStringOrNull(parameters, "TRANSACTION_AUTH_PREFERENCE")) {
            "ONLINE_PREFERRED" -> TransactionAuthPreferenceEnum.ONLINE_PREFERRED
            "ONLINE" -> TransactionAuthPreferenceEnum.ONLINE
            "DEFERRED_FORCED" -> TransactionAuthPreferenceEnum.DEFERRED_FORCED
            else -> null
        }
    }

    fun mapOfflineTransactionUploadModeEnum(
        parameters: Parameters,
    ): OfflineTransactionUploadModeEnum? {
        // Case-sensitive like the auth preference mapping; any value other than "MANUAL" or
        // "AUTOMATIC" gives null.
        return when (MappingUtils.getStringOrNull(parameters, "OFFLINE_PROCESSING_MODE")) {
            "MANUAL" -> OfflineTransactionUploadModeEnum.MANUAL
            "AUTOMATIC" -> OfflineTransactionUploadModeEnum.AUTOMATIC
            else -> null
        }
    }

    fun mapCardEntryTimeout(
        parameters: Parameters,
    ): TransactionSettingsTimeouts? {
        val timeoutStr = MappingUtils.getStringOrNull(parameters, "CARD_ENTRY_TIMEOUT")

        // Both a missing key and a non-integer value give null: "30" yields
        // TransactionSettingsTimeouts(30), while "30s" or "" give null.
        if (timeoutStr != null) {
            val intVal = timeoutStr.toIntOrNull()

            if (intVal != null) {
                return TransactionSettingsTimeouts(intVal)
            }
        }

        return null
    }

    fun mapTransactionSettings(
        parameters: Parameters,
    ): TransactionSettings? {
        // Each flag stays null when its key gives no boolean, so the settings object can tell "not
        // set" apart from false.
        val magStripeDebit = MappingUtils.getBooleanOrNull(parameters, "MAGSTRIPE_DEBIT")
        val requiresSignature = MappingUtils.getBooleanOrNull(parameters, "MAGSTRIPE_SIGNATURE")
        val allowsPartialAuthorisation = MappingUtils.getBooleanOrNull(parameters, "PARTIAL_APPROVAL")
        val allowPanMasking = MappingUtils.getBooleanOrNull(parameters, "PAN_KEY_ENTRY")
        val signatureVerification = mapSignatureVerificationEnum(parameters)
        // A blank OPERATOR_PIN becomes null here, so whitespace alone never counts as a setting in
        // the check below.
        val operatorReference = MappingUtils.getStringOrNull(parameters, "OPERATOR_PIN")?.ifBlank { null }
        val cardEntryTimeoutMsecs = mapCardEntryTimeout(parameters)

        // Returns null only when none of the seven values was supplied; one set value, such as
        // CARD_ENTRY_TIMEOUT "30", is enough to build the whole object with the rest null.
        return if (magStripeDebit == null &&
            requiresSignature == null &&
            allowsPartialAuthorisation == null &&
            allowPanMasking == null &&
            signatureVerification == null &&
            operatorReference.isNullOrBlank() &&
            cardEntryTimeoutMsecs == null
        ) {
            null
        } else {
            TransactionSettings(
                magStripeDebit = magStripeDebit,
                requiresSignature = requiresSignature,
                allowsPartialAuthorisation = allowsPartialAuthorisation,
                allowPanMasking = allowPanMasking,
                signatureVerification = signatureVerification,
                operatorReference = operatorReference,
                timeouts = cardEntryTimeoutMsecs
            )
        }
    }

    fun mapSignatureVerificationEnum(
        parameters: Parameters,
    ): SignatureVerificationEnum? {
        // The value is uppercased before matching, so "on_device" and "On_Device" both map to
        // on_device; other text gives null.
        return when (MappingUtils.getStringOrNull(parameters, "SIGNATURE_VERIFICATION")?.uppercase()) {
            "ON_DEVICE" -> SignatureVerificationEnum.on_device
            "EXTERNAL" -> SignatureVerificationEnum.external
            "NONE" -> SignatureVerificationEnum.none
            else -> null
        }
    }

    fun mapMerchantDefinedFields(
        parameters: Parameters,
    ): Map<String, String>? {
        // Keys are stored in full, for example "MERCHANT_DEFINED_FIELD_7", not just their number.
        val merchantDefinedFields = hashMapOf<String, String>()

        // Entries are kept when their key contains the prefix anywhere and the value is non-null;
        // the suffix checks below then narrow them.
        parameters
            .toList()
            .filter { it.key.contains("MERCHANT_DEFINED_FIELD_") && it.value != null }
            .forEach {
                // The suffix must be one or two characters, so "MERCHANT_DEFINED_FIELD_007" is
                // skipped even though it parses to 7.
                val lastPart = it.key.split("_").lastOrNull()
                if (lastPart == null || lastPart.length !in 1..2) {
                    return@forEach
                }

                // Only numbers 1 to 20 are kept: suffix "7" is added, while "0", "21" and
                // non-numeric suffixes are skipped.
                val fieldNo = lastPart.toIntOrNull()
                if (fieldNo == null || fieldNo !in 1..20) {
                    return@forEach
                }

                merchantDefinedFields[it.key] = it.value
            }

        // An empty result is returned as null, so callers see one "no fields" value rather than an
        // empty map.
        return merchantDefinedFields.ifEmpty { null }
    }

    fun mapAddress(
        parameters: Parameters,
    ): Address? {
        val addressLine1: String? = MappingUtils.getStringOrNull(parameters, "BILLING_ADDRESS_1")
        val city: String? = MappingUtils.getStringOrNull(parameters, "BILLING_CITY")
        val country: String? = MappingUtils.getStringOrNull(parameters, "BILLING_COUNTRY")

        if (addressLine1.isNullOrBlank() || city.isNullOrBlank() || country.isNullOrBlank()) {
            return null
        }

        // The optional parts are passed through as read, so they may be null or blank in the built
        // Address.
        val addressLine2: String? = MappingUtils.getStringOrNull(parameters, "BILLING_ADDRESS_2")
        val state: String? = MappingUtils.getStringOrNull(parameters, "BILLING_STATE")
        val postCode: String? = MappingUtils.getStringOrNull(parameters, "BILLING_POSTAL_CODE")

        // Postal code and zip code are read separately and both kept, so an address may carry
        // either, both or neither.
        val zipCode: String? = MappingUtils.getStringOrNull(parameters, "BILLING_ZIP_CODE")
        return Address(
            addressLine1 = addressLine1,
            city = city,
            country = country,

            addressLine2 = addressLine2,
            state = state,
            postCode = postCode,
            zipCode = zipCode
        )
    }

    /**
     * Writes the keys that mapAddress and mapBillingDetails read; with a null address every
     * address value passed is null, and only phone and email can carry data.
     */
    fun mapBillingDetailsToParameters(billingDetails: BillingDetails, parameters: Parameters) {
        val address = billingDetails.address
        MappingUtils.addIfNotNull(parameters, "BILLING_ADDRESS_1", address?.addressLine1)
        MappingUtils.addIfNotNull(parameters, "BILLING_ADDRESS_2", address?.addressLine2)
        MappingUtils.addIfNotNull(parameters, "BILLING_CITY", address?.city)
        MappingUtils.addIfNotNull(parameters, "BILLING_STATE", address?.state)
        MappingUtils.addIfNotNull(parameters, "BILLING_COUNTRY", address?.country)
        MappingUtils.addIfNotNull(parameters, "BILLING_POSTAL_CODE", address?.postCode)
        MappingUtils.addIfNotNull(parameters, "BILLING_ZIP_CODE", address?.zipCode)
        MappingUtils.addIfNotNull(parameters, "BILLING_PHONE_NUMBER", billingDetails.phoneNumber)
        MappingUtils.addIfNotNull(parameters, "BILLING_EMAIL_ADDRESS", billingDetails.email)
    }

    fun mapTransactionAuthPreferenceEnumToParameters(
        transactionAuthPreference: TransactionAuthPreferenceEnum?,
        parameters: Parameters
    ) {
        // A null preference adds nothing, so TRANSACTION_AUTH_PREFERENCE stays absent and reads
        // back as null.
        if (transactionAuthPreference == null) {
            return
        }
        // The when covers every constant, so adding one to the enum breaks compilation here until
        // its string is chosen.
        parameters.add(
            "TRANSACTION_AUTH_PREFERENCE",
            when (transactionAuthPreference) {
                TransactionAuthPreferenceEnum.ONLINE_PREFERRED -> "ONLINE_PREFERRED"
                TransactionAuthPreferenceEnum.ONLINE -> "ONLINE"
                TransactionAuthPreferenceEnum.DEFERRED_FORCED -> "DEFERRED_FORCED"
            }
        )
    }

    fun mapOfflineTransactionUploadModeEnumToParameters(
        offlineTransactionUploadMode: OfflineTransactionUploadModeEnum?,
        parameters: Parameters
    ) {
        // A null mode adds no OFFLINE_PROCESSING_MODE key, matching the null that the read side
        // returns when the key is absent.
        if (offlineTransactionUploadMode == null) {
            return
        }
        // The when covers every constant, and its strings are the ones
        // mapOfflineTransactionUploadModeEnum accepts, so the value survives a write and read.
        parameters.add(
            "OFFLINE_PROCESSING_MODE",
            when (offlineTransactionUploadMode) {
                OfflineTransactionUploadModeEnum.MANUAL -> "MANUAL"
                OfflineTransactionUploadModeEnum.AUTOMATIC -> "AUTOMATIC"
            }
        )
    }

    /**
     * Input is uppercased first, so "eur" and "EUR" both give code "EUR" with 978 and exponent 2;
     * an unlisted code such as "xyz" becomes "XYZ" with the fallback 999 and 2.
     */
    private fun String.toCurrency(): Currency {
        val code = this.uppercase()

        // ISO 4217 numeric code and exponent for each currency code
        val (numericCode, exponent) = when (code) {
            "EUR" -> 978 to 2
            "USD" -> 840 to 2
            "GBP" -> 826 to 2
            "AUD" -> 36 to 2
            "CAD" -> 124 to 2
            "CHF" -> 756 to 2
            "CNY" -> 156 to 2
            "SEK" -> 752 to 2
            "NZD" -> 554 to 2
            "SGD" -> 702 to 2
            "NOK" -> 578 to 2
            "DKK" -> 208 to 2
            "PLN" -> 985 to 2
            "RUB" -> 643 to 2
            "ZAR" -> 710 to 2
            "HKD" -> 344 to 2
            "KRW" -> 410 to 0
            "MXN" -> 484 to 2
            "TRY" -> 949 to 2
            "INR" -> 356 to 2
            "BRL" -> 986 to 2
            "AED" -> 784 to 2
            "ILS" -> 376 to 2
            "THB" -> 764 to 2
            "MYR" -> 458 to 2
            "IDR" -> 360 to 2
            "PHP" -> 608 to 2
            "VND" -> 704 to 0
            "ARS" -> 32 to 2
            "CLP" -> 152 to 0 //Chilean Peso has no decimal places
            "COP" -> 170 to 2
            "EGP" -> 818 to 2
            "KES" -> 404 to 2
            "NGN" -> 566 to 2
            "SAR" -> 682 to 2
            "PEN" -> 604 to 2
            "CZK" -> 203 to 2
            "HUF" -> 348 to 2
            "RON" -> 946 to 2
            "HRK" -> 191 to 2
            "UAH" -> 980 to 2
            "BGN" -> 975 to 2

            "JPY" -> 392 to 0
            "ISK" -> 352 to 0 // Iceland Krona has no minor unit

            "QAR" -> 634 to 2
            "BHD" -> 48 to 3
            "JOD" -> 400 to 3
            "KWD" -> 414 to 3
            "OMR" -> 512 to 3
            "LBP" -> 422 to 2

            // Cryptocurrencies
            "BTC" -> 999 to 8 // Using 999 for non-ISO currency/custom asset
            "ETH" -> 999 to 18

            // Fallback to a generic code if the currency is not in the list
            else -> 999 to 2 // Use a generic number and default exponent of 2
        }

        // The uppercased code is stored, not the original input, so a value written back by
        // mapCurrencyToParameters is always uppercase.
        return Currency(
            currencyCode = code,
            numericCode = numericCode,
            exponent = exponent
        )
    }
}
