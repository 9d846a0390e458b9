/*
 * Retrofit interface for read-only status calls covering the device, its configuration, the
 * processing service, application updates and health. Each one is a suspend GET that takes a
 * header map and returns the raw Response for the caller to inspect.
 */
package com.tellalix.chipdnamobile.smartpos.remote.api

import com.tellalix.chipdnamobile.smartpos.remote.model.HealthResponse
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseApplicationUpdateStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseConfigStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseDeviceStatus
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseProcessingServiceStatus
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

interface StatusApi {
    /**
     * Each Boolean flag defaults to null, and Retrofit leaves out null query parameters, so a call
     * with only headers sends no query string. Passing versionInformation = true adds
     * version_information=true.
     */
    @GET("v1/status/device")
    suspend fun v1StatusDeviceGet(
        @HeaderMap headers: Map<String, String>,
        @Query("device_status") deviceStatus: Boolean? = null,
        @Query("version_information") versionInformation: Boolean? = null,
        @Query("environment") environment: Boolean? = null
    ): Response<ResponseDeviceStatus>

    /**
     * Six optional flags, each left out when null. For example, featureSupport = true with
     * availableCurrencies = false sends feature_support=true&available_currencies=false.
     */
    @GET("v1/status/configuration")
    suspend fun v1StatusConfigurationGet(
        @HeaderMap headers: Map<String, String>,
        @Query("terminal_status") terminalStatus: Boolean? = null,
        @Query("application_identifier") applicationIdentifier: Boolean? = null,
        @Query("merchant_display_name") merchantDisplayName: Boolean? = null,
        @Query("device_estate_status") deviceEstateStatus: Boolean? = null,
        @Query("feature_support") featureSupport: Boolean? = null,
        @Query("available_currencies") availableCurrencies: Boolean? = null
    ): Response<ResponseConfigStatus>

    @GET("v1/status/processing-service")
    suspend fun v1StatusProcessingServiceGet(
        @HeaderMap headers: Map<String, String>,
        @Query("processing_service_status") processingServiceStatus: Boolean? = null,
        @Query("request_queue_status") requestQueueStatus: Boolean? = null,
        @Query("test_payment_platform") testPaymentPlatform: Boolean? = null
    ): Response<ResponseProcessingServiceStatus>

    /**
     * This path sits under v1/application, not v1/status like the other status calls.
     */
    @GET("v1/application/status")
    suspend fun v1StatusApplicationUpdateGet(
        @HeaderMap headers: Map<String, String>
    ): Response<ResponseApplicationUpdateStatus>

    /**
     * Takes no query options; only the headers are sent.
     */
    @GET("v1/health")
    suspend fun v1HealthGet(
        @HeaderMap headers: Map<String, String>
    ): Response<HealthResponse>
}
