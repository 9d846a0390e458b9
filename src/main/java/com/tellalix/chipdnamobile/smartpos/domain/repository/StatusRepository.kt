/*
 * Wraps the status and health endpoints of StatusApi in suspend calls that turn each HTTP response
 * into a Kotlin Result or a callback. Every call builds a bearer authorization header from the
 * caller's payments API key and sends the request. A successful response with a body is unwrapped.
 * A missing body becomes a failure. A non-success status is logged through
 * logTransportConflictIfPresent and mapped by StatusCodeMapper to an error message, falling back
 * to the general error text. The configuration call also writes the returned POS GUID into the
 * smart POS properties, and only the health check uses a timeout and callbacks.
 */
package com.tellalix.chipdnamobile.smartpos.domain.repository

import com.tellalix.chipdnamobile.ChipDnaMobileErrorCode
import com.tellalix.chipdnamobile.PaymentDeviceErrorCode
import com.tellalix.chipdnamobile.StatusCodeMapper
import com.tellalix.chipdnamobile.StatusCodeMapper.TransactionOperation
import com.tellalix.chipdnamobile.smartpos.domain.properties.ISmartPosProperties
import com.tellalix.chipdnamobile.smartpos.remote.api.StatusApi
import com.tellalix.chipdnamobile.smartpos.remote.model.HealthResponse
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseApplicationUpdateStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseConfigStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseDeviceStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseProcessingServiceStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.logTransportConflictIfPresent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Beyond the network calls, the only side effect is getConfigurationStatus storing the POS GUID in
 * smartPosProperties.
 */
