/*
 * Wraps a Retrofit transactions API: each method builds a Bearer header from the payments API key,
 * maps the SDK's Parameters into a request model through MappingFactory where a body is needed,
 * calls one endpoint, and turns the HTTP result into a domain value. Two calling styles coexist.
 * Blocking methods run the call on the injected dispatcher through runBlocking and return a result
 * object. Callback methods launch a fresh coroutine and report through onSuccess/onFailure or
 * onComplete. Requests that carry a currency pass it through the boarded-currency lookup first,
 * and failure text comes either from errorMessageFor or from StatusCodeMapper directly.
 */
package com.tellalix.chipdnamobile.smartpos.domain.repository

import com.tellalix.chipdnamobile.ChipDnaMobileErrorCode
import com.tellalix.chipdnamobile.ConfigurationErrorCode
import com.tellalix.chipdnamobile.HttpException
import com.tellalix.chipdnamobile.StatusCodeMapper
import com.tellalix.chipdnamobile.TransactionErrorCode
import com.tellalix.chipdnamobile.TransactionErrorMapper
import com.tellalix.chipdnamobile.TransactionOperationResult
import com.tellalix.chipdnamobile.mapping.toCardDetails
import com.tellalix.chipdnamobile.mapping.toDomain
import com.tellalix.chipdnamobile.smartpos.domain.ITransactionsRepository
import com.tellalix.chipdnamobile.smartpos.domain.model.CardDetails
import com.tellalix.chipdnamobile.smartpos.domain.model.Transaction
import com.tellalix.chipdnamobile.smartpos.domain.model.TransactionLookupResult
import com.tellalix.chipdnamobile.smartpos.remote.api.TransactionsApi
import com.tellalix.chipdnamobile.smartpos.remote.model.Currency
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestExistingTransactionConfirm
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestExistingTransactionVoid
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestGetCardDetails
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestPrintReceipt
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestProcessDeferredTransactions
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionAuth
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionContinue
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionCredit
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionSale
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestTransactionValidate
import com.tellalix.chipdnamobile.smartpos.remote.model.logTransportConflictIfPresent
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import retrofit2.Response
import timber.log.Timber

/**
 * Repository implementation for transaction operations.
 * Handles all transaction-related API calls and response mapping.
 *
 * @property api Retrofit interface for transaction endpoints
 * @property dispatcher Coroutine dispatcher for IO operations
 * @property boardedCurrencyLookup Resolves a currency code to the boarded currency; a `null`
 *   result leaves the request currency unchanged.
 */
