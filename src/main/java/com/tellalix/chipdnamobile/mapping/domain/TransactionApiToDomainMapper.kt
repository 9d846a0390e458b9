/*
 * Turns a transaction record from the remote API into the domain transaction model, in one
 * direction only. mapTo builds the domain object in a single constructor call and hands each
 * nested part to a private helper: state, type, result, currency, references, errors, signature
 * and structured receipt data. A top-level extension converts each transaction update enum into a
 * TransactionUpdate value. Any exception raised while building is rethrown as MappingException, so
 * callers handle a single failure type. The mapper has no fields, so calls share no state, and
 * mapFrom always throws.
 */
package com.tellalix.chipdnamobile.mapping.domain

import com.tellalix.chipdnamobile.TransactionUpdate
import com.tellalix.chipdnamobile.mapping.core.BidirectionalMapper
import com.tellalix.chipdnamobile.mapping.core.MappingException
import com.tellalix.chipdnamobile.smartpos.domain.model.ReceiptData
import com.tellalix.chipdnamobile.smartpos.domain.model.ReceiptField
import com.tellalix.chipdnamobile.smartpos.remote.model.Currency
import com.tellalix.chipdnamobile.smartpos.remote.model.Receipt
import com.tellalix.chipdnamobile.smartpos.remote.model.ReceiptItemEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.ReceiptItemRequirementEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.Transaction
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionError
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionReferences
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionResultEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionStateEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionTypeEnum
import com.tellalix.chipdnamobile.smartpos.remote.model.TransactionUpdateEnum
import com.tellalix.chipdnamobile.smartpos.domain.model.CardToken as DomainCardToken
import com.tellalix.chipdnamobile.smartpos.domain.model.Currency as DomainCurrency
import com.tellalix.chipdnamobile.smartpos.domain.model.References as DomainReferences
import com.tellalix.chipdnamobile.smartpos.domain.model.Signature as DomainSignature
import com.tellalix.chipdnamobile.smartpos.domain.model.Transaction as DomainTransaction
import com.tellalix.chipdnamobile.smartpos.domain.model.TransactionError as DomainTransactionError
import com.tellalix.chipdnamobile.smartpos.domain.model.TransactionState as DomainTransactionState
import com.tellalix.chipdnamobile.smartpos.domain.model.TransactionType as DomainTransactionType

/**
 * Mapper for converting between API Transaction and domain Transaction.
 *
 * This mapper transforms the API model Transaction into the domain model Transaction.
 *
 * Field mappings:
 * - entryType: Nullable enum mapped to String
 * - references: Nested TransactionReferences mapped to domain References
 * - signature: Nested API Signature mapped to domain Signature
 * - receiptData: Entries with an UNKNOWN id or requirement type are dropped, the rest are keyed by id
 * - type: API TransactionTypeEnum mapped to domain TransactionType enum
 *
 * Note: This is a one-way mapping (API → Domain).
 */
