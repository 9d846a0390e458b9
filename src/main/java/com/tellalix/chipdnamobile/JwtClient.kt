/*
 * The Tap to Mobile JWT: JwtUtils builds the client-credentials form, JwtClient posts it to the
 * token URL and reads the JSON answer (access_token, expires_in) into a JwtToken, which knows when
 * it expires. A failed request becomes a ChipDnaMobileException: UnsuccessfulHttpRequest for an
 * answer other than 200, ServerError when the server cannot be reached or its answer is unusable.
 */
package com.tellalix.chipdnamobile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class JwtToken(val tokenString: String, private val expiresAtMillis: Long) {
    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAtMillis
}

object JwtUtils {
    /** The provider credentials authenticate the request; the other values are passed when known. */
    fun createRequestBodyMap(
        cloudCommerceUrl: String?,
        clientId: String?,
        providerClientId: String,
        providerClientSecret: String,
        clientSecret: String?,
        countryCode: String?,
    ): Map<String, String> = buildMap {
        put("grant_type", "client_credentials")
        put("client_id", providerClientId)
        put("client_secret", providerClientSecret)
        cloudCommerceUrl?.let { put("audience", it) }
        clientId?.let { put("merchant_client_id", it) }
        clientSecret?.let { put("merchant_client_secret", it) }
        countryCode?.let { put("country_code", it) }
    }
}

class JwtClient {
    @Throws(ChipDnaMobileException::class)
    fun sendFormURLEncodedRequest(body: Map<String, String>, url: String?): JwtToken {
        val form = body.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url ?: throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(form.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw ChipDnaMobileException(ChipDnaMobileErrorCode.UnsuccessfulHttpRequest)
            }
            val answer = Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() }).jsonObject
            val token = answer["access_token"]?.jsonPrimitive?.content
            val expiresIn = answer["expires_in"]?.jsonPrimitive?.longOrNull
            if (token.isNullOrEmpty() || expiresIn == null) {
                throw ChipDnaMobileException(ChipDnaMobileErrorCode.ServerError)
            }
            return JwtToken(token, System.currentTimeMillis() + expiresIn * 1000)
        } catch (e: IOException) {
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.ServerError)
        } catch (e: IllegalArgumentException) {
            // a JSON answer that does not parse, or a JSON value that is not an object
            throw ChipDnaMobileException(ChipDnaMobileErrorCode.ServerError)
        } finally {
            connection?.disconnect()
        }
    }
}
