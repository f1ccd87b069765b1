package se.bellelin.bredoren.mqtt

import android.util.Log
import com.hivemq.client.mqtt.MqttClientState
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal val RECONCILE_INTERVAL = 30.toDuration(DurationUnit.SECONDS)

internal val DISCONNECT_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

private const val MAX_RECONNECT_DELAY_MS = 30_000L

/**
 * Bridges a CompletableFuture into a coroutine: failures are rethrown at the suspension point,
 * success resumes with the result.
 */
internal suspend fun <T> CompletableFuture<T>.awaitSuspend(): T = suspendCancellableCoroutine { cont ->
    whenComplete { result, error ->
        if (error != null) {
            cont.resumeWithException(error)
        } else {
            cont.resume(result)
        }
    }

    // Cancelling the coroutine also cancels the underlying future.
    cont.invokeOnCancellation { cancel(true) }
}

/**
 * Wrapper around HiveMQ Mqtt5Client async API with coroutines.
 *
 * Callers only declare what state the app wants by calling
 * [setDesiredConnected] or [reconfigure]; a single reconcile loop acts on that
 * state and on observed client state.
 */
class MqttClientWrapper(
    host: String,
    port: Int,
    useTls: Boolean = true,
    username: String? = null,
    password: String? = null,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Serializes every broker-operation method (reconcile pass, reconfigure,
    // subscribe/unsubscribe/publish) so they can never interleave on the shared,
    // stateful client. Every suspend entry point that touches `client` goes through
    // this.
    private val mutex = Mutex()

    /**
     * The initial state reflects the same blank-host rule that makes buildClient return null.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(
        if (host.isBlank()) ConnectionState.Error(NO_BROKER_CONFIGURED_MESSAGE)
        else ConnectionState.Disconnected
    )
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    @Volatile private var desiredConnected: Boolean = false
    @Volatile private var clientGeneration: Int = 0
    @Volatile private var connectionEpoch: Int = 0
    /**
     * Only read or replaced inside the mutex; the listeners never touch it and keep the client
     * they were built with.
     */
    private var client: Mqtt5AsyncClient? = null

    // Conflated wake-up signal: trySend never suspends, and bursts collapse
    // into a single pending wakeup.
    private val wakeUps = Channel<Unit>(Channel.CONFLATED)

    init {
        client = buildClient(host, port, useTls, username, password)
        scope.launch { reconcileLoop() }
    }

    /**
     * Declares the desired connection state. Both directions resolve
     * asynchronously through the reconcile loop.
     */
    fun setDesiredConnected(connected: Boolean) {
        desiredConnected = connected
        reconcileNow()
    }

    /** Requests an immediate reconcile pass. */
    fun reconcileNow() {
        wakeUps.trySend(Unit)
    }

    /**
     * Builds an async MQTT5 client for the given broker configuration.
     *
     * Registers both a connected and a disconnected listener. The connected
     * listener publishes the connected state, requests a reconcile pass if
     * no connection is wanted any more, and disconnects any superseded
     * client that connects. The disconnected listener runs the
     * once-per-transition reconnect gate, scheduling exponential reconnect
     * only while [desiredConnected] holds.
     */
    private fun buildClient(
        host: String,
        port: Int,
        useTls: Boolean,
        username: String?,
        password: String?,
    ): Mqtt5AsyncClient? {
        // Incremented before the listeners capture it, so every earlier client's listeners see a
        // mismatch from now on, also when a blank host leaves no client.
        val gen = ++clientGeneration
        if (host.isBlank()) return null
        lateinit var builtClient: Mqtt5AsyncClient
        val builder = Mqtt5Client.builder()
            .identifier("bredoren-${UUID.randomUUID()}")
            .serverHost(host)
            .serverPort(port)

        if (useTls) {
            builder.sslWithDefaultConfig()
        }

        if (!username.isNullOrEmpty()) {
            builder
                .simpleAuth()
                .username(username)
                .password((password ?: "").toByteArray())
                .applySimpleAuth()
        }

        return builder.automaticReconnectWithDefaultConfig()
            .addConnectedListener {
                // Listeners of a replaced client still fire after reconfigure; comparing the
                // captured generation keeps them from touching the shared state flow or epoch.
                if (gen != clientGeneration) {
                    Log.d(TAG, "superseded client connected to $host:$port, disconnecting it")
                    // builtClient is only assigned after buildAsync returns, which is before any
                    // connect can happen, so the lateinit is initialized by the time this listener
                    // runs.
                    builtClient.disconnect()
                } else {
                    Log.d(TAG, "connected to $host:$port")
                    // The epoch rises on every new connection so collectors can tell a reconnect
                    // apart from the same Connected state, since a StateFlow drops equal values.
                    connectionEpoch++
                    _connectionState.value = ConnectionState.Connected(connectionEpoch)
                    // The connection may no longer be wanted; re-evaluate
                    // immediately instead of waiting out a poll tick.
                    if (!desiredConnected) reconcileNow()
                }
            }
            .addDisconnectedListener { ctx ->
                if (gen != clientGeneration) {
                    // Superseded client: stop its reconnects.
                    Log.d(TAG, "superseded client disconnected from $host:$port, letting it stop")
                    ctx.reconnector.reconnect(false)
                } else if (!desiredConnected) {
                    // No connection wanted: do not schedule a reconnect.
                    Log.d(TAG, "disconnected from $host:$port and no connection wanted, stopping reconnects")
                    // Declining the reconnect here covers disconnects that arrive after
                    // desiredConnected turned false, which the loop would otherwise have to undo.
                    ctx.reconnector.reconnect(false)
                    _connectionState.value = ConnectionState.Disconnected
                } else {
                    // The once-per-transition reconnect gate: the HiveMQ
                    // reconnector is owned here, in the single disconnected
                    // listener, scheduling at most one reconnect per
                    // disconnect transition.
                    Log.w(TAG, "disconnected from $host:$port (source=${ctx.source})", ctx.cause)
                    // Backoff doubles from INITIAL_BACKOFF_MS by attempt count, with the shift
                    // capped at 5: attempts 0..5 give 1s, 2s, 4s, 8s, 16s, 32s, then the 30s cap
                    // applies, so attempt 5 and beyond all wait 30s.
                    val backoff = (INITIAL_BACKOFF_MS shl ctx.reconnector.attempts.coerceIn(0, 5))
                        .coerceAtMost(MAX_BACKOFF_MS)
                    ctx.reconnector.reconnect(true).delay(backoff, TimeUnit.MILLISECONDS)
                    // A user-initiated disconnect is shown as Disconnected, while any other source
                    // surfaces its cause as an Error even though a reconnect is already scheduled.
                    _connectionState.value = if (ctx.source == MqttDisconnectSource.USER) {
                        ConnectionState.Disconnected
                    } else {
                        ConnectionState.Error(ctx.cause.message ?: "disconnected unexpectedly")
                    }
                }
            }
            .buildAsync().also { builtClient = it }
    }

    /**
     * The reconcile loop: moves the client toward [desiredConnected] and
     * classifies the user-state mirror against observed client state. Wakes
     * on poll interval or reconcile signal; per-pass exceptions are logged
     * and retried on the next wakeup so a single thrown pass cannot end
     * convergence.
     */
    private suspend fun reconcileLoop() {
        while (true) {
            try {
                reconcileOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "reconcile pass failed, will retry", e)
            }
            // A wake-up and the poll interval both end the wait; because the channel is conflated,
            // many reconcileNow calls during one pass cause at most one extra pass.
            withTimeoutOrNull(RECONCILE_INTERVAL) { wakeUps.receive() }
        }
    }

    private suspend fun reconcileOnce(): Unit = mutex.withLock {
        val current = client ?: return
        val state = current.config.state
        // A client in a reconnect state is not DISCONNECTED, so this branch never competes with
        // the listener's scheduled reconnect.
        if (desiredConnected && state == MqttClientState.DISCONNECTED) {
            // The client is idle and a connection is wanted: start one.
            _connectionState.value = ConnectionState.Connecting
            initiateConnect(current)
        } else if (!desiredConnected && state.isConnectedOrReconnect()) {
            disconnectLocked(current)
        } else {
            // Converged or awaiting a listener's resolution: classify the
            // mirror from observed state.
            if (state.isConnected && _connectionState.value !is ConnectionState.Connected) {
                connectionEpoch++
                _connectionState.value = ConnectionState.Connected(connectionEpoch)
            }
        }
    }

    /**
     * Issues one fire-and-forget connect. A failed attempt is logged and
     * recorded on the state, unless the client has meanwhile connected or
     * is reconnecting.
     */
    private fun initiateConnect(client: Mqtt5AsyncClient) {
        client.connect().whenComplete { _, error ->
            if (error != null) {
                Log.w(TAG, "connect attempt failed", error)
                // Skip recording the failure if the client is connected or
                // reconnecting by now.
                if (client.config.state.isConnectedOrReconnect().not()) {
                    _connectionState.value =
                        ConnectionState.Error(error.message ?: "Unknown MQTT error")
                }
            }
        }
    }

    /**
     * Bounded disconnect for the given client: clean disconnect with a hard
     * timeout, every error or timeout logged and ignored, so a hung
     * disconnect cannot stall the caller.
     */
    private suspend fun disconnectLocked(current: Mqtt5AsyncClient) {
        // The try block returns true after an error too, so null means only that the timeout
        // elapsed. Errors are swallowed so reconfigure can still replace the client.
        val finished = withTimeoutOrNull(DISCONNECT_TIMEOUT) {
            try {
                current.disconnect().awaitSuspend()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "error disconnecting, ignoring", e)
            }
            true
        }
        if (finished != true) {
            Log.w(TAG, "disconnect did not complete within $DISCONNECT_TIMEOUT")
        }
    }

    /**
     * Rebuilds the client with new broker configuration. Disconnects the old
     * client first (with a bounded timeout), then requests a reconcile pass.
     */
    suspend fun reconfigure(host: String, port: Int, useTls: Boolean, username: String?, password: String?) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The old client is disconnected before buildClient bumps the generation, so its
                // disconnected listener may still treat it as current and schedule a reconnect if
                // one is wanted; the mismatch check then disconnects it once it connects.
                client?.let { old ->
                    disconnectLocked(old)
                }

                // A blank host yields a null client, and every later operation then returns early
                // without doing anything until the next reconfigure.
                client = buildClient(host, port, useTls, username, password)
                _connectionState.value = if (client == null) {
                    ConnectionState.Error(NO_BROKER_CONFIGURED_MESSAGE)
                } else {
                    ConnectionState.Disconnected
                }
            }
            // Sent outside the lock so the loop's pass can take the mutex and connect the new
            // client right away.
            reconcileNow()
        }
    }

    /**
     * The callback runs on a client thread for every matching message, and the payload is copied
     * into a ByteArray for each message.
     */
    suspend fun subscribe(topic: String, onMessage: (MqttMessage) -> Unit) {
        withContext(Dispatchers.IO) {
            // Only the send happens under the lock; the acknowledgement is awaited after release
            // so a slow broker cannot block the reconcile loop or other callers.
            val subAck = mutex.withLock {
                // The non-local return leaves withContext, so a missing client means the call
                // silently does nothing.
                val current = client ?: return@withContext
                current.subscribeWith()
                    .topicFilter(topic)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .callback { publish ->
                        onMessage(
                            MqttMessage(
                                topic = publish.topic.toString(),
                                payload = publish.payloadAsBytes,
                                qos = publish.qos.code,
                                retained = publish.isRetain,
                            )
                        )
                    }
                    .send()
            }

            subAck.awaitSuspend()
        }
    }

    suspend fun unsubscribe(topic: String) {
        withContext(Dispatchers.IO) {
            val unsubAck = mutex.withLock {
                val current = client ?: return@withContext
                current.unsubscribeWith()
                    .topicFilter(topic)
                    .send()
            }

            unsubAck.awaitSuspend()
        }
    }

    suspend fun publish(topic: String, payload: ByteArray, qos: Int = 1, retain: Boolean = false) {
        withContext(Dispatchers.IO) {
            val pubAck = mutex.withLock {
                val current = client ?: return@withContext
                current.publishWith()
                    .topic(topic)
                    .payload(payload)
                    .qos(qosFromInt(qos))
                    .retain(retain)
                    .send()
            }

            pubAck.awaitSuspend()
        }
    }

    /**
     * Values outside 0..2 fall back to at-least-once instead of failing.
     */
    private fun qosFromInt(qos: Int): MqttQos = when (qos) {
        0 -> MqttQos.AT_MOST_ONCE
        1 -> MqttQos.AT_LEAST_ONCE
        2 -> MqttQos.EXACTLY_ONCE
        else -> MqttQos.AT_LEAST_ONCE
    }

    private companion object {
        const val TAG = "MqttClientWrapper"
        const val NO_BROKER_CONFIGURED_MESSAGE = "No broker configured — set one in Settings."

        // Exponential backoff between reconnect attempts: 1s doubling up to 30s.
        // Owned by the disconnected listener's reconnector, not the loop.
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
