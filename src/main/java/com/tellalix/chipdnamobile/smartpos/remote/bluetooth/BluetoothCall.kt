/*
 * Turns an OkHttp request into a Bluetooth exchange with a named payment device and turns the
 * device's reply back into an OkHttp Response, so callers can use the Call interface as if it were
 * HTTP. execute blocks on the shared scope's context, and enqueue launches on that scope and
 * reports through the Callback. Both go through executeRequest, which gets or reconnects a
 * BluetoothHttpClient under a mutex, sends method, path and query, JSON-encoded headers and a
 * UTF-8 body, then maps the reply to a status and JSON body. Exceptions become synthetic error
 * responses instead of being thrown. Non-2xx JSON bodies for transaction paths are cut down to a
 * fixed set of transaction fields.
 */
package com.tellalix.chipdnamobile.smartpos.remote.bluetooth

import com.tellalix.chipdnamobile.BluetoothConnectionManager
import com.tellalix.chipdnamobile.BluetoothHttpClient
import com.tellalix.chipdnamobile.ChipDnaMobileInitialisationException
import com.tellalix.chipdnamobile.PaymentDeviceErrorCode
import com.tellalix.chipdnamobile.TransactionActivityProvider
import com.tellalix.chipdnamobile.TransactionUpdate
import com.tellalix.chipdnamobile.smartpos.remote.utils.CardReadResponseWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import okio.Timeout
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the OkHttp [Call] interface for Bluetooth communication.
 */