class TransactionApiToDomainMapper : BidirectionalMapper<Transaction, DomainTransaction> {
    /**
     * Reads references, date, state and type without null checks, so the source must carry them.
     * Absent optional sections (amounts, currency, receipt, signature and the lists) become null
     * in the result, and a null partiallyCommitted becomes false.
     */
    @Throws(MappingException::class)
    override fun mapTo(source: Transaction): DomainTransaction {
        // Failures inside this block, from a helper or from the date conversion, leave as
        // MappingException with the original exception as cause.
        return try {
            // The merchant and customer receipt strings are copied here as they stand.
            // mapReceiptData builds its own receipt text separately, with a fallback for a blank
            // merchant receipt.
            DomainTransaction(
                id = source.references.transactionId,
                dateTime = source.date.toLocalDateTime(),
                state = mapState(source.state),
                amountRequested = source.amounts?.totalAmountRequested,
                tipping = source.amounts?.tipping,
                totalAmountAuthorised = determineRightAuthorizedAmount(source),
                currency = source.currency?.let { mapCurrency(it) },
                entryType = source.entryType?.name,
                authCode = source.authCode,
                acquirerResponseCode = source.acquirerResponseCode,
                errors = source.errors?.map { mapError(it) },
                merchantReceipt = source.receipt?.merchantFormattedReceipt,
                customerReceipt = source.receipt?.customerFormattedReceipt,
                references = mapReferences(source.references),
                result = mapResult(source.result),
                signature = source.signature?.let { mapSignature(it) },
                type = mapType(source.type),
                isDeferred = source.isDeferred,
                isOffline = source.isOffline,
                receiptData = mapReceiptData(source.receipt),
                cardHash = source.cardHash,
                maskedPan = source.maskedPan,
                merchantDefinedFields = source.merchantDefinedFields,
                expiryDate = source.expiryDate,
                transactionUpdates = source.transactionUpdates?.map { it.toTransactionUpdate() },
                originalTransactionId = source.originalTransactionId,
                refundIds = source.refundIds,
                environment = source.environment,
                cardTokens = source.cardTokens?.map { DomainCardToken(algorithm = it.algorithm, key = it.key, value = it.value) },
                fundingCardTokens = source.fundingCardTokens?.map { DomainCardToken(algorithm = it.algorithm, key = it.key, value = it.value) },
                cardReference = source.cardReference,
                par = source.par,
                isPartiallyCommitted = source.partiallyCommitted == true,
                offlineCompletionDateTime =  source.offlineCompletionDateTime,
                vaultId = source.customerVaultId
            )
        } catch (e: Exception) {
            // Catching Exception covers runtime failures from every field expression, not only
            // failures from the helpers.
            throw MappingException("Failed to map API Transaction to domain Transaction", e)
        }
    }

    /**
     * Gives the authorised total, except that a validate transaction requesting exactly zero
     * always reports zero. Examples: validate with requested 0 and authorised null gives 0.
     * Validate with requested 500 gives the API's authorised value. Sale with requested 0 also
     * gives the API's authorised value.
     */
    private fun determineRightAuthorizedAmount(source: Transaction): Long? {
        //Special case for when the transaction type is validate and the totalAmountRequested is 0 then return 0
        if (source.type == TransactionTypeEnum.validate) {
            // When amounts is null, the comparison is null == 0L, which is false, so control falls
            // through to the plain authorised amount.
            if (source.amounts?.totalAmountRequested == 0L) {
                // Returns 0 even if the API reported a different or missing authorised amount.
                return 0L
            }
        }
        // May be null when amounts or its authorised total is absent.
        return source.amounts?.totalAmountAuthorised
    }

    /**
     * Only approved, declined and partially_approved have domain equivalents. A null input and
     * every other API value map to null rather than failing.
     */
    private fun mapResult(p0: TransactionResultEnum?): com.tellalix.chipdnamobile.smartpos.domain.model.TransactionResultEnum? {
        // Because of the else branch, a result value added to the API enum compiles silently and
        // maps to null.
        return when (p0) {
            TransactionResultEnum.approved -> com.tellalix.chipdnamobile.smartpos.domain.model.TransactionResultEnum.APPROVED
            TransactionResultEnum.declined -> com.tellalix.chipdnamobile.smartpos.domain.model.TransactionResultEnum.DECLINED
            TransactionResultEnum.partially_approved -> com.tellalix.chipdnamobile.smartpos.domain.model.TransactionResultEnum.PARTIALLY_APPROVED
            else -> null
        }
    }

    /**
     * Never returns, so code that works through BidirectionalMapper in general must not call this
     * direction on this mapper.
     */
    @Throws(MappingException::class)
    override fun mapFrom(target: DomainTransaction): Transaction {
        // This mapper is only used one-way (API → Domain)
        throw MappingException("Mapping from domain Transaction to API Transaction is not supported")
    }

