/*
 * Sends a refund request built from ChipDNA Parameters and turns the HTTP outcome into a
 * TransactionOperationResult. The request body is mapped once and posted with authorization
 * headers built from the payments API key. With a transaction UUID it goes to the per-transaction
 * refund endpoint, and without one to the general refund endpoint. Only a successful status with a
 * non-null body counts as success. Every other outcome, thrown exceptions included, becomes a
 * failed result carrying an error string instead of propagating.
 */
package com.tellalix.chipdnamobile.smartpos.domain.repository

import com.tellalix.chipdnamobile.ChipDnaMobileErrorCode
import com.tellalix.chipdnamobile.Parameters
import com.tellalix.chipdnamobile.StatusCodeMapper
import com.tellalix.chipdnamobile.TransactionErrorMapper
import com.tellalix.chipdnamobile.TransactionOperationResult
import com.tellalix.chipdnamobile.mapping.MappingFactory
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestExistingTransactionRefund
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseLinkedRefundTransaction
import com.tellalix.chipdnamobile.smartpos.remote.model.logTransportConflictIfPresent
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

private class LinkedRefundTransaction(
    private val parameters: Parameters,
    private val transactionUUID: UUID?,
    private val repository: TransactionRepository,
    private val paymentsApiKey: String
) {
    suspend fun runInScope(scope: CoroutineScope): TransactionOperationResult {
        return try {
            val requestBody = MappingFactory.getParameterMapper(RequestExistingTransactionRefund::class.java)
                .fromParameters(parameters)

            // A non-null UUID always uses the per-transaction endpoint, because the let block
            // yields a non-null Response. A null UUID falls through the elvis to
            // v1TransactionsRefundPost.
            val response = transactionUUID?.let { transactionId ->
                repository.api.v1TransactionsTransactionIdRefundPost(
                    repository.getAuthorizationHeadersMap(paymentsApiKey),
                    transactionId,
                    requestBody
                )
            } ?: repository.api.v1TransactionsRefundPost(
                repository.getAuthorizationHeadersMap(paymentsApiKey),
                requestBody
            )

            if (response.isSuccessful && response.body() != null) {
                Timber.d("linkedRefundTransaction successful response")

                val transaction: ResponseLinkedRefundTransaction? = response.body()
                // The transaction id comes from the response body; the UUID that picked the
                // endpoint is not used here.
                return TransactionOperationResult(
                    true,
                    response.code(),
                    transactionId = transaction?.transactionId
                )
            } else if (response.isSuccessful && response.body() == null) {
                Timber.e("linkedRefundTransaction received successful response but null body")

                // A successful status with no body still counts as failure but keeps the server
                // code, for example 200 with UnableToRetrieveResponse.
                return TransactionOperationResult(
                    false,
                    response.code(),
                    ChipDnaMobileErrorCode.UnableToRetrieveResponse.errorString
                )
            } else {
                // An IOException while reading the error body is turned into null, so the
                // status-code fallbacks below still apply.
                val errorMessage = try {
                    response.errorBody()?.string()?.trim()
                } catch (e: IOException) {
                    null
                }

                logTransportConflictIfPresent(
                    response.code(),
                    errorMessage,
                    "TransactionRepository.linkedRefundTransaction"
                )

                // Fallback order: first the mapped server message, then a message for the status
                // code under LINKED_REFUND, then GeneralError. For example, a 404 with no error
                // body goes to StatusCodeMapper, and GeneralError is used if that also returns
                // null.
                val formattedErrorMessage =
                    errorMessage?.let { TransactionErrorMapper.mapErrorMessageToErrorString(it) }
                        ?: StatusCodeMapper.mapStatusCodeToErrorMessage(
                            response.code(),
                            StatusCodeMapper.TransactionOperation.LINKED_REFUND
                        )
                        ?: ChipDnaMobileErrorCode.GeneralError.errorString

                Timber.d(
                    "linkedRefundTransaction unsuccessful response statusCode = ${response.code()}, errorMessage = $formattedErrorMessage"
                )

                return TransactionOperationResult(false, response.code(), formattedErrorMessage)
            }
        } catch (e: Exception) {
            Timber.e("linkedRefundTransaction failed with exception: ${e.localizedMessage}")
            // The code 500 is assigned here in the app and is not read from any response; mapping
            // failures before the request also end here.
            return TransactionOperationResult(
                false,
                500,
                ChipDnaMobileErrorCode.GeneralError.errorString
            )
        }
    }
}