class BluetoothCall(
    private val request: Request,
    private val connectionManager: BluetoothConnectionManager,
    private val deviceName: String,
    private val forceConnection: Boolean,
    private val activityProvider: TransactionActivityProvider?,
    private val scope: CoroutineScope
) : Call {

    /**
     * Makes each instance single-use: compareAndSet lets only the first execute or enqueue
     * through, and any later call fails the check with IllegalStateException.
     */
    private val executed = AtomicBoolean(false)
    /**
     * Read at several points along the request path. cancel only sets this flag and does not
     * interrupt a Bluetooth send that is already running.
     */
    private val canceled = AtomicBoolean(false)

    /**
     * Assigned once in ensureConnected. Volatile so the first isInitialized check, made outside
     * the lock, sees a value written from another thread.
     */
    @Volatile
    private lateinit var httpClient: BluetoothHttpClient
    /**
     * Guards both the first client lookup and reconnects, so coroutines sharing this call never
     * connect twice. Each clone gets its own mutex.
     */
    private val connectionMutex = Mutex()

    override fun request(): Request = request

    override fun execute(): Response {
        check(executed.compareAndSet(false, true)) { "Already executed" }
        if (canceled.get()) throw IOException("Canceled")

        Timber.d("$TAG: Executing request: ${request.method} ${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" } ?: ""}")

        // Blocks the calling thread until the exchange finishes. A cancel after this point
        // surfaces as an IOException("Canceled") inside executeRequest, which toErrorResponse maps
        // to a 503 "Service Unavailable" response instead of a thrown exception.
        return runBlocking(scope.coroutineContext) {
            try {
                executeRequest()
            } catch (e: Exception) {
                Timber.e("$TAG: Request failed with exception: ${e.message}")
                toErrorResponse(request, e)
            }
        }
    }

    override fun enqueue(responseCallback: Callback) {
        check(executed.compareAndSet(false, true)) { "Already executed" }

        // onFailure is used only when the call is already canceled at launch. Other errors arrive
        // through onResponse as synthetic error responses. If cancel happens mid-flight, neither
        // callback is invoked.
        scope.launch {
            try {
                if (canceled.get()) {
                    responseCallback.onFailure(this@BluetoothCall, IOException("Canceled"))
                    return@launch
                }

                val response = executeRequest()
                if (!canceled.get()) {
                    responseCallback.onResponse(this@BluetoothCall, response)
                }
            } catch (e: Exception) {
                if (!canceled.get()) {
                    Timber.e("$TAG: Request failed with exception: ${e.message}")
                    val errorResponse = toErrorResponse(request, e)
                    responseCallback.onResponse(this@BluetoothCall, errorResponse)
                }
            }
        }
    }

    /**
     * Sets the flag only. A running exchange notices it at the next check in executeRequest or
     * before a callback is delivered.
     */
    override fun cancel() {
        canceled.set(true)
    }

    override fun isExecuted(): Boolean = executed.get()

    override fun isCanceled(): Boolean = canceled.get()

    /**
     * No deadline is applied here. How long a call takes depends entirely on the Bluetooth client.
     */
    override fun timeout(): Timeout = Timeout.NONE

    /**
     * Builds a new, unexecuted call from the same request and dependencies, with fresh flags,
     * client field and mutex.
     */
    override fun clone(): Call {
        return BluetoothCall(
            request = request,
            connectionManager = connectionManager,
            deviceName = deviceName,
            forceConnection = forceConnection,
            activityProvider = activityProvider,
            scope = scope
        )
    }

    private suspend fun executeRequest(): Response {
        // Cancellation is checked both before and after connecting, because connecting may take a
        // while and the call can be canceled in between.
        if (canceled.get()) throw IOException("Canceled")

        ensureConnected()

        if (canceled.get()) throw IOException("Canceled")

        val bluetoothRequest = toBluetoothRequest(request)
        val bluetoothResponse = httpClient.sendHttpRequest(
            method = bluetoothRequest.method,
            endpoint = bluetoothRequest.endpoint,
            headers = bluetoothRequest.headers,
            body = bluetoothRequest.body
        )

        return normalizeResponse(toHttpResponse(request, bluetoothResponse))
    }

    /**
     * Lazily gets the client once, then reconnects it whenever it reports that it is not
     * connected. Each step is checked again inside the lock so that waiting coroutines skip work
     * already done.
     */
    private suspend fun ensureConnected() {
        // Double-checked locking to avoid synchronizing on every call
        if (!::httpClient.isInitialized) {
            connectionMutex.withLock {
                if (!::httpClient.isInitialized) {
                    // activityProvider is passed as null here. The call's own provider is used
                    // only for reconnect notices in toErrorResponse.
                    httpClient = connectionManager.getConnectionByName(
                        deviceName = deviceName,
                        activityProvider = null,
                        forceConnection = forceConnection
                    )
                }
            }
        }

        if (!httpClient.isConnected) {
            Timber.d("$TAG: Not connected, reconnecting to $deviceName")
            connectionMutex.withLock {
                if (!httpClient.isConnected) {
                    httpClient.connect()
                }
            }
        }
    }

    // --- Protocol Transformation ---

    private data class BluetoothRequest(
        val method: String,
        val endpoint: String,
        val headers: String?,
        val body: String?
    )

    private fun toBluetoothRequest(request: Request): BluetoothRequest {
        val method = request.method
        /**
         * Rebuilds the encoded path plus any query, e.g. "/transactions/42?x=1". A query-less URL
         * yields just "/transactions/42".
         */
        val endpoint = "${request.url.encodedPath}${request.url.encodedQuery?.let { "?$it" } ?: ""}"
        /**
         * Headers become one flat JSON object, and for a repeated header name the later value
         * wins. No headers gives null instead of "{}".
         */
        val headers = request.headers.toMap()
            .takeIf { it.isNotEmpty() }
            ?.let { JsonObject(it.mapValues { v -> JsonPrimitive(v.value) }).toString() }
        
        /**
         * Writes the whole body into a buffer and decodes it as UTF-8. A request without a body
         * sends null.
         */
        val body = request.body?.let {
            val buffer = Buffer()
            it.writeTo(buffer)
            buffer.readUtf8()
        }

        return BluetoothRequest(method, endpoint, headers, body)
    }

    private fun toHttpResponse(request: Request, response: BluetoothHttpClient.BluetoothResponse): Response {
        // A failed reply with code -1 becomes 503 and one with code 0 becomes 500. Any other code,
        // including every code on a successful reply, is kept as is.
        val statusCode = if (response.isSuccessful) {
            response.statusCode
        } else {
            when (response.statusCode) {
                -1 -> 503
                0 -> 500
                else -> response.statusCode
            }
        }

        // Card-read wrapping is told the reply is good only when it succeeded with exactly 200. A
        // non-null result takes priority over the raw body.
        val normalizedBody = CardReadResponseWrapper.wrapCardReadResponse(
            request, response.body, response.isSuccessful && statusCode == 200
        )

        // Body precedence: wrapped body, then raw device body, then a JSON error object built from
        // the device's error text, then an empty body.
        val body = when {
            normalizedBody != null -> normalizedBody.toResponseBody(JSON_MEDIA_TYPE.toMediaType())
            response.body != null -> response.body!!.toResponseBody(JSON_MEDIA_TYPE.toMediaType())
            response.error != null -> {
                val errorJson = buildJsonObject {
                    put("error", response.error)
                    put("errorType", "BluetoothError")
                }
                errorJson.toString().toResponseBody(JSON_MEDIA_TYPE.toMediaType())
            }
            else -> "".toResponseBody()
        }

        // Content-Type is always set to JSON here, so every converted response is examined by
        // normalizeResponse.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(statusCode)
            .message(getStatusMessage(statusCode))
            .body(body)
            .addHeader("Content-Type", JSON_MEDIA_TYPE)
            .build()
    }

    private fun toErrorResponse(request: Request, e: Exception): Response {
        // Maps exception type and message to a status, reason text and reconnect-notice flag.
        // Initialisation failures get 1001–1003, chosen by comparing the message with the device
        // error strings.
        val (statusCode, statusMessage, shouldNotify) = when (e) {
            is ChipDnaMobileInitialisationException -> {
                when (e.message) {
                    PaymentDeviceErrorCode.BluetoothNotEnabled.errorString -> 
                        Triple(1002, "Bluetooth Not Enabled", false)
                    PaymentDeviceErrorCode.DeviceNotPaired.errorString -> 
                        Triple(1003, "Device Not Paired", false)
                    else -> Triple(1001, "Device Unreachable", false)
                }
            }
            is SocketTimeoutException -> Triple(408, "Request Timeout", false)
            is IOException -> {
                when {
                    // These substring checks are case-sensitive, and "Bluetooth" is tested first.
                    // They are the only cases that set the notify flag.
                    e.message?.contains("Bluetooth") == true -> Triple(503, "Bluetooth Unavailable", true)
                    e.message?.contains("disconnect") == true -> Triple(503, "Connection Lost", true)
                    else -> Triple(503, "Service Unavailable", false)
                }
            }
            is IllegalStateException -> Triple(500, "Internal Server Error", false)
            else -> Triple(502, "Bad Gateway", false)
        }

        // The reconnect notice goes out only when a provider exists and reports an active
        // transaction for this device.
        if (shouldNotify) {
            activityProvider?.let {
                if (it.isActive(deviceName)) {
                    Timber.d("$TAG: Notifying about reconnection during transaction")
                    it.getCallback(deviceName)?.invoke(TransactionUpdate.AttemptingToReconnect)
                }
            }
        }

        // Uses the exception message, falling back to the status text, plus the exception's simple
        // class name. No Content-Type header is added to these responses.
        val errorJson = buildJsonObject {
            put("error", e.message ?: statusMessage)
            put("errorType", e.javaClass.simpleName)
        }

        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(statusCode)
            .message(statusMessage)
            .body(errorJson.toString().toResponseBody(JSON_MEDIA_TYPE.toMediaType()))
            .build()
    }

    /**
     * Reason phrases for the codes this class produces or expects. Anything else, such as 418 or
     * 1002 passed in here, gives "Unknown".
     */
    private fun getStatusMessage(code: Int): String {
        return when (code) {
            200 -> "OK"
            201 -> "Created"
            204 -> "No Content"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            408 -> "Request Timeout"
            409 -> "Conflict"
            422 -> "Unprocessable Entity"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            else -> "Unknown"
        }
    }

    private fun normalizeResponse(response: Response): Response {
        val contentType = response.header("Content-Type") ?: ""
        // Only 2xx responses, or responses without a JSON content type, pass through untouched. A
        // JSON 404 or 302, for example, goes on to normalizeErrorBody.
        if (!contentType.contains(JSON_MEDIA_TYPE) || (response.isSuccessful && response.code < 400)) {
            return response
        }
        return normalizeErrorBody(response)
    }

    private fun normalizeErrorBody(response: Response): Response {
        // string() consumes the body, so every return below builds a new body from bodyString
        // rather than reusing the original.
        val body = response.body ?: return response
        return try {
            val bodyString = body.string()
            val json = try {
                Json.parseToJsonElement(bodyString)
            } catch (e: Exception) {
                Timber.w("$TAG: Failed to parse error response as JSON: ${e.message}")
                // This return leaves normalizeErrorBody directly, keeping non-JSON text under its
                // original content type.
                return response.newBuilder()
                    .body(bodyString.toResponseBody(body.contentType()))
                    .build()
            }

            // Reduction applies only to object bodies whose URL has a path segment exactly equal
            // to "transactions".
            if (json is JsonObject && response.request.url.pathSegments.contains("transactions")) {
                val essential = extractEssentialTransactionData(json)
                if (essential != null) {
                    Timber.d("$TAG: Normalized error response body with essential transaction data")
                    return response.newBuilder()
                        .body(essential.toString().toResponseBody(body.contentType()))
                        .build()
                }
            }
            
            response.newBuilder()
                .body(bodyString.toResponseBody(body.contentType()))
                .build()
        } catch (e: Exception) {
            Timber.e("$TAG: Error processing response: ${e.message}")
            response
        }
    }

    /**
     * Rebuilds a transaction with fixed keys and defaults. It returns null when no id is found or
     * when any lookup throws, and the caller then keeps the original text.
     */
    private fun extractEssentialTransactionData(json: JsonObject): JsonObject? {
        return try {
            // The first non-null primitive among transactionId, id and transaction_id wins. An
            // empty string is treated the same as no id.
            val transactionId = getJsonString(json["transactionId"])
                ?: getJsonString(json["id"])
                ?: getJsonString(json["transaction_id"])
            
            if (transactionId.isNullOrEmpty()) return null

            // jsonPrimitive throws if the field is an object or array. That exception is caught
            // below and the whole extraction returns null.
            val status = json["status"]?.jsonPrimitive?.contentOrNull
                ?: json["transactionStatus"]?.jsonPrimitive?.contentOrNull
                ?: "UNKNOWN"

            buildJsonObject {
                put("id", transactionId)
                put("status", status)
                put("amount", extractAmount(json))
                // Example: no result fields and status "approved" gives "APPROVED". Status
                // "DECLINED" gives "UNKNOWN".
                put("result", json["result"]?.jsonPrimitive?.contentOrNull
                    ?: json["transactionResult"]?.jsonPrimitive?.contentOrNull
                    ?: if(status.equals("APPROVED", ignoreCase = true)) "APPROVED" else "UNKNOWN")
                // With neither currency key present, the value defaults to "USD".
                put("currency", json["currency"]?.jsonPrimitive?.contentOrNull
                    ?: json["currencyCode"]?.jsonPrimitive?.contentOrNull
                    ?: "USD")

                (json["cardDetails"] as? JsonObject)?.let { cardDetails ->
                    put("cardDetails", buildJsonObject {
                        // Only maskedPan and cardType are copied from cardDetails. Every other
                        // card field is dropped.
                        cardDetails["maskedPan"]?.jsonPrimitive?.contentOrNull?.let { put("maskedPan", it) }
                        cardDetails["cardType"]?.jsonPrimitive?.contentOrNull?.let { put("cardType", it) }
                    })
                }

                json["receiptData"]?.let { put("receiptData", wrapReceiptData(it)) }

                // These four fields are copied unchanged, whatever their JSON type, and only when
                // present.
                json["merchantReference"]?.let { put("merchantReference", it) }
                json["authCode"]?.let { put("authCode", it) }
                json["type"]?.let { put("type", it) }
                json["createdAt"]?.let { put("createdAt", it) }
            }
        } catch (e: Exception) {
            Timber.e("$TAG: Failed to extract essential transaction data: ${e.message}")
            null
        }
    }

    private fun getJsonString(element: JsonElement?): String? {
        if (element == null || element is JsonNull) return null
        return (element as? JsonPrimitive)?.contentOrNull
    }

    /**
     * The first present name wins, even if it cannot be parsed. For example, {"amount":"12.50"}
     * gives 0 without checking transactionAmount. {"amount":{"value":"1250"}} gives 1250, and an
     * object with no value moves on to the next name.
     */
    private fun extractAmount(json: JsonObject): Long {
        for (fieldName in listOf("amount", "transactionAmount", "totalAmount")) {
            val amountElement = json[fieldName] ?: continue
            if (amountElement is JsonPrimitive) {
                return amountElement.longOrNull ?: amountElement.content.toLongOrNull() ?: 0
            } else if (amountElement is JsonObject) {
                val value = amountElement["value"]?.jsonPrimitive
                if (value != null) return value.longOrNull ?: value.content.toLongOrNull() ?: 0
            }
        }
        return 0
    }

    /**
     * Arrays are kept, primitives become one-element arrays, and objects are reduced to the two
     * receipt keys.
     */
    private fun wrapReceiptData(receiptData: JsonElement): JsonElement {
        return when (receiptData) {
            is JsonArray -> receiptData
            is JsonObject -> buildJsonObject {
                // A missing receipt becomes an empty array, and keys other than these two are
                // discarded.
                put("merchantReceipt", receiptData["merchantReceipt"] ?: JsonArray(emptyList()))
                put("customerReceipt", receiptData["customerReceipt"] ?: JsonArray(emptyList()))
            }
            is JsonPrimitive -> JsonArray(listOf(receiptData))
            else -> JsonArray(emptyList())
        }
    }

    /**
     * TAG prefixes every log line, and JSON_MEDIA_TYPE is used both as the response content type
     * and as the substring normalizeResponse looks for.
     */
    companion object {
        private const val TAG = "BluetoothCall"
        private const val JSON_MEDIA_TYPE = "application/json"
    }
}