    /**
     * Maps API TransactionStateEnum to domain TransactionState.
     */
    private fun mapState(state: TransactionStateEnum): DomainTransactionState {
        // Exhaustive when with no else, so a new API state stops compilation until it is mapped
        // here. The one-to-one pairs mostly keep the same name, with cancelled spelt CANCELED on
        // the domain side.
        return when (state) {
            TransactionStateEnum.cancelled -> DomainTransactionState.CANCELED
            TransactionStateEnum.complete -> DomainTransactionState.COMPLETE
            TransactionStateEnum.in_progress -> DomainTransactionState.IN_PROGRESS
            TransactionStateEnum.pending_confirmation -> DomainTransactionState.PENDING_CONFIRMATION
            TransactionStateEnum.pending_partial_approval_confirmation -> DomainTransactionState.PENDING_PARTIAL_APPROVAL_CONFIRMATION
            TransactionStateEnum.voided -> DomainTransactionState.VOIDED
            TransactionStateEnum.void_required -> DomainTransactionState.VOID_REQUIRED
            TransactionStateEnum.void_pending -> DomainTransactionState.VOID_PENDING
            TransactionStateEnum.capture_pending -> DomainTransactionState.CAPTURE_PENDING
            TransactionStateEnum.offline_pending_confirmation -> DomainTransactionState.OFFLINE_PENDING_CONFIRMATION
            TransactionStateEnum.offline_pending -> DomainTransactionState.OFFLINE_PENDING
            TransactionStateEnum.declined -> DomainTransactionState.DECLINED
            TransactionStateEnum.error -> DomainTransactionState.ERROR
            // Maps to the same domain enum as the other branches, written with its full package
            // name instead of the import alias.
            TransactionStateEnum.awaiting_signature_verification -> com.tellalix.chipdnamobile.smartpos.domain.model.TransactionState.AWAITING_SIGNATURE_VERIFICATION
        }
    }

    /**
     * Maps API TransactionTypeEnum to domain TransactionType.
     */
    private fun mapType(type: TransactionTypeEnum): DomainTransactionType {
        // Exhaustive over the API types. Three values change name: validate becomes
        // ACCOUNT_VERIFICATION, credit becomes REFUND and details becomes CARD_DETAILS.
        return when (type) {
            // determineRightAuthorizedAmount checks for the same validate value to force a zero
            // authorised amount.
            TransactionTypeEnum.validate -> DomainTransactionType.ACCOUNT_VERIFICATION
            TransactionTypeEnum.auth -> DomainTransactionType.AUTH
            TransactionTypeEnum.credit -> DomainTransactionType.REFUND
            TransactionTypeEnum.sale -> DomainTransactionType.SALE
            TransactionTypeEnum.details -> DomainTransactionType.CARD_DETAILS
        }
    }

    /**
     * Maps API Currency to domain Currency.
     */
    private fun mapCurrency(currency: Currency?): DomainCurrency? {
        // Null input gives null output. mapTo only calls this with a non-null currency.
        if (currency == null) return null
        // Code, numeric code and exponent are copied unchanged, with no validation or conversion.
        return DomainCurrency(
            currencyCode = currency.currencyCode,
            numericCode = currency.numericCode,
            exponent = currency.exponent
        )
    }

    /**
     * Maps API TransactionReferences to domain References.
     */
    private fun mapReferences(references: TransactionReferences): DomainReferences {
        // Absent user and platform references become empty strings, but a missing gateway id stays
        // null. systemRef is the string form of the transactionId that mapTo also uses as the
        // domain id.
        return DomainReferences(
            userRef = references.userReference ?: "",
            gatewayRef = references.gatewayId?.toString(),
            systemRef = references.transactionId.toString(),
            platformRef = references.platformId ?: ""
        )
    }

    /**
     * Maps API TransactionError to domain TransactionError.
     */
    private fun mapError(error: TransactionError): DomainTransactionError {
        // errorType is the enum constant's name, so renaming an API constant changes the string
        // that domain code sees.
        return DomainTransactionError(
            errorType = error.errorType.name,
            errorMessage = error.errorMessage
        )
    }

    /**
     * Maps API Signature to domain Signature.
     */
    private fun mapSignature(signature: com.tellalix.chipdnamobile.smartpos.remote.model.Signature): DomainSignature {
        // The format is taken from the enum's value property, not its constant name.
        return DomainSignature(
            data = signature.data,
            signatureFormat = signature.signatureFormat.value
        )
    }