class TransactionRepository(
    private val api: TransactionsApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val boardedCurrencyLookup: (String) -> Currency? = { null }
) : ITransactionsRepository {
    
    // Holds the fixed page size for the user-reference search. That search requests a single page
    // of this many transactions and scans only those locally, so changing the value changes how
    // far back a match can be found.
    private companion object {
        /**
         * Page size for the user-reference lookup in [findTransactionByUserReference].
         */
        @Deprecated("Internal page size for findTransactionByUserReference.")
        const val FIND_BY_USER_REFERENCE_PAGE_SIZE = 20
    }
    
    /**
     * Replaces a request currency with the boarded currency for its code, if the lookup finds one.
     */
    private fun Currency.toBoardedCurrency(): Currency = boardedCurrencyLookup(currencyCode) ?: this
    
    // Blocks the calling thread until the GET for one transaction finishes on the dispatcher, and
    // returns its domain form. A non-2xx status, an empty 2xx body and a thrown exception all
    // collapse to null, so the return value alone cannot tell them apart; getTransactionWithStatus
    // keeps that distinction.
    override fun getTransaction(
        transactionUUID: UUID,
        paymentsApiKey: String,
    ): Transaction? =
        runBlocking(dispatcher) {
            // The whole try expression is the lambda's value, so the success branch, the error
            // branch and the catch's null each become the result of runBlocking.
            return@runBlocking try {
                val response =
                    api
                        .v1TransactionsTransactionIdGet(
                            getAuthorizationHeadersMap(paymentsApiKey),
                            transactionUUID,
                        )
                if (response.isSuccessful) {
                    Timber.i("getTransaction successful response code = ${response.code()}")
                    // A 2xx with no body, for example a 204, is logged and returned as null, the
                    // same as a missing transaction.
                    response
                        .body()
                        ?.toDomain()
                        ?: run {
                            Timber.d("Received null transaction response")
                            null
                        }
                } else {
                    // The error body is read and passed to the conflict logger only. The null
                    // returned below does not depend on its content or on the status code.
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.getTransaction")
                    
                    Timber.i("getTransaction unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    null
                }
            } catch (e: Exception) {
                // Network and parsing failures end here. Only the exception message is logged, and
                // the caller receives the same null as for a 404.
                Timber.e("getTransaction failed with exception: ${e.localizedMessage}")
                null
            }
        }
    
    // Unlike the other blocking lookups, this one has no catch. Transport errors and the
    // HttpException below propagate out of runBlocking to the caller, so a null result means only
    // that no transaction on the fetched page matched.
    override fun findTransactionByUserReference(
        userReference: String,
        notBefore: Instant,
        paymentsApiKey: String,
    ): Transaction? =
        runBlocking(dispatcher) {
            // Only page size and auth are sent, with no filter on reference or date, so all
            // matching happens locally on at most FIND_BY_USER_REFERENCE_PAGE_SIZE transactions.
            val response =
                api.v1TransactionsGet(
                    authHeader = getAuthorizationHeadersMap(paymentsApiKey),
                    pageSize = FIND_BY_USER_REFERENCE_PAGE_SIZE,
                )
            // The body is read before the success check. Retrofit leaves body() null for a non-2xx
            // response, so either condition leads into the throw.
            val page = response.body()
            if (!response.isSuccessful || page == null) {
                // The exception carries the HTTP status code. A 401 is thrown with code 401, while
                // a 200 with an empty body is thrown with code 200, so callers should not treat
                // the code alone as a sign of success.
                throw com.tellalix.chipdnamobile.HttpException(
                    httpStatusCode = response.code(),
                    message = "findTransactionByUserReference unsuccessful response code = ${response.code()}",
                )
            }
            
            // First transaction on the page with the same user reference, dated no earlier than notBefore.
            page.transactions
                .firstOrNull {
                    // The notBefore bound is inclusive because only strictly earlier dates are
                    // rejected. With notBefore at 10:00:00, a transaction dated 10:00:00 matches
                    // and one dated 09:59:59 is skipped. When several transactions match, the
                    // server's page order decides which one is returned.
                    it.references.userReference == userReference && !it.date.toInstant().isBefore(notBefore)
                }
                ?.toDomain()
        }
    
    // Performs the same GET as getTransaction, but always returns a TransactionLookupResult
    // holding the status code and an optional message. This lets callers tell a missing
    // transaction from a failed call. It never returns null and never throws from the network
    // call.
    override fun getTransactionWithStatus(
        transactionUUID: UUID,
        paymentsApiKey: String,
    ): TransactionLookupResult =
        runBlocking(dispatcher) {
            try {
                val response =
                    api.v1TransactionsTransactionIdGet(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        transactionUUID,
                    )
                if (response.isSuccessful) {
                    // A 2xx with no body still yields the real status code with a null transaction
                    // and no error message. A caller seeing transaction == null must therefore
                    // check statusCode before treating it as an error.
                    val transaction = response.body()?.toDomain()
                    TransactionLookupResult(
                        transaction = transaction,
                        statusCode = response.code(),
                        errorMessage = null,
                    )
                } else {
                    // The body is read only for the conflict log. The message below comes from the
                    // status-check mapping, with the HTTP reason phrase used when that mapping has
                    // no text.
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.getTransactionWithStatus")
                    
                    // Status-code → user-facing message via the STATUS_CHECK mapping;
                    // server message as last resort.
                    val errorMessage = StatusCodeMapper.mapStatusCodeToErrorMessage(
                        response.code(), StatusCodeMapper.TransactionOperation.STATUS_CHECK
                    ) ?: response.message()
                    TransactionLookupResult(
                        transaction = null,
                        statusCode = response.code(),
                        errorMessage = errorMessage,
                    )
                }
            } catch (e: Exception) {
                Timber.e("getTransactionWithStatus failed with exception: ${e.localizedMessage}")
                // Thrown errors are reported as status 500 with the exception's own message, which
                // may be null. By code alone, a caller cannot tell this apart from a genuine
                // server 500.
                TransactionLookupResult(
                    transaction = null,
                    statusCode = 500,
                    errorMessage = e.localizedMessage,
                )
            }
        }
    
    // Returns at once. The validate request runs in a new coroutine on the dispatcher, and the
    // outcome is delivered on that dispatcher's thread, not the caller's.
    override fun accountVerificationTransaction(
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
        onSuccess: (Transaction) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        // A new scope is created per call and not stored, so nothing in this class can cancel the
        // request once it has been launched.
        CoroutineScope(dispatcher).launch {
            try {
                // The mapper returns a general type and the cast narrows it. If MappingFactory
                // hands back another request type, the ClassCastException is thrown inside the try
                // and reaches onFailure.
                val requestTransactionValidate =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestTransactionValidate::class.java)
                        .fromParameters(parameters)
                        as RequestTransactionValidate
                // Only the currency is replaced before sending. With the default lookup, which
                // always returns null, the mapped currency goes out unchanged.
                val response =
                    api.v1TransactionsValidatePost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body =
                            requestTransactionValidate.copy(
                                currency = requestTransactionValidate.currency.toBoardedCurrency(),
                            ),
                    )
                if (response.isSuccessful) {
                    Timber.d("accountVerificationTransaction successful response code = ${response.code()}")
                    // onSuccess runs inside the try, so an exception thrown by the callback itself
                    // is caught below and then also reported through onFailure.
                    response
                        .body()
                        ?.let { transaction ->
                            onSuccess(transaction.toDomain())
                        } ?: run {
                        val message = "Received null transaction response"
                        Timber.d(message)
                        onFailure(Exception(message))
                    }
                } else {
                    val statusCode = response.code()
                    // errorMessageFor consumes the error body and runs the conflict logging
                    // itself, which is why this branch does not read the body separately.
                    val errorMessage = errorMessageFor(response, StatusCodeMapper.TransactionOperation.START)
                    Timber.d("accountVerificationTransaction unsuccessful response statusCode = $statusCode, errorMessage = $errorMessage")
                    // The status and the mapped text travel together. A 422 whose body maps to a
                    // known transaction error yields that error's string with status 422, and an
                    // unmapped status yields the general error string.
                    onFailure(com.tellalix.chipdnamobile.HttpException(httpStatusCode = statusCode, message = errorMessage))
                }
            } catch (e: Exception) {
                Timber.e("accountVerificationTransaction failed with exception: ${e.localizedMessage}")
                onFailure(e)
            }
        }
    }
    
    // Same flow as accountVerificationTransaction, but the parameters map to the sale request and
    // are posted to the sale endpoint. Failures use the START mapping inside errorMessageFor.
    override fun saleTransaction(
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
        onSuccess: (Transaction) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val requestTransactionSale =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestTransactionSale::class.java)
                        .fromParameters(parameters)
                        as RequestTransactionSale
                // The sale request is copied with the boarded currency. The request object
                // returned by the mapper is left as it was, because copy builds a new instance.
                val response =
                    api.v1TransactionsSalePost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body =
                            requestTransactionSale.copy(
                                currency = requestTransactionSale.currency.toBoardedCurrency(),
                            ),
                    )
                if (response.isSuccessful) {
                    Timber.d("saleTransaction successful response code = ${response.code()}")
                    response
                        .body()
                        ?.let { transaction ->
                            onSuccess(transaction.toDomain())
                        } ?: run {
                        val message = "Received null transaction response"
                        Timber.d(message)
                        onFailure(Exception(message))
                    }
                } else {
                    val statusCode = response.code()
                    val errorMessage = errorMessageFor(response, StatusCodeMapper.TransactionOperation.START)
                    Timber.d("saleTransaction unsuccessful response statusCode = $statusCode, errorMessage = $errorMessage")
                    onFailure(com.tellalix.chipdnamobile.HttpException(httpStatusCode = statusCode, message = errorMessage))
                }
            } catch (e: Exception) {
                Timber.e("saleTransaction failed with exception: ${e.localizedMessage}")
                onFailure(e)
            }
        }
    }
    
    // Same flow as saleTransaction, but the parameters map to the auth request and are posted to
    // the auth endpoint. Success, empty-body and error handling are identical.
    override fun authTransaction(
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
        onSuccess: (Transaction) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val requestTransactionAuth =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestTransactionAuth::class.java)
                        .fromParameters(parameters)
                        as RequestTransactionAuth
                // As with sale, only the currency field is swapped before the POST. Amount and
                // other fields come straight from the mapped parameters.
                val response =
                    api.v1TransactionsAuthPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body =
                            requestTransactionAuth.copy(
                                currency = requestTransactionAuth.currency.toBoardedCurrency(),
                            ),
                    )
                if (response.isSuccessful) {
                    Timber.d("authTransaction successful response code = ${response.code()}")
                    response
                        .body()
                        ?.let { transaction ->
                            onSuccess(transaction.toDomain())
                        } ?: run {
                        val message = "Received null transaction response"
                        Timber.d(message)
                        onFailure(Exception(message))
                    }
                } else {
                    val statusCode = response.code()
                    val errorMessage = errorMessageFor(response, StatusCodeMapper.TransactionOperation.START)
                    Timber.d("authTransaction unsuccessful response statusCode = $statusCode, errorMessage = $errorMessage")
                    onFailure(com.tellalix.chipdnamobile.HttpException(httpStatusCode = statusCode, message = errorMessage))
                }
            } catch (e: Exception) {
                Timber.e("authTransaction failed with exception: ${e.localizedMessage}")
                onFailure(e)
            }
        }
    }
    
    // Callback refund flow on the credit endpoint. It differs from linkedRefundTransaction in that
    // it overrides the mapped amount before posting and reports through callbacks instead of a
    // result object.
    override fun refundTransaction(
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
        onSuccess: (Transaction) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val requestTransactionCredit =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestTransactionCredit::class.java)
                        .fromParameters(parameters)
                        as RequestTransactionCredit
                // The amount taken from the parameters is discarded and 0 is sent, together with
                // the boarded currency. Both fields are set in one copy, so the request sent
                // differs from the mapped one in exactly these two fields.
                val requestWithZeroAmount =
                    requestTransactionCredit.copy(
                        amount = 0,
                        currency = requestTransactionCredit.currency.toBoardedCurrency(),
                    )
                val response =
                    api.v1TransactionsCreditPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body = requestWithZeroAmount,
                    )
                if (response.isSuccessful) {
                    Timber.d("refundTransaction successful response code = ${response.code()}")
                    response
                        .body()
                        ?.let { transaction ->
                            onSuccess(transaction.toDomain())
                        } ?: run {
                        val message = "Received null transaction response"
                        Timber.d(message)
                        onFailure(Exception(message))
                    }
                } else {
                    val statusCode = response.code()
                    // Refund failures use the START operation in errorMessageFor, the same as sale
                    // and auth.
                    val errorMessage = errorMessageFor(response, StatusCodeMapper.TransactionOperation.START)
                    Timber.d("refundTransaction unsuccessful response statusCode = $statusCode, errorMessage = $errorMessage")
                    onFailure(com.tellalix.chipdnamobile.HttpException(httpStatusCode = statusCode, message = errorMessage))
                }
            } catch (e: Exception) {
                Timber.e("refundTransaction failed with exception: ${e.localizedMessage}")
                onFailure(e)
            }
        }
    }
    
    /**
     * Submits a refund linked to [transactionUUID] and waits for the result.
     */
    override fun linkedRefundTransaction(
        transactionUUID: UUID?,
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            // The transactionUUID appears only in the success log. The request body comes entirely
            // from the parameters, and the amount is sent as mapped, unlike in refundTransaction.
            return@runBlocking try {
                val requestTransactionCredit =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestTransactionCredit::class.java)
                        .fromParameters(parameters)
                        as RequestTransactionCredit
                val response =
                    api.v1TransactionsCreditPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body =
                            requestTransactionCredit.copy(
                                currency = requestTransactionCredit.currency.toBoardedCurrency(),
                            ),
                    )
                if (response.isSuccessful) {
                    Timber.d("linkedRefundTransaction successful response for linked transaction $transactionUUID")
                    // The response body is not read. A successful result carries only the status
                    // code.
                    TransactionOperationResult(success = true, statusCode = response.code())
                } else {
                    // Uses the same START mapping as the callback starts, so a 503 update-required
                    // body or a mapped 400/422 body produces the same text here.
                    val errorMessage = errorMessageFor(response, StatusCodeMapper.TransactionOperation.START)
                    Timber.d("linkedRefundTransaction unsuccessful response statusCode = ${response.code()}, errorMessage = $errorMessage")
                    TransactionOperationResult(success = false, statusCode = response.code(), errorMessage = errorMessage)
                }
            } catch (e: Exception) {
                Timber.e("linkedRefundTransaction failed with exception: ${e.localizedMessage}")
                // Any exception, including a failed cast of the mapped request, becomes status 500
                // with the general error string. The exception's own text appears only in the log.
                TransactionOperationResult(
                    success = false,
                    statusCode = 500,
                    errorMessage = ChipDnaMobileErrorCode.GeneralError.getErrorString(),
                )
            }
        }
    
    // Blocking confirm of an existing transaction addressed by UUID. The error text comes only
    // from the CONFIRM status mapping, without the body checks that errorMessageFor applies.
    override fun confirmTransaction(
        transactionUUID: UUID,
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            return@runBlocking try {
                val retc =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestExistingTransactionConfirm::class.java)
                        .fromParameters(parameters)
                        as RequestExistingTransactionConfirm
                // The mapped confirm body is sent as is, with no currency substitution.
                val response =
                    api.v1TransactionsTransactionIdConfirmPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        transactionUUID,
                        retc,
                    )
                
                if (response.isSuccessful) {
                    Timber.d("confirmTransaction successful response")
                    TransactionOperationResult(success = true, statusCode = response.code())
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.confirmTransaction")
                    
                    // Status-code → user-facing message instead of the generic body message.
                    val errorMessage = StatusCodeMapper.mapStatusCodeToErrorMessage(
                        response.code(), StatusCodeMapper.TransactionOperation.CONFIRM
                    )
                    Timber.d("confirmTransaction unsuccessful response statusCode = ${response.code()}, errorMessage = $errorMessage")
                    // The mapper's result is passed through without a fallback, so errorMessage is
                    // null whenever the mapper yields null for this status.
                    TransactionOperationResult(success = false, statusCode = response.code(), errorMessage = errorMessage)
                }
            } catch (e: Exception) {
                Timber.e("confirmTransaction failed with exception: ${e.localizedMessage}")
                TransactionOperationResult(
                    success = false,
                    statusCode = 500,
                    errorMessage = ChipDnaMobileErrorCode.GeneralError.getErrorString(),
                )
            }
        }
    
    // Blocking void of an existing transaction by UUID. Error text comes from the VOID status
    // mapping, with the same null-through behaviour as confirm.
    override fun voidTransaction(
        transactionUUID: UUID,
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            // The reason is added to the Parameters object the caller passed in, before mapping.
            // The mapper therefore sees it, and the object still holds it afterwards.
            return@runBlocking try {
                // Set default void reason
                parameters.add("VOID_REASON", "UNKNOWN")
                
                val retv =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestExistingTransactionVoid::class.java)
                        .fromParameters(parameters)
                        as RequestExistingTransactionVoid
                val response =
                    api.v1TransactionsTransactionIdVoidPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        transactionUUID,
                        retv,
                    )
                
                if (response.isSuccessful) {
                    Timber.d("voidTransaction successful response")
                    TransactionOperationResult(success = true, statusCode = response.code())
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.voidTransaction")
                    
                    // Status-code → user-facing message instead of the raw body message.
                    val errorMessage = StatusCodeMapper.mapStatusCodeToErrorMessage(
                        response.code(), StatusCodeMapper.TransactionOperation.VOID
                    )
                    Timber.d("voidTransaction unsuccessful response statusCode = ${response.code()}, errorMessage = $errorMessage")
                    TransactionOperationResult(success = false, statusCode = response.code(), errorMessage = errorMessage)
                }
            } catch (e: Exception) {
                Timber.e("voidTransaction failed with exception: ${e.localizedMessage}")
                TransactionOperationResult(
                    success = false,
                    statusCode = 500,
                    errorMessage = ChipDnaMobileErrorCode.GeneralError.getErrorString(),
                )
            }
        }
    
    // Callback form of cancelTransactionAwait. It makes the same cancel POST but reduces the
    // outcome to a Boolean, keeping the HTTP status and reason only in the logs.
    override fun cancelTransaction(
        transactionUUID: UUID,
        paymentsApiKey: String,
        onComplete: (Boolean) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val response =
                    api.v1TransactionsTransactionIdCancelPost(getAuthorizationHeadersMap(paymentsApiKey), transactionUUID)
                if (response.isSuccessful) {
                    Timber.d("cancelTransaction successful response")
                    onComplete(true)
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.cancelTransaction")
                    
                    Timber.d("cancelTransaction unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    onComplete(false)
                }
            } catch (e: Exception) {
                Timber.e("cancelTransaction failed with exception: ${e.localizedMessage}")
                // Exceptions and error statuses both report false, so the caller cannot
                // distinguish a rejected cancel from one that never reached the server.
                onComplete(false)
            }
        }
    }
    
    // Sends the optional operator PIN in the continue body, with a null PIN passed through
    // unchanged. The outcome is only a Boolean, so a wrong PIN and a network error look the same
    // here.
    override fun continueTransaction(
        transactionUUID: UUID,
        paymentsApiKey: String,
        operatorPin: String?,
        onComplete: (Boolean) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val requestTransactionContinue =
                    RequestTransactionContinue(
                        operatorPin = operatorPin,
                    )
                
                val response =
                    api.v1TransactionsTransactionIdContinuePost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        transactionUUID,
                        requestTransactionContinue,
                    )
                if (response.isSuccessful) {
                    Timber.d("continueTransaction successful response")
                    onComplete(true)
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.continueTransaction")
                    
                    Timber.d("continueTransaction unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    onComplete(false)
                }
            } catch (e: Exception) {
                Timber.e("continueTransaction failed with exception: ${e.localizedMessage}")
                onComplete(false)
            }
        }
    }
    
    // Blocking version of continueTransaction that keeps the status code and chooses a user-facing
    // message for failures.
    override fun continueTransactionAwait(
        transactionUUID: UUID,
        paymentsApiKey: String,
        operatorPin: String?,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            return@runBlocking try {
                val requestTransactionContinue =
                    RequestTransactionContinue(
                        operatorPin = operatorPin,
                    )
                
                val response =
                    api.v1TransactionsTransactionIdContinuePost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        transactionUUID,
                        requestTransactionContinue,
                    )
                if (response.isSuccessful) {
                    Timber.d("continueTransactionAwait successful response")
                    TransactionOperationResult(success = true, statusCode = response.code())
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.continueTransactionAwait")
                    
                    // 403 maps to its own OperatorPinIncorrect string; other statuses go through
                    // the CONTINUE mapping instead of the raw body message.
                    val errorMessage =
                        when (response.code()) {
                            // A 403 always yields the OperatorPinIncorrect string, whatever the
                            // CONTINUE mapping says. Any other failing status, such as 500, goes
                            // to the CONTINUE mapping with no fallback, so the message may be
                            // null.
                            403 -> TransactionErrorCode.OperatorPinIncorrect.getErrorString()
                            else -> StatusCodeMapper.mapStatusCodeToErrorMessage(
                                response.code(), StatusCodeMapper.TransactionOperation.CONTINUE
                            )
                        }
                    Timber.d("continueTransactionAwait unsuccessful response statusCode = ${response.code()}, errorMessage = $errorMessage")
                    TransactionOperationResult(success = false, statusCode = response.code(), errorMessage = errorMessage)
                }
            } catch (e: Exception) {
                Timber.e("continueTransactionAwait failed with exception: ${e.localizedMessage}")
                TransactionOperationResult(
                    success = false,
                    statusCode = 500,
                    errorMessage = ChipDnaMobileErrorCode.GeneralError.getErrorString(),
                )
            }
        }
    
    // Same cancel POST as cancelTransaction, but returns a result. On failure the mapper's text is
    // passed through without a fallback.
    override fun cancelTransactionAwait(
        transactionUUID: UUID,
        paymentsApiKey: String,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            return@runBlocking try {
                val response =
                    api.v1TransactionsTransactionIdCancelPost(getAuthorizationHeadersMap(paymentsApiKey), transactionUUID)
                if (response.isSuccessful) {
                    Timber.d("cancelTransactionAwait successful response")
                    TransactionOperationResult(success = true, statusCode = response.code())
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.cancelTransactionAwait")
                    
                    // Cancel has no operation-specific overrides.
                    val errorMessage = StatusCodeMapper.mapStatusCodeToErrorMessage(response.code(), null)
                    Timber.d("cancelTransactionAwait unsuccessful response statusCode = ${response.code()}, errorMessage = $errorMessage")
                    TransactionOperationResult(success = false, statusCode = response.code(), errorMessage = errorMessage)
                }
            } catch (e: Exception) {
                Timber.e("cancelTransactionAwait failed with exception: ${e.localizedMessage}")
                TransactionOperationResult(
                    success = false,
                    statusCode = 500,
                    errorMessage = ChipDnaMobileErrorCode.GeneralError.getErrorString(),
                )
            }
        }
    
    // Blocking submit of deferred transactions. On success, the response body is placed in the
    // result's fourth positional argument. Its error text uses the HTTP reason phrase rather than
    // a mapped message.
    override fun processDeferredTransactions(
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            return@runBlocking try {
                // The mapped request is sent without currency substitution.
                val requestProcessDeferredTransactions =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestProcessDeferredTransactions::class.java)
                        .fromParameters(parameters)
                        as RequestProcessDeferredTransactions
                val response =
                    api.v1TransactionsDeferredPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body = requestProcessDeferredTransactions,
                    )
                
                if (response.isSuccessful) {
                    Timber.d("processDeferredTransactions successful response")
                    val transactions = response.body()
                    // A 2xx with no body is reported as a failure carrying that same 2xx code.
                    // Callers must therefore check success, not only statusCode.
                    if (transactions != null) {
                        TransactionOperationResult(
                            success = true,
                            statusCode = response.code(),
                            errorMessage = null,
                            transactions,
                        )
                    } else {
                        Timber.w("processDeferredTransactions successful but empty response body")
                        TransactionOperationResult(
                            success = false,
                            statusCode = response.code(),
                            errorMessage = "Empty response body",
                        )
                    }
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.processDeferredTransactions")
                    
                    Timber.d("processDeferredTransactions unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    // Unlike confirm or void, the message here is the raw reason phrase from the
                    // HTTP status line. It may be empty on protocols that omit it.
                    TransactionOperationResult(
                        success = false,
                        statusCode = response.code(),
                        errorMessage = response.message(),
                    )
                }
            } catch (e: Exception) {
                Timber.e("processDeferredTransactions failed with exception: ${e.localizedMessage}")
                TransactionOperationResult(
                    success = false,
                    statusCode = if (e is com.tellalix.chipdnamobile.HttpException) {
                        e.httpStatusCode
                    } else {
                        500
                    },
                    errorMessage = e.localizedMessage ?: "Unexpected error",
                )
            }
        }
    
    // Starts a card read and hands back only the server-issued readId. That id is what
    // getCardReadDetails and cancelCardRead take to follow up on the same read.
    override fun startCardRead(
        parameters: com.tellalix.chipdnamobile.Parameters,
        paymentsApiKey: String,
        onSuccess: (UUID) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val requestGetCardDetails =
                    com.tellalix.chipdnamobile.mapping.MappingFactory
                        .getParameterMapper(RequestGetCardDetails::class.java)
                        .fromParameters(parameters)
                        as RequestGetCardDetails
                // Currency is optional in this request. A null currency is sent as null without
                // consulting the lookup, and a present one is swapped like in the transaction
                // starts.
                val response =
                    api.v1CardReadsPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body =
                            requestGetCardDetails.copy(
                                currency = requestGetCardDetails.currency?.toBoardedCurrency(),
                            ),
                    )
                if (response.isSuccessful) {
                    Timber.d("startCardRead successful response cardReadResponse = ${response.body()}")
                    response
                        .body()
                        ?.let { cardReadResponse ->
                            onSuccess(cardReadResponse.readId)
                        } ?: run {
                        val message = "Received null card read response"
                        Timber.d(message)
                        onFailure(Exception(message))
                    }
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.startCardRead")
                    
                    Timber.d("startCardRead unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    // Failures build the exception from the whole response through fromResponse,
                    // rather than from a mapped message as in the transaction starts.
                    onFailure(com.tellalix.chipdnamobile.HttpException.fromResponse(response))
                }
            } catch (e: Exception) {
                Timber.e("startCardRead failed with exception: ${e.localizedMessage}")
                onFailure(e)
            }
        }
    }
    
    // A single poll of a card read, with four outcomes. A body whose cardDetails is set gives
    // (details, true). A body without cardDetails gives (details, false), so the caller can poll
    // again. No body raises CardNotPresentedException, and a 404 gives (null, true).
    override fun getCardReadDetails(
        readId: UUID,
        paymentsApiKey: String,
        waitForCompleteTimeout: Int,
        onSuccess: (CardDetails?, Boolean) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val response = api.v1CardReadsReadIdGet(getAuthorizationHeadersMap(paymentsApiKey), readId)
                if (response.isSuccessful) {
                    val cardReadResponse = response.body()
                    if (cardReadResponse != null) {
                        // Completeness is judged from the raw response field, separately from what
                        // toCardDetails produces, and the two values are passed as separate
                        // arguments.
                        val cardDetails = cardReadResponse.toCardDetails()
                        val isComplete = cardReadResponse.cardDetails != null
                        Timber.d("getCardReadDetails successful - cardDetails: ${cardDetails != null}, isComplete: $isComplete")
                        // Pass the domain CardDetails built by toCardDetails(), not the raw
                        // CardReadResponse wrapper.
                        onSuccess(cardDetails, isComplete)
                    } else {
                        // Device hasn't presented a card yet - signal via exception
                        val message = "Card not yet presented (waiting for card read) for readId $readId"
                        Timber.d(message)
                        // A dedicated exception type lets a poller tell "no card yet" apart from
                        // real failures, which arrive as HttpException or as the caught exception.
                        onFailure(CardNotPresentedException(message))
                    }
                } else if (response.code() == 404) {
                    // 404 means the card read was canceled on the device. This is NOT an error for
                    // polling purposes - return null cardDetails with isComplete=true
                    Timber.d("Card read not found (HTTP 404) - user canceled on device")
                    // The 404 check sits after isSuccessful and before the generic branch, so this
                    // status never reaches the error-body read or the conflict logging.
                    onSuccess(null, true)
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.getCardReadDetails")
                    
                    Timber.d("getCardReadDetails unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    onFailure(com.tellalix.chipdnamobile.HttpException.fromResponse(response))
                }
            } catch (e: Exception) {
                Timber.e("getCardReadDetails failed with exception: ${e.localizedMessage}")
                onFailure(e)
            }
        }
    }
    
    // Posts a cancel for the read and reports only whether the server answered with a 2xx. Thrown
    // errors and error statuses both give false.
    override fun cancelCardRead(
        readId: UUID,
        paymentsApiKey: String,
        onComplete: (Boolean) -> Unit,
    ) {
        CoroutineScope(dispatcher).launch {
            try {
                val response =
                    api.v1CardReadsReadIdCancelPost(getAuthorizationHeadersMap(paymentsApiKey), readId)
                if (response.isSuccessful) {
                    Timber.d("cancelCardRead successful response")
                    onComplete(true)
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.cancelCardRead")
                    
                    Timber.d("cancelCardRead unsuccessful response errorCode = ${response.code()}, message = ${response.message()}")
                    onComplete(false)
                }
            } catch (e: Exception) {
                Timber.e("cancelCardRead failed with exception: ${e.localizedMessage}")
                onComplete(false)
            }
        }
    }
    
    /**
     * Extracts the error message from a failed response for transaction operations.
     *
     * 1. 503 with "Application update required" in the body → FirmwareUpdateRequired
     * 2. 400/422 → message mapped from the response body, if any
     * 3. The HTTP status code mapped to a user-friendly message
     * 4. Generic fallback message
     *
     * @param response The failed HTTP response from the API
     * @param operation The type of transaction operation that failed
     * @return A user-friendly error message
     */
    private fun errorMessageFor(response: Response<*>, operation: StatusCodeMapper.TransactionOperation): String {
        // OkHttp's string() consumes the body stream, so the body is read once here and the
        // trimmed text is reused for the logger and both checks. A read error leaves it null,
        // which skips the body rules and goes straight to the status mapping.
        val errorBodyString: String? = try {
            response.errorBody()?.string()?.trim()
        } catch (e: Exception) {
            null
        }
        // The log tag is built from the operation's name, so every start, refund and linked refund
        // failure is logged under the same START tag.
        logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.${operation.name}")

        // A 503 whose body contains "application update required" in any letter case returns
        // FirmwareUpdateRequired. A 503 without that text falls through to the status mapping.
        if (response.code() == 503 && errorBodyString != null) {
            if (errorBodyString.contains("Application update required", ignoreCase = true)) {
                return ConfigurationErrorCode.FirmwareUpdateRequired.getErrorString()
            }
        }

        // For a 400 or 422, the body text is mapped to a specific transaction error string. If the
        // mapper recognises nothing, the status-code mapping below is used instead.
        if ((response.code() == 400 || response.code() == 422) && errorBodyString != null) {
            val mapped = TransactionErrorMapper.mapErrorMessageToErrorString(errorBodyString)
            if (mapped != null) {
                return mapped
            }
        }

        // The general error string is the last resort, so this method never returns null, unlike
        // the direct mapper calls in confirm, void and cancelTransactionAwait.
        return StatusCodeMapper.mapStatusCodeToErrorMessage(response.code(), operation)
            ?: ChipDnaMobileErrorCode.GeneralError.getErrorString()
    }
    
    // Sends receipt text for printing and blocks for the answer. A 2xx is not enough: the body's
    // success flag must also be true for the result to report success.
    override fun printReceipt(
        receiptText: String,
        paymentsApiKey: String,
    ): TransactionOperationResult =
        runBlocking(dispatcher) {
            return@runBlocking try {
                val requestProforma = RequestPrintReceipt(printReceipt = receiptText)
                val response =
                    api.v1TransactionsPrintReceiptPost(
                        getAuthorizationHeadersMap(paymentsApiKey),
                        body = requestProforma,
                    )
                
                if (response.isSuccessful) {
                    val receiptResponse = response.body()
                    // A null body also fails this test. That gives success false with a 2xx
                    // status, the UnableToRetrieveResponse text and a null result code.
                    if (receiptResponse?.success == true) {
                        Timber.d("printReceipt successful: ${receiptResponse.resultCode}")
                        TransactionOperationResult(
                            success = true,
                            statusCode = response.code(),
                            errorMessage = null,
                            receiptResponse.resultCode,
                        )
                    } else {
                        // Server returned 200 but printer failed
                        Timber.d("printReceipt printer failure: ${receiptResponse?.resultCode}")
                        TransactionOperationResult(
                            success = false,
                            statusCode = response.code(),
                            errorMessage = receiptResponse?.message
                                ?: ChipDnaMobileErrorCode.UnableToRetrieveResponse.getErrorString(),
                            receiptResponse?.resultCode,
                        )
                    }
                } else {
                    val errorBodyString = readResponseErrorBody(response)
                    logTransportConflictIfPresent(response.code(), errorBodyString, "TransactionRepository.printReceipt")
                    
                    Timber.d("printReceipt unsuccessful response statusCode = ${response.code()}")
                    // For an HTTP error, the raw error body text, if present, becomes the message,
                    // falling back to the reason phrase. No status mapping is applied on this
                    // path.
                    TransactionOperationResult(
                        success = false,
                        statusCode = response.code(),
                        errorMessage = errorBodyString ?: response.message(),
                        )
                }
            } catch (e: Exception) {
                Timber.e("printReceipt failed with exception: ${e.localizedMessage}")
                // Only an HttpException keeps its own status, and other exceptions report 500.
                // Both cases use the general error string rather than the exception's message.
                TransactionOperationResult(
                    success = false,
                    statusCode =
                        when (e) {
                            is HttpException -> e.httpStatusCode
                            else -> 500 // Generic server error
                        },
                    errorMessage = ChipDnaMobileErrorCode.GeneralError.getErrorString(),
                )
            }
        }
    
    /**
     * Builds the Bearer authorization header for the payments API key.
     */
    private fun getAuthorizationHeadersMap(paymentsApiKey: String): Map<String, String> =
        mapOf("Authorization" to "Bearer $paymentsApiKey"
        )
}