class StatusRepository(
    private val api: StatusApi,
    private val smartPosProperties: ISmartPosProperties,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Every optional flag defaults to null and is forwarded unchanged to the API, so callers pass
     * only the sections they care about.
     */
    suspend fun getDeviceStatus(
        paymentsApiKey: String,
        deviceStatus: Boolean? = null,
        versionInformation: Boolean? = null,
        environment: Boolean? = null
    ): Result<ResponseDeviceStatus> {
        try {
            val response = api.v1StatusDeviceGet(
                authorizationHeaders(paymentsApiKey),
                deviceStatus,
                versionInformation,
                environment
            )

            // Retrofit counts a response as successful only for status codes 200 to 299, so a
            // redirect or any 4xx or 5xx code goes to the else branch.
            if (response.isSuccessful) {
                // A successful status with no body, such as an empty 204, still becomes a failure
                // rather than a success with no value.
                return response.body()?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Received null device status response"))
            } else {
                // The error body is read before the message is mapped, so the conflict logger sees
                // the server's raw text.
                val errorBodyString = readResponseErrorBody(response)
                logTransportConflictIfPresent(
                    response.code(),
                    errorBodyString,
                    "StatusRepository.getDeviceStatus"
                )

                // Only the status code drives the message; a code the mapper returns null for
                // becomes the GeneralError text.
                val errorText = StatusCodeMapper
                    .mapStatusCodeToErrorMessage(
                        response.code(),
                        TransactionOperation.STATUS_CHECK
                    )
                    ?: ChipDnaMobileErrorCode.GeneralError.errorString

                return Result.failure(Exception(errorText))
            }


        } catch (e: Exception) {
            // Any exception thrown while calling or reading the response is logged and returned as
            // the failure unchanged, so callers see its original type.
            Timber.e("Get device status failed with exception: ${e.localizedMessage}")
            return Result.failure(e)
        }
    }

    suspend fun getConfigurationStatus(
        paymentsApiKey: String,
        terminalStatus: Boolean? = null,
        applicationIdentifier: Boolean? = null,
        merchantDisplayName: Boolean? = null,
        deviceEstateStatus: Boolean? = null,
        featureSupport: Boolean? = null,
        availableCurrencies: Boolean? = null
    ): Result<ResponseConfigStatus> {
        try {
            val response = api.v1StatusConfigurationGet(
                authorizationHeaders(paymentsApiKey),
                terminalStatus,
                applicationIdentifier,
                merchantDisplayName,
                deviceEstateStatus,
                featureSupport,
                availableCurrencies
            )

            if (response.isSuccessful) {
                // The GUID is saved only when both terminalStatus and its posGuid are present.
                // Otherwise the previously stored value is left as it was, and the Result is still
                // a success.
                return response.body()?.let { configStatus ->
                    configStatus.terminalStatus?.posGuid?.let { posGuid ->
                        smartPosProperties.setPosGuid(posGuid)
                    }

                    // The GUID has already been stored before this success is returned.
                    Result.success(configStatus)
                } ?: Result.failure(Exception("Received null configuration status response"))
            } else {
                val errorBodyString = readResponseErrorBody(response)
                logTransportConflictIfPresent(
                    response.code(),
                    errorBodyString,
                    "StatusRepository.getConfigurationStatus"
                )

                val errorText = StatusCodeMapper
                    .mapStatusCodeToErrorMessage(
                        response.code(),
                        TransactionOperation.STATUS_CHECK
                    )
                    ?: ChipDnaMobileErrorCode.GeneralError.errorString

                return Result.failure(Exception(errorText))
            }


        } catch (e: Exception) {
            Timber.e("Get configuration status failed with exception: ${e.localizedMessage}")
            return Result.failure(e)
        }
    }

    /**
     * Same flow as getDeviceStatus; the three flags are forwarded unchanged and default to null.
     */
    suspend fun getProcessingServiceStatus(
        paymentsApiKey: String,
        processingServiceStatus: Boolean? = null,
        requestQueueStatus: Boolean? = null,
        testPaymentPlatform: Boolean? = null
    ): Result<ResponseProcessingServiceStatus> {
        try {
            val response = api.v1StatusProcessingServiceGet(
                authorizationHeaders(paymentsApiKey),
                processingServiceStatus,
                requestQueueStatus,
                testPaymentPlatform
            )

            if (response.isSuccessful) {
                return response.body()?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Received null processing service status response"))
            } else {
                val errorBodyString = readResponseErrorBody(response)
                logTransportConflictIfPresent(
                    response.code(),
                    errorBodyString,
                    "StatusRepository.getProcessingServiceStatus"
                )

                val errorText = StatusCodeMapper
                    .mapStatusCodeToErrorMessage(
                        response.code(),
                        TransactionOperation.STATUS_CHECK
                    )
                    ?: ChipDnaMobileErrorCode.GeneralError.errorString

                return Result.failure(Exception(errorText))
            }
        } catch (e: Exception) {
            Timber.e("Get processing service status failed with exception: ${e.localizedMessage}")
            return Result.failure(e)
        }
    }

    /**
     * Takes no query flags; apart from that it follows the same success, empty-body and
     * error-mapping path as the other status calls.
     */
    suspend fun getApplicationUpdateStatus(
        paymentsApiKey: String
    ): Result<ResponseApplicationUpdateStatus> {
        try {
            val response = api.v1StatusApplicationUpdateGet(authorizationHeaders(paymentsApiKey))
            if (response.isSuccessful) {
                return response.body()?.let {
                    Result.success(it)
                } ?: Result.failure(Exception("Received null application update status response"))
            } else {
                val errorBodyString = readResponseErrorBody(response)
                logTransportConflictIfPresent(
                    response.code(),
                    errorBodyString,
                    "StatusRepository.getApplicationUpdateStatus"
                )

                val errorText = StatusCodeMapper
                    .mapStatusCodeToErrorMessage(
                        response.code(),
                        TransactionOperation.STATUS_CHECK
                    )
                    ?: ChipDnaMobileErrorCode.GeneralError.errorString

                return Result.failure(Exception(errorText))
            }
        } catch (e: Exception) {
            Timber.e("Get application update status failed with exception: ${e.localizedMessage}")
            return Result.failure(e)
        }
    }

    /**
     * Reports through callbacks instead of a Result. An exception thrown from inside onSuccess is
     * also caught below and leads to onFailure being called as well.
     */
    suspend fun checkHealth(
        paymentsApiKey: String,
        onSuccess: (HealthResponse) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        try {
            // Only the API call is bounded by TIMEOUT_MS. If it runs longer, withTimeout throws
            // TimeoutCancellationException, which the catch block handles.
            val response =
                withTimeout(TIMEOUT_MS) {
                    api.v1HealthGet(authorizationHeaders(paymentsApiKey))
                }
            // A 200 response with no body falls into the else branch. The mapper is then given
            // 200, and a null mapping yields the general error text.
            if (response.isSuccessful && response.body() != null) {
                onSuccess(response.body()!!)
            } else {
                val errorBodyString = readResponseErrorBody(response)
                logTransportConflictIfPresent(
                    response.code(),
                    errorBodyString,
                    "StatusRepository.checkHealth"
                )

                // Health checks use their own code mapping rather than the STATUS_CHECK operation
                // used by the other calls.
                val errorText = StatusCodeMapper
                    .mapHealthCheckCodeToErrorMessage(response.code())
                    ?: ChipDnaMobileErrorCode.GeneralError.errorString

                onFailure(
                    Exception(errorText)
                )
            }
        } catch (e: Exception) {
            // Covers timeouts as well: any failure is reported as a lost connection
            Timber.w("Health check failed: ${e.localizedMessage}")
            // Whatever the cause, the caller only ever gets the ConnectionFailed message, and the
            // original exception text appears only in the warning log.
            onFailure(Exception(PaymentDeviceErrorCode.ConnectionFailed.errorString))
        }
    }

    /**
     * For a key "abc", this yields the single header Authorization: Bearer abc.
     */
    private fun authorizationHeaders(paymentsApiKey: String): Map<String, String> {
        return mapOf("Authorization" to "Bearer $paymentsApiKey")
    }

    companion object {
        /**
         * Five seconds, used only by checkHealth; the other status calls have no timeout of their
         * own.
         */
        private const val TIMEOUT_MS: Long = 5000

    }
}