    /**
     * Maps API Receipt to domain ReceiptData.
     */
    private fun mapReceiptData(receipt: Receipt?): ReceiptData? {
        // Returns null when either the receipt or its item list is absent. An empty item list
        // still yields a ReceiptData with an empty map.
        if (receipt?.receiptData == null) return null
        // Drop entries whose id or requirement type is UNKNOWN
        val filteredReceiptData =
            receipt.receiptData?.filter { it.id != ReceiptItemEnum.UNKNOWN && it.requirementType != ReceiptItemRequirementEnum.UNKNOWN }
        // formattedReceipt prefers the merchant receipt unless it is null or blank, then the
        // generic formatted receipt, then an empty string. For example, a merchant receipt of "  "
        // with a formatted receipt present gives the formatted one. Items are keyed by id.value,
        // and associate keeps the last item for a repeated id. isRequiredForProcessing is true
        // only when the requirement value equals the mandatory value.
        return ReceiptData(
            formattedReceipt = receipt.merchantFormattedReceipt?.takeIf { it.isNotBlank() }
                ?: receipt.formattedReceipt
                ?: "",
            customerFormattedReceipt = receipt.customerFormattedReceipt ?: "",
            receiptData = filteredReceiptData?.associate { receiptField ->
                receiptField.id.value to ReceiptField(
                    content = receiptField.data,
                    isRequiredForProcessing = receiptField.requirementType.value == ReceiptItemRequirementEnum.mandatory.value
                )
            } ?: emptyMap()
        )
    }
}

/**
 * Exhaustive one-to-one conversion used by mapTo for the transactionUpdates list. A new API update
 * value stops compilation until it is added here.
 */
fun TransactionUpdateEnum.toTransactionUpdate(): TransactionUpdate = when (this) {
    TransactionUpdateEnum.CARD_ENTRY_PROMPTED -> TransactionUpdate.CardEntryPrompted
    // The inserted card is reported as a smartcard event, and so are the removal prompt and
    // removal below.
    TransactionUpdateEnum.CARD_INSERTED -> TransactionUpdate.SmartcardInserted
    TransactionUpdateEnum.CARD_TAPPED -> TransactionUpdate.CardTapped
    TransactionUpdateEnum.CARD_SWIPED -> TransactionUpdate.CardSwiped
    TransactionUpdateEnum.PIN_ENTRY_STARTED -> TransactionUpdate.PinEntryStarted
    TransactionUpdateEnum.PIN_ENTRY_COMPLETE -> TransactionUpdate.PinEntryCompleted
    TransactionUpdateEnum.SIGNATURE_CAPTURE_STARTED -> TransactionUpdate.SignatureCaptureStarted
    TransactionUpdateEnum.SIGNATURE_CAPTURE_COMPLETE -> TransactionUpdate.SignatureCaptureComplete
    // The API spelling AUTHORIZATION maps to the domain spelling Authorisation.
    TransactionUpdateEnum.ONLINE_AUTHORIZATION -> TransactionUpdate.OnlineAuthorisation
    TransactionUpdateEnum.CARD_REMOVE_PROMPTED -> TransactionUpdate.SmartcardRemovePrompted
    TransactionUpdateEnum.CARD_REMOVED -> TransactionUpdate.SmartcardRemoved
    // A prompt for key entry is reported as the start of PAN key entry.
    TransactionUpdateEnum.PAN_KEY_ENTRY_PROMPTED -> TransactionUpdate.PANKeyEntryStarted
    TransactionUpdateEnum.PAN_KEY_ENTRY_COMPLETE -> TransactionUpdate.PANKeyEntryCompleted
    TransactionUpdateEnum.SIGNATURE_VERIFICATION_STARTED -> TransactionUpdate.SignatureVerificationStarted
    // Signature verification updates are kept separate from the signature capture updates above.
    TransactionUpdateEnum.SIGNATURE_VERIFICATION_COMPLETE -> TransactionUpdate.SignatureVerificationCompleted
}
