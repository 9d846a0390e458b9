/*
 * Carries HTTP-style requests to one remote device over an RFCOMM Bluetooth socket, framing each
 * JSON message with a blank line and matching each response to its request by id. connect opens
 * the socket, marks the client connected, registers a receiver for adapter, ACL and bond events,
 * and starts a listener coroutine that splits incoming bytes into frames and completes the pending
 * deferred for each response. sendHttpRequest runs one exchange at a time under sendMutex: it
 * registers a deferred in pendingRequests, writes the message and waits for the reply. Every kind
 * of link loss ends in cleanup, which fails outstanding requests, closes the streams and, unless
 * disconnect was called, starts a reconnection loop. connectMutex keeps connect and the teardown
 * from interleaving.
 */
package com.tellalix.chipdnamobile

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import timber.log.Timber

/**
 * statusCallback receives (true, null) on every successful connect and (false, ConnectionFailed)
 * when a reconnection loop gives up; activityProvider supplies the per-device update callback and
 * the activity check used while reconnecting.
 */
internal class BluetoothHttpClient(
    private val context: Context,
    private val deviceAddress: String,
    private val serviceUuid: UUID,
    private var statusCallback: ((Boolean, PaymentDeviceErrorCode?) -> Unit)? = null,
    private val activityProvider: TransactionActivityProvider? = null
) {
    companion object {
        /**
         * Default Json output escapes newlines inside strings and adds no line breaks, so this
         * blank line cannot appear inside an encoded message and can safely end each frame.
         */
        private const val MESSAGE_DELIMITER = "\n\n"
        /**
         * Upper bound for a single read; one message may arrive over several reads and is
         * reassembled in messageBuffer.
         */
        private const val BUFFER_SIZE = 8192
        /**
         * How long sendHttpRequest waits for the matching response before returning a TimeOut
         * error.
         */
        private const val REQUEST_TIMEOUT_MS = 55000L
        private const val HEALTH_TIMEOUT_MS = 60000L

        /**
         * Pause after sending DISCONNECT before teardown, and before the first reconnection
         * attempt.
         */
        private const val SHORT_DELAY_MS = 100L
        private const val BASE_RECONNECT_DELAY_MS = 2000L
        /**
         * Used both as the per-read timeout and as the maximum age of a partly received message.
         */
        private const val MESSAGE_COMPLETION_TIMEOUT_MS = 5000L
        /**
         * Consecutive decode failures allowed before the link is dropped; any successful decode
         * resets the count.
         */
        private const val MAX_MALFORMED_MESSAGES = 3
    }

    /**
     * Fallback receiver for the AttemptingToReconnect update, used only when activityProvider
     * yields no callback for deviceAddress.
     */
    private var transactionCallback: ((TransactionUpdate) -> Unit)? = null

    /**
     * The new callback applies to later connects and to a later abandoned reconnection.
     */
    internal fun updateStatusCallback(callback: ((Boolean, PaymentDeviceErrorCode?) -> Unit)?) {
        statusCallback = callback
    }

    /**
     * Null when the device has no Bluetooth adapter; connect then fails with ConnectionFailed.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * socket and both streams are set together by connect and cleared together by cleanupInternal.
     */
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Held for a whole request/response exchange, so sendHttpRequest callers wait for each other,
     * each for up to REQUEST_TIMEOUT_MS.
     */
    private val sendMutex = Mutex()
    /**
     * Held by connect and cleanupInternal so a socket is never opened while another teardown is in
     * progress.
     */
    private val connectMutex = Mutex()

    /**
     * Unknown fields in incoming messages are ignored instead of raising a SerializationException,
     * which would count as a malformed message.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    @Volatile
    private var isShutdown = false

    /**
     * Guards writes to connected together with the status callback that accompanies them.
     */
    private val connectionStateMutex = Mutex()

    /**
     * Read without the lock by the listener loop and sendHttpRequest; written only through
     * setConnectionState.
     */
    private var connected = false
    /**
     * Only disconnect sets this to false; after that cleanup never starts reconnection and a
     * running loop stops at its next check.
     */
    @Volatile
    private var shouldReconnect = true

    /**
     * Set when a reconnection loop announces itself and reset by cleanupInternal, so each new loop
     * emits AttemptingToReconnect at most once.
     */
    @Volatile
    internal var isReconnecting: Boolean = false

    /**
     * SupervisorJob keeps a failing child (listener, PONG send, teardown, reconnection) from
     * cancelling its siblings.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var reconnectJob: Job? = null

    /**
     * Keyed by message id: sendHttpRequest adds and removes entries, the listener completes them,
     * and cleanupInternal fails whatever is left.
     */
    private val pendingRequests = ConcurrentHashMap<String, CompletableDeferred<BluetoothMessage>>()

    /**
     * Replaced by each startMessageListener call; cancelled and awaited by cleanupInternal.
     */
    private var listenerJob: Job? = null

    private var malformedCount = 0

    /**
     * Arrival time of the first chunk of the message currently being assembled; 0 after a frame is
     * taken out with nothing left over, or after teardown.
     */
    private var bufferStartTime: Long = 0

    /**
     * Returns at once if already connected. Otherwise it opens an RFCOMM socket to deviceAddress
     * for serviceUuid on the IO dispatcher, publishes the socket and streams, sets connected
     * (firing statusCallback(true, null)), registers the state receiver and starts the listener.
     * Any failure surfaces as BluetoothConnectionException with ConnectionFailed, which the
     * reconnection loop and sendHttpRequest both catch.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun connect() {
        connectMutex.withLock {
            if (connected) {
                return
            }

            withContext(Dispatchers.IO) {
                val adapter = bluetoothAdapter
                    ?: throw BluetoothConnectionException(PaymentDeviceErrorCode.ConnectionFailed.errorString)
                val device = adapter.getRemoteDevice(deviceAddress)
                val newSocket = device.createRfcommSocketToServiceRecord(serviceUuid)
                try {
                    newSocket.connect()
                } catch (e: IOException) {
                    // The unconnected socket is closed before rethrowing, and close errors are
                    // swallowed so the caller sees the connect failure itself.
                    runCatching {
                        newSocket.close()
                    }
                    throw BluetoothConnectionException(PaymentDeviceErrorCode.ConnectionFailed.errorString, e)
                }
                socket = newSocket
                inputStream = newSocket.inputStream
                outputStream = newSocket.outputStream
                // The listener loop only runs while connected, so the state is set first
                setConnectionState(true)
                // Registered once per connection and unregistered in cleanupInternal, so each
                // connect pairs with one teardown.
                registerStateReceiver()
                startMessageListener()
            }
        }
    }

    /**
     * Never throws for request failures: timeouts, connection errors and other exceptions all come
     * back as a BluetoothResponse with isSuccessful false and statusCode -1. It connects on demand
     * when not connected, and the whole exchange, including that connect, runs under sendMutex.
     */
    suspend fun sendHttpRequest(
        method: String,
        endpoint: String,
        headers: String?,
        body: String?
    ): BluetoothResponse {
        return sendMutex.withLock {
            try {
                if (!connected) {
                    connect()
                }

                // headers must be a JSON object whose values are read with getString, so
                // {"Accept":"text/plain"} becomes a one-entry map; text that fails to parse is
                // logged and the request goes out with no headers rather than failing.
                val headersMap = headers?.let {
                    try {
                        val jsonObj = JSONObject(it)
                        val map = mutableMapOf<String, String>()
                        jsonObj.keys().forEach { key ->
                            map[key] = jsonObj.getString(key)
                        }
                        map
                    } catch (e: Exception) {
                        Timber.w("Failed to parse headers JSON: $it")
                        null
                    }
                }

                // The listener finds the waiting deferred through this id, which the peer echoes
                // in its response.
                val requestId = "req_${System.currentTimeMillis()}"
                // Matched case-insensitively, so "get" works; any other verb, such as "HEAD", is
                // sent as POST.
                val httpMethod = when (method.uppercase()) {
                    "GET" -> HttpMethod.GET
                    "POST" -> HttpMethod.POST
                    "PUT" -> HttpMethod.PUT
                    "PATCH" -> HttpMethod.PATCH
                    "DELETE" -> HttpMethod.DELETE
                    else -> HttpMethod.POST
                }
                val message = BluetoothMessage(
                    id = requestId,
                    type = MessageType.REQUEST,
                    method = httpMethod,
                    endpoint = endpoint,
                    headers = headersMap,
                    body = body
                )

                Timber.d("BluetoothHttpClient: Sending $method $endpoint")

                // Registered before the message is written so a reply that arrives immediately
                // still finds its deferred.
                val responseDeferred = CompletableDeferred<BluetoothMessage>()
                pendingRequests[requestId] = responseDeferred

                try {
                    sendMessage(message)
                    // On expiry withTimeout throws TimeoutCancellationException, which the outer
                    // catch turns into a TimeOut error response.
                    val response = withTimeout(REQUEST_TIMEOUT_MS) {
                        responseDeferred.await()
                    }

                    when (response.type) {
                        MessageType.RESPONSE -> {
                            // A RESPONSE without a status counts as 200; 200..399 is success, so
                            // 302 succeeds while 404 fails, keeping the body and using the peer's
                            // error or "HTTP 404 error".
                            val statusCode = response.statusCode ?: 200
                            val isSuccessful = statusCode in 200..399
                            BluetoothResponse(
                                isSuccessful = isSuccessful,
                                statusCode = statusCode,
                                body = response.body,
                                error = if (isSuccessful) null else (response.error
                                    ?: "HTTP $statusCode error")
                            )
                        }

                        MessageType.ERROR -> {
                            // An ERROR message is always a failure; its status is -1 when the peer
                            // gives none.
                            val statusCode = response.statusCode ?: -1
                            BluetoothResponse(
                                isSuccessful = false,
                                statusCode = statusCode,
                                body = response.body,
                                error = response.error ?: "Unknown error"
                            )
                        }

                        else -> {
                            // Any other type carrying this id, such as a PONG, is reported as a
                            // failure with no body.
                            BluetoothResponse(
                                isSuccessful = false,
                                statusCode = -1,
                                body = null,
                                error = "Unexpected response type: ${response.type}"
                            )
                        }
                    }
                } finally {
                    // Removed on every path so a late response for a timed-out request finds no
                    // entry and is dropped.
                    pendingRequests.remove(requestId)
                }
            } catch (e: TimeoutCancellationException) {
                Timber.e("Request timeout for $method $endpoint")
                BluetoothResponse(
                    isSuccessful = false,
                    statusCode = -1,
                    body = null,
                    error = PaymentDeviceErrorCode.TimeOut.errorString
                )
            } catch (e: BluetoothConnectionException) {
                // Covers a failed connect, a failed write in sendMessage, and a deferred that
                // cleanupInternal failed while this request was waiting.
                Timber.e(e, "Bluetooth request failed")
                BluetoothResponse(
                    isSuccessful = false,
                    statusCode = -1,
                    body = null,
                    error = e.message
                )
            } catch (e: Exception) {
                Timber.e(e, "Unexpected error in bluetooth request")
                BluetoothResponse(
                    isSuccessful = false,
                    statusCode = -1,
                    body = null,
                    error = e.message ?: "Unknown error"
                )
            }
        }
    }

    /**
     * Encodes the message, appends the delimiter and writes the UTF-8 bytes in one write followed
     * by a flush. Every failure, including encoding errors, is rethrown as
     * BluetoothConnectionException so callers handle a single type. It takes no lock itself; the
     * PING reply and DISCONNECT call it outside sendMutex.
     */
    private suspend fun sendMessage(message: BluetoothMessage) {
        withContext(Dispatchers.IO) {
            try {
                val jsonString = json.encodeToString(BluetoothMessage.serializer(), message)
                val messageWithDelimiter = "$jsonString$MESSAGE_DELIMITER"

                val messageBytes = messageWithDelimiter.toByteArray(Charsets.UTF_8)
                outputStream?.write(messageBytes)
                outputStream?.flush()
            } catch (e: Exception) {
                throw BluetoothConnectionException("Failed to send message: ${e.message}", e)
            }
        }
    }

    /**
     * Cancels any earlier listener and launches a loop that reads while the coroutine is active
     * and connected is true. Each read is decoded as UTF-8 and appended to messageBuffer; every
     * complete frame before a delimiter goes to processIncomingMessage in arrival order. An
     * IOException triggers cleanup unless the listener was cancelled (cleanupInternal closes the
     * socket itself); any other exception just ends the loop.
     */
    internal fun startMessageListener() {
        listenerJob?.cancel()
        listenerJob = scope.launch {
            val buffer = ByteArray(BUFFER_SIZE)
            val messageBuffer = StringBuilder()
            // Bytes of a character split across reads are kept here until the rest arrives.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
            val pendingBytes = ByteBuffer.allocate(BUFFER_SIZE + 8)
            val decodedChars = CharBuffer.allocate(BUFFER_SIZE + 8)

            try {
                while (isActive && connected) {
                    val stream = inputStream ?: continue

                    // A blocking read cannot be timed out; the message completion time is
                    // checked below when a chunk arrives
                    val bytesRead = stream.read(buffer)
                    if (bytesRead > 0) {
                        pendingBytes.put(buffer, 0, bytesRead)
                        pendingBytes.flip()
                        decoder.decode(pendingBytes, decodedChars, false)
                        pendingBytes.compact()
                        decodedChars.flip()
                        val chunk = decodedChars.toString()
                        decodedChars.clear()
                        val currentTime = System.currentTimeMillis()
                        // A chunk that starts a new message stamps the buffer start time.
                        if (messageBuffer.isEmpty()) {
                            bufferStartTime = currentTime
                        }
                        messageBuffer.append(chunk)

                        // Example: a partial chunk at t=1000 and the next at t=7000 give latency
                        // 6000 > 5000, so the whole buffer, new chunk included, is discarded. The
                        // age is only checked when a chunk arrives.
                        val latency = currentTime - bufferStartTime
                        when {
                            latency > MESSAGE_COMPLETION_TIMEOUT_MS -> {
                                Timber.e("BluetoothHttpClient: Message completion timeout after ${MESSAGE_COMPLETION_TIMEOUT_MS}ms, clearing buffer")
                                messageBuffer.clear()
                                bufferStartTime = 0L
                            }

                            else -> {
                                // Messages are framed by a blank line
                                while (messageBuffer.contains(MESSAGE_DELIMITER)) {
                                    // Example: a buffer holding {"a":1} then the delimiter then
                                    // {"b" yields the frame {"a":1} and keeps {"b" for the next
                                    // read.
                                    val delimiterIndex = messageBuffer.indexOf(MESSAGE_DELIMITER)
                                    val messageJson = messageBuffer.substring(0, delimiterIndex)
                                    messageBuffer.delete(
                                        0,
                                        delimiterIndex + MESSAGE_DELIMITER.length
                                    )

                                    // Empty frames, such as extra blank lines between messages,
                                    // are skipped.
                                    if (messageJson.isNotBlank()) {
                                        processIncomingMessage(messageJson)
                                    }
                                    bufferStartTime = if (messageBuffer.isEmpty()) 0L else currentTime
                                }
                            }
                        }

                    }

                }
            } catch (e: java.io.IOException) {
                // A read failure means the link is gone, so teardown runs and reconnection may
                // follow.
                Timber.w("Message listener IO error: ${e.message}")
                if (isActive) {
                    cleanup()
                }
            } catch (e: Exception) {
                // Other exceptions, including the cancellation sent by cleanupInternal, end the
                // loop without starting another teardown.
                Timber.w("Message listener error: ${e.message}")
            }
        }
    }

    /**
     * Decodes one frame on the listener coroutine. RESPONSE and ERROR complete the deferred with
     * the same id; ids with no entry are ignored. A PING is answered with a PONG carrying the same
     * id, and three consecutive decode failures tear the connection down.
     */
    private fun processIncomingMessage(jsonString: String) {
        try {
            val message = json.decodeFromString(BluetoothMessage.serializer(), jsonString)
            // Only consecutive failures count: bad, good, bad leaves the count at 1.
            malformedCount = 0
            when (message.type) {
                MessageType.RESPONSE, MessageType.ERROR -> {
                    // Completing a deferred that is already complete has no effect, so a duplicate
                    // response is ignored.
                    pendingRequests[message.id]?.complete(message)
                }

                MessageType.PING -> {
                    val pongMessage = BluetoothMessage(
                        id = message.id,
                        type = MessageType.PONG
                    )
                    // Sent from its own coroutine so the listener goes back to reading without
                    // waiting for the write.
                    scope.launch {
                        try {
                            sendMessage(pongMessage)
                            Timber.d("BluetoothHttpClient: Responded to server ping")
                        } catch (e: Exception) {
                            Timber.w("Failed to send PONG: ${e.message}")
                        }
                    }
                }

                MessageType.PONG -> {
                    Timber.d("Received PONG response")
                }

                else -> {
                    Timber.d("Received ${message.type} message")
                }
            }
        } catch (e: SerializationException) {
            malformedCount++
            Timber.w("Failed to parse incoming message ($malformedCount/$MAX_MALFORMED_MESSAGES): ${e.message}")

            if (malformedCount >= MAX_MALFORMED_MESSAGES) {
                Timber.e("BluetoothHttpClient: Too many malformed messages ($malformedCount), disconnecting")
                // cleanupInternal resets the count, so a new connection starts from zero.
                cleanup()
            }
        } catch (e: Exception) {
            Timber.w("Failed to parse incoming message: ${e.message}")
        }
    }

    /**
     * Turns off reconnection for good and cancels any running loop. If connected, it sends
     * DISCONNECT on scope, waits SHORT_DELAY_MS so the message can go out, then tears down whether
     * or not the send worked; otherwise it tears down at once. It returns before any of this
     * finishes.
     */
    internal fun disconnect() {
        shouldReconnect = false
        reconnectJob?.cancel()

        if (connected) {
            scope.launch {
                try {
                    val disconnectMessage = BluetoothMessage(
                        id = "disconnect_${System.currentTimeMillis()}",
                        type = MessageType.DISCONNECT
                    )
                    sendMessage(disconnectMessage)
                    Timber.d("BluetoothHttpClient: Sent disconnect message to server")

                    kotlinx.coroutines.delay(SHORT_DELAY_MS)
                } catch (e: Exception) {
                    Timber.w("Failed to send disconnect message: ${e.message}")
                } finally {
                    cleanup()
                }
            }
        } else {
            cleanup()
        }
    }

    /**
     * Reports the flag only; isHealthy also checks the socket and both streams.
     */
    internal fun isConnected(): Boolean {
        return connected
    }

    /**
     * True only when connected, the socket reports itself connected and both streams exist; no
     * data is exchanged with the peer.
     */
    internal suspend fun isHealthy(): Boolean {
        if (!connected) return false

        return try {
            val sock = socket
            sock?.isConnected == true && inputStream != null && outputStream != null
        } catch (e: Exception) {
            Timber.w("Health check failed: ${e.message}")
            false
        }
    }

    /**
     * Only the transition to connected is reported here; loss is reported to statusCallback only
     * when a reconnection loop gives up.
     */
    private suspend fun setConnectionState(connected: Boolean) {
        connectionStateMutex.withLock {
            this.connected = connected
            if (connected) {
                statusCallback?.invoke(true, null)
            }
        }
    }

    /**
     * Set by registerStateReceiver and cleared by unregisterStateReceiver.
     */
    private var stateReceiver: BroadcastReceiver? = null

    /**
     * Non-suspending so the broadcast receiver and the listener can call it; the teardown runs
     * later on scope. Repeated calls each run cleanupInternal, and startReconnection returns early
     * if a loop is already running.
     */
    internal fun cleanup() {
        scope.launch {
            cleanupInternal()
        }
    }

    /**
     * Order matters: clearing connected first makes the listener's loop condition false, the
     * listener is then cancelled, and pending requests are failed so waiting callers
     * return a ConnectionFailed error at once instead of waiting out their timeout. Streams and
     * socket are closed with errors ignored, which ends a blocked read so the listener can be
     * awaited, the receiver is unregistered, counters are reset, and
     * reconnection starts last if still wanted.
     */
    private suspend fun cleanupInternal() {
        connectMutex.withLock {
            setConnectionState(false)

            // Runs in a coroutine separate from the listener, so a listener that called cleanup is
            // not waiting on itself here.
            listenerJob?.cancel()
            pendingRequests.forEach { (_, deferred) ->
                if (!deferred.isCompleted) {
                    deferred.completeExceptionally(
                        BluetoothConnectionException(PaymentDeviceErrorCode.ConnectionFailed.errorString)
                    )
                }
            }
            pendingRequests.clear()
            runCatching {
                inputStream?.close()
            }
            runCatching {
                outputStream?.close()
            }
            runCatching {
                socket?.close()
            }
            listenerJob?.join()

            inputStream = null
            outputStream = null
            socket = null

            unregisterStateReceiver()
            malformedCount = 0
            bufferStartTime = 0L
            // Reset so the reconnection loop started below announces AttemptingToReconnect again.
            isReconnecting = false

            if (shouldReconnect && !connected) {
                startReconnection()
            }
        }

    }

    /**
     * Keeps one loop at a time. It announces AttemptingToReconnect, waits SHORT_DELAY_MS, then
     * calls connect repeatedly with pauses from calculateReconnectDelay until it connects,
     * disconnect is called, or shouldStopReconnecting says stop. A successful connect reports
     * (true, null) through setConnectionState; stopping while still disconnected and still wanted
     * reports (false, ConnectionFailed).
     */
    private fun startReconnection() {
        if (reconnectJob?.isActive == true) {
            return
        }

        reconnectJob = scope.launch {
            Timber.d("BluetoothHttpClient: Starting indefinite reconnection attempts")
            if (!isReconnecting) {
                isReconnecting = true
                // The provider's callback wins; transactionCallback is used only when there is no
                // provider or it returns no callback for deviceAddress.
                activityProvider?.getCallback(deviceAddress)?.invoke(TransactionUpdate.AttemptingToReconnect) ?: transactionCallback?.invoke(
                    TransactionUpdate.AttemptingToReconnect
                )
            }

            kotlinx.coroutines.delay(SHORT_DELAY_MS)

            var attempts = 0
            // Start of the current 10-second window used to decide when to ask whether a
            // transaction is still active.
            var backgroundStartTime = System.currentTimeMillis()
            while (shouldReconnect && !connected) {
                attempts++
                try {
                    Timber.d("BluetoothHttpClient: Attempting reconnection (attempt #$attempts)")
                    connect()
                    Timber.d("BluetoothHttpClient: Reconnection successful after $attempts attempt(s)")
                    break
                } catch (e: Exception) {
                    Timber.w("BluetoothHttpClient: Reconnection attempt #$attempts failed: ${e.message}")

                    // Checked only after a failed attempt, so a successful connect always ends the
                    // loop first.
                    if (shouldStopReconnecting(backgroundStartTime)) {
                        break
                    }

                    // Once a window passes 10 s it restarts at now, so with failures at 2 s, 4 s
                    // and so on the activity check runs about every 10 s rather than after every
                    // failure.
                    backgroundStartTime = resolveStaleTimestamp(backgroundStartTime)

                    val delayMs = calculateReconnectDelay(attempts)
                    kotlinx.coroutines.delay(delayMs)
                }
            }

            // Reached while still wanted only when shouldStopReconnecting found no active
            // transaction; a disconnect ends the loop silently.
            if (shouldReconnect && !connected) {
                Timber.w("BluetoothHttpClient: Reconnection abandoned after $attempts attempt(s) - notifying disconnect")
                statusCallback?.invoke(false, PaymentDeviceErrorCode.ConnectionFailed)
            }
        }
    }

    /**
     * Attempts 1-5 wait 2000 ms; attempts 6-10 add 2000 ms per step, so attempt 6 waits 4000 and
     * attempt 10 waits 12000. From attempt 11 the exponent is capped at 5 and the result at 20000
     * ms; attempt 11 gives multiplier 1*15/10 = 1 in Long arithmetic, so 14000 ms.
     */
    private fun calculateReconnectDelay(attempts: Int): Long = when {
        attempts <= 5 -> BASE_RECONNECT_DELAY_MS
        attempts <= 10 -> BASE_RECONNECT_DELAY_MS + (attempts - 5) * BASE_RECONNECT_DELAY_MS
        else -> {
            val exponent = minOf(attempts - 10, 5)
            val multiplier = (1..exponent).fold(1L) { acc, _ -> acc * 15 / 10 }
            minOf(14000L * multiplier, 20000L)
        }
    }

    /**
     * Stops at once after disconnect. Otherwise it keeps trying for the first 10 s of a window and
     * then asks activityProvider whether deviceAddress has an active transaction; with no provider
     * the answer is taken as active, so the loop never stops on its own.
     */
    private suspend fun shouldStopReconnecting(backgroundStartTime: Long): Boolean {
        when {
            !shouldReconnect -> {
                Timber.d("BluetoothHttpClient: Terminate called - stopping reconnection attempts")
                return true
            }

            System.currentTimeMillis() - backgroundStartTime > 10000 -> {
                val active = activityProvider?.isActive(deviceAddress) ?: true
                if (active) {
                    return false
                } else {
                    Timber.d("BluetoothHttpClient: No active transaction - stopping reconnection attempts")
                    return true
                }
            }

            else -> return false
        }
    }

    /**
     * Example: with a start of 0, now = 10500 returns 10500 and starts a new window, while now =
     * 9000 returns 0 unchanged.
     */
    private fun resolveStaleTimestamp(backgroundStartTime: Long): Long {
        val currentTime = System.currentTimeMillis()
        return when {
            currentTime - backgroundStartTime > 10000 -> currentTime

            else -> backgroundStartTime
        }
    }

    /**
     * Listens for adapter state, ACL connect and disconnect, and bond changes. Adapter off, an ACL
     * disconnect of deviceAddress, and unpairing of deviceAddress all call cleanup, which
     * reconnects if still wanted; the other events only log. A failed registration is logged and
     * the connection continues without the receiver.
     */
    @SuppressLint("MissingPermission")
    internal fun registerStateReceiver() {
        try {
            stateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Intents with no action are ignored.
                    val action = intent.action ?: return

                    when (action) {
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            val state = intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR
                            )
                            when (state) {
                                // Teardown waits for STATE_OFF; STATE_TURNING_OFF only logs.
                                BluetoothAdapter.STATE_OFF -> {
                                    Timber.w("BluetoothHttpClient: Bluetooth adapter turned off - connection lost")
                                    cleanup()
                                }

                                BluetoothAdapter.STATE_TURNING_OFF -> {
                                    Timber.d("BluetoothHttpClient: Bluetooth adapter turning off")
                                }

                                else -> Unit
                            }
                        }

                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            val device = intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                            val deviceAddr = device?.address
                            // Events for other devices are told apart by address and ignored.
                            if (deviceAddr == deviceAddress) {
                                Timber.d("BluetoothHttpClient: Remote device $deviceAddress connected")
                            }
                        }

                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            val device = intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                            val deviceAddr = device?.address
                            if (deviceAddr == deviceAddress) {
                                Timber.w("BluetoothHttpClient: Remote device $deviceAddress disconnected")
                                cleanup()
                            }
                        }

                        BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                            val device = intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                            val deviceAddr = device?.address
                            if (deviceAddr == deviceAddress) {
                                val bondState = intent.getIntExtra(
                                    BluetoothDevice.EXTRA_BOND_STATE,
                                    BluetoothDevice.ERROR
                                )
                                when (bondState) {
                                    BluetoothDevice.BOND_NONE -> {
                                        Timber.w("BluetoothHttpClient: Device $deviceAddress unpaired - connection may be lost")
                                        cleanup()
                                    }

                                    BluetoothDevice.BOND_BONDING -> {
                                        Timber.d("BluetoothHttpClient: Device $deviceAddress bonding in progress")
                                    }

                                    BluetoothDevice.BOND_BONDED -> {
                                        Timber.d("BluetoothHttpClient: Device $deviceAddress bonded/paired")
                                    }

                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }

            val filter = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            }
            context.registerReceiver(stateReceiver, filter)
            Timber.d("BluetoothHttpClient: Registered comprehensive Bluetooth state receiver for device $deviceAddress")
        } catch (e: Exception) {
            Timber.w(e, "Failed to register Bluetooth state receiver")
        }
    }

    /**
     * The reference is cleared in finally, so a second call does nothing;
     * IllegalArgumentException, thrown when the receiver is not registered, is only logged.
     */
    private fun unregisterStateReceiver() {
        val receiver = stateReceiver
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver)
                Timber.d("BluetoothHttpClient: Unregistered comprehensive Bluetooth state receiver")
            } catch (e: IllegalArgumentException) {
                Timber.w("Bluetooth state receiver was not registered")
            } catch (e: Exception) {
                Timber.w(e, "Error unregistering Bluetooth state receiver")
            } finally {
                stateReceiver = null
            }
        }
    }

    /**
     * Result of sendHttpRequest. statusCode -1 marks failures with no HTTP status, such as a
     * timeout, a connection error or an unexpected message type, and error is null only on
     * success.
     */
    data class BluetoothResponse(
        val isSuccessful: Boolean,
        val statusCode: Int,
        val body: String?,
        val error: String?
    )
}
