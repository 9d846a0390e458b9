/*
 * Wraps the admin settings and passcode calls to AdminApi and turns every outcome into a Result,
 * so no exception escapes to the caller. getSettings and setSettings share handleSettingsResponse,
 * which gives success only for a successful status with a non-null body, and
 * AdminRequestFailedException otherwise. setPasscode also tries to decode a 400 body as
 * AdminPasscodeError, so that a refused passcode becomes AdminPasscodeRefusedException. Each call
 * builds its bearer header from the key it is given, and nothing is kept between calls beyond the
 * API and the decoder.
 */
package com.tellalix.chipdnamobile.smartpos.domain.repository

import com.tellalix.chipdnamobile.ChipDnaMobileErrorCode
import com.tellalix.chipdnamobile.ConfigurationErrorCode
import com.tellalix.chipdnamobile.StatusCodeMapper
import com.tellalix.chipdnamobile.TransactionErrorCode
import com.tellalix.chipdnamobile.smartpos.domain.IAdminRepository
import com.tellalix.chipdnamobile.smartpos.domain.model.AdminPasscodeRefusedException
import com.tellalix.chipdnamobile.smartpos.domain.model.AdminRequestFailedException
import com.tellalix.chipdnamobile.smartpos.remote.api.AdminApi
import com.tellalix.chipdnamobile.smartpos.remote.model.AdminPasscodeError
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminPasscode
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminSettings
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseAdminSettings
import com.tellalix.chipdnamobile.smartpos.remote.model.logTransportConflictIfPresent
import kotlinx.serialization.json.Json
import retrofit2.Response
import timber.log.Timber

/**
 * Thin transport wrapper around the v1 admin endpoints.
 *
 * The caller supplies the payments API key and the repository builds the
 * `Authorization: Bearer …` header.
 */
class AdminRepository(private val api: AdminApi) : IAdminRepository {
    /**
     * ignoreUnknownKeys lets an error body that carries extra fields still decode into
     * AdminPasscodeError instead of failing and dropping to the generic error.
     */
    private val errorJson = Json { ignoreUnknownKeys = true }

    override suspend fun getSettings(paymentsApiKey: String): Result<ResponseAdminSettings> {
        return try {
            val response = api.v1AdminSettingsGet(buildAuthHeaders(paymentsApiKey))
            // STATUS_CHECK here and CONFIGURE in setSettings only change how StatusCodeMapper
            // words a non-404 error status; success handling is the same for both.
            handleSettingsResponse(response, "AdminRepository.getSettings", StatusCodeMapper.TransactionOperation.STATUS_CHECK)
        } catch (e: Exception) {
            Timber.e("Get admin settings failed with exception: ${e.localizedMessage}")
            // Network, serialization and any other exception thrown by the call are returned
            // unchanged as the failure, not mapped to an error message.
            Result.failure(e)
        }
    }

    override suspend fun setSettings(paymentsApiKey: String, request: RequestAdminSettings): Result<ResponseAdminSettings> {
        return try {
            val response = api.v1AdminSettingsPost(buildAuthHeaders(paymentsApiKey), request)
            handleSettingsResponse(response, "AdminRepository.setSettings", StatusCodeMapper.TransactionOperation.CONFIGURE)
        } catch (e: Exception) {
            Timber.e("Set admin settings failed with exception: ${e.localizedMessage}")
            Result.failure(e)
        }
    }

    override suspend fun setPasscode(paymentsApiKey: String, newPasscode: String): Result<Unit> {
        return try {
            val response = api.v1AdminPasscodePost(
                buildAuthHeaders(paymentsApiKey),
                RequestAdminPasscode(newPasscode),
            )
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The error body is read once and used both for the conflict log and for the 400
                // parse below.
                val body = readResponseErrorBody(response)
                logTransportConflictIfPresent(response.code(), body, "AdminRepository.setPasscode")
                // A 400 response may carry a structured AdminPasscodeError body.
                val passcodeError = if (response.code() == 400) parsePasscodeError(body) else null
                // Any status other than 400, or a 400 whose body is blank or not valid
                // AdminPasscodeError JSON, falls to the generic mapped message; for example, 400
                // with an empty body gives AdminRequestFailedException.
                if (passcodeError != null) {
                    Timber.w("Admin passcode refused: ${passcodeError.code.value}")
                    Result.failure(AdminPasscodeRefusedException(passcodeError.code, passcodeError.error))
                } else {
                    Result.failure(
                        AdminRequestFailedException(
                            mapErrorMessage(response.code(), StatusCodeMapper.TransactionOperation.CONFIGURE),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e("Set admin passcode failed with exception: ${e.localizedMessage}")
            Result.failure(e)
        }
    }

    private fun handleSettingsResponse(
        response: Response<ResponseAdminSettings>,
        tag: String,
        operation: StatusCodeMapper.TransactionOperation,
    ): Result<ResponseAdminSettings> {
        return if (response.isSuccessful) {
            val settings = response.body()
            // A successful status with no body, for example 204, still counts as a failure and is
            // reported as ServerResponseError.
            if (settings != null) {
                Result.success(settings)
            } else {
                Timber.e("$tag: received a null admin settings response")
                Result.failure(AdminRequestFailedException(TransactionErrorCode.ServerResponseError.errorString))
            }
        } else {
            val body = readResponseErrorBody(response)
            logTransportConflictIfPresent(response.code(), body, tag)
            Result.failure(AdminRequestFailedException(mapErrorMessage(response.code(), operation)))
        }
    }

    private fun parsePasscodeError(body: String?): AdminPasscodeError? {
        // A null or blank body returns null without trying to decode, so the caller uses the
        // generic error path.
        if (body.isNullOrBlank()) return null
        return try {
            errorJson.decodeFromString(AdminPasscodeError.serializer(), body)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For example, 404 always yields AdminSettingsNotSupported whatever the operation; 500 yields
     * StatusCodeMapper's message for that operation, or GeneralError when the mapper returns null.
     */
    private fun mapErrorMessage(
        code: Int,
        operation: StatusCodeMapper.TransactionOperation,
    ): String = when (code) {
        // 404 means the admin endpoints are not available for this user.
        404 -> ConfigurationErrorCode.AdminSettingsNotSupported.errorString
        else -> StatusCodeMapper.mapStatusCodeToErrorMessage(code, operation)
            ?: ChipDnaMobileErrorCode.GeneralError.errorString
    }

    private fun buildAuthHeaders(paymentsApiKey: String): Map<String, String> =
        mapOf("Authorization" to "Bearer $paymentsApiKey")
}
