/*
 * Retrofit interface for device admin calls: reading and updating device settings at one path
 * through GET and POST, and submitting a passcode. Each call takes headers built by the caller and
 * returns the raw Response, so callers must check the status and body themselves.
 */
package com.tellalix.chipdnamobile.smartpos.remote.api

import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminPasscode
import com.tellalix.chipdnamobile.smartpos.remote.model.RequestAdminSettings
import com.tellalix.chipdnamobile.smartpos.remote.model.ResponseAdminSettings
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface AdminApi {
    @GET("v1/devices/settings")
    suspend fun v1AdminSettingsGet(
        @HeaderMap headers: Map<String, String>
    ): Response<ResponseAdminSettings>

    @POST("v1/devices/settings")
    suspend fun v1AdminSettingsPost(
        @HeaderMap headers: Map<String, String>,
        @Body requestAdminSettings: RequestAdminSettings
    ): Response<ResponseAdminSettings>

    /**
     * Response<Unit> carries no usable body, so success rests on the status code alone.
     */
    @POST("v1/devices/passcode")
    suspend fun v1AdminPasscodePost(
        @HeaderMap headers: Map<String, String>,
        @Body requestAdminPasscode: RequestAdminPasscode
    ): Response<Unit>
}
