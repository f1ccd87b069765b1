package se.bellelin.bredoren.mqtt

import android.util.Log
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Log tag for messages from the topic hub.
 */
private const val TAG = "MqttTopicHub"

/** Interval between maintenance passes. */
internal val MAINTENANCE_INTERVAL = 15.seconds

/** Upper bound on how long a subscribe waits. */
internal val SUBSCRIBE_TIMEOUT = 15.seconds

/**
 * A single-connection MQTT topic multiplexer with reference-counted subscriptions.
 *
 * Owns one [MqttClientWrapper] and lets any number of consumers watch a topic by
 * name. The hub subscribes to each topic on the broker exactly once, no matter how
 * many consumers are watching it, and tears the broker subscription down only when
 * the last consumer unsubscribes.
 *
 * Each topic exposes a [StateFlow] carrying the most recently received [MqttMessage].
 * The broker subscription is lazy on first watch and torn down on last unwatch.
 *
 * Stale messages are discarded based on each message's [MqttMessage.timestampEpochSeconds].
 * The effective freshness threshold is the **minimum** of all active subscribers'
 * `maxMessageAge` values. Consumers that don't specify a `maxMessageAge` inherit
 * the hub's [defaultMaxMessageAge].
 *
 * Coroutine scope is created internally using `SupervisorJob() + Dispatchers.Default`.
 *
 * Subscribe/unsubscribe are serialized behind a mutex so two consumers racing on the
 * same topic cannot double-subscribe on the broker. Broker calls run under a timeout
 * so a lost reply can never stall the caller.
 *
 * @param client The MQTT client wrapper to multiplex over.
 * @param initialMaxMessageAge The default freshness threshold for messages. Defaults
 *   to [Duration.ZERO] ("no staleness filtering").
 */
class MqttTopicHub(
    private val client: MqttClientWrapper,
    initialMaxMessageAge: Duration = Duration.ZERO
) {
    /** Per-topic state: the bridging flow plus the set of active consumer overrides. */
    private class TopicState {
        val flow = MutableStateFlow<MqttMessage?>(null)

        /**
         * Each consumer's `maxMessageAge` override. `null` means "use [defaultMaxMessageAge]".
         * Non-empty means the topic is wanted on the broker.
         */
        val overrides = mutableListOf<Duration?>()

        /**
         * The connection [epoch][ConnectionState.Connected.epoch] for which the topic has
         * been subscribed on the broker, or `null` if not currently broker-subscribed.
         */
        var subscribedEpoch: Int? = null
    }

    private val topics = mutableMapOf<String, TopicState>()
    // Serializes subscribe/unsubscribe so concurrent consumers cannot both subscribe on
    // the broker.
    private val mutex = Mutex()


    /**
     * Own scope (not the caller's lifecycle) so the hub can outlive short-lived callers.
     *
     * The scope is never cancelled, so its coroutines (the maintenance loop and
     * connection watchdog below, plus the one-shot jobs launched by [updateMaxMessageAge])
     * run for as long as the process lives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The default freshness threshold used when a consumer omits `maxMessageAge`. */
    private var defaultMaxMessageAge: Duration = initialMaxMessageAge

    /**
     * The epoch-milliseconds timestamp of the most recently received message across *all*
     * topics, or `null` before any message carrying a timestamp has arrived.
     */
    private val _lastMessageAt = MutableStateFlow<Long?>(null)
    val lastMessageAt: StateFlow<Long?> = _lastMessageAt.asStateFlow()

    init {
        // Both loops start in init and run in the never-cancelled scope for the life of the hub.
        scope.launch { maintenanceLoop() }    // periodic re-sweep + reconcile
        scope.launch { connectionWatchLoop() } // reconcile on every Connected state
    }

    /**
     * Updates the default freshness threshold used for subscribers that don't
     * specify a `maxMessageAge`. Consumers with an explicit override are unaffected.
     * Immediately re-sweeps all topics.
     */
    fun updateMaxMessageAge(newDefault: Duration) {
        defaultMaxMessageAge = newDefault
        // The sweep runs in the hub's scope, so this function returns before the sweep has taken
        // the mutex.
        scope.launch { sweepStaleOnce() }
    }

    /**
     * Watch [topic]: subscribes on the broker on first watch (joining any existing
     * subscription otherwise) and returns the topic's flow. [maxAgeOverride], if set,
     * participates in the topic's minimum freshness threshold.
     */
    suspend fun subscribe(topic: String, maxAgeOverride: Duration? = null): StateFlow<MqttMessage?> {
        mutex.withLock {
            val state = topics.getOrPut(topic) { TopicState() }
            // A count of zero here means this is the first consumer since the topic was last
            // released. Only that case may issue a broker SUBSCRIBE.
            val previousCount = state.overrides.size
            state.overrides.add(maxAgeOverride)
            val epoch = currentEpoch()

            // Only the first consumer triggers a broker subscribe. If the broker is not
            // connected right now, the first SUBSCRIBE is deferred — the connection
            // watchdog will catch the Connected transition and subscribe when we're online.
            if (previousCount == 0 && epoch != null) {
                Log.d(TAG, "subscribing to broker for \"$topic\" (first subscriber)")
                subscribeLocked(topic, state, epoch)
            } else if (previousCount == 0) {
                Log.d(TAG, "deferring broker subscribe for \"$topic\" until connected")
            } else {
                Log.d(TAG, "reusing existing subscription for \"$topic\" (refCount=${state.overrides.size})")
            }

            // Re-sweep against the new minimum.
            // Wipe an already-stale latched value immediately. If none, keep it.
            val existing = state.flow.value
            // A new consumer may lower the minimum threshold, so the value already latched is
            // checked against it. Example: a 10-minute-old message is dropped when a 5-minute
            // override joins.
            state.flow.value = existing?.let { freshOrNull(state, it) }
            // Every consumer of a topic gets the same flow instance, so a stale clear made for one
            // consumer is seen by all of them.
            return state.flow
        }
    }

    /**
     * Stop watching [topic]. Unsubscribes from the broker only when the *last*
     * consumer for the topic releases it. Must match a prior [subscribe] call
     * (same topic; [maxAgeOverride] matching which particular override to remove).
     */
    suspend fun unsubscribe(topic: String, maxAgeOverride: Duration? = null) {
        mutex.withLock {
            // The TopicState stays in the map after the last consumer leaves. Its flow and latched
            // value are reused if the topic is watched again.
            val state = topics[topic] ?: return
            // Remove one instance of this exact override value.
            state.overrides.remove(maxAgeOverride)
            if (state.overrides.isNotEmpty()) return

            // The epoch is cleared before any broker call. If the unsubscribe times out or fails,
            // the topic is still treated as released locally.
            val subscribedEpoch = state.subscribedEpoch
            state.subscribedEpoch = null
            // Only unsubscribe if this epoch is still the current one. If the connection
            // bumped in the meantime, our subscription is already gone with the old epoch.
            if (subscribedEpoch == null) return
            val connectedEpoch = currentEpoch() ?: return
            // A subscription recorded under an older epoch belongs to a connection that no longer
            // exists. There is no broker call to make for it.
            if (subscribedEpoch != connectedEpoch) return

            Log.d(TAG, "unsubscribing from broker for \"$topic\" (last subscriber left)")
            try {
                val acked = withTimeoutOrNull(SUBSCRIBE_TIMEOUT) {
                    client.unsubscribe(topic)
                }
                if (acked == null) {
                    Log.w(TAG, "unsubscribe from \"$topic\" not acknowledged within $SUBSCRIBE_TIMEOUT")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "error unsubscribing from \"$topic\", releasing it locally anyway", e)
            }
        }
    }

    /**
     * Subscribes on the broker (caller holds [mutex]), bounded by [SUBSCRIBE_TIMEOUT].
     * On ack, records the [epoch] for which the subscription is live; on timeout/failure,
     * records `null` so a later reconcile will retry it.
     */
    private suspend fun subscribeLocked(topic: String, state: TopicState, epoch: Int) {
        val acked = try {
            withTimeoutOrNull(SUBSCRIBE_TIMEOUT) {
                client.subscribe(topic) { message ->
                    onMessage(state, message)
                }
                // The block yields the epoch only after client.subscribe returns inside the
                // timeout. That is what tells an acknowledged subscription apart from a timed-out
                // one.
                epoch
            }.also { result ->
                if (result == null) {
                    Log.w(TAG, "subscribe to \"$topic\" not acknowledged within $SUBSCRIBE_TIMEOUT, will retry")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "error subscribing to \"$topic\", will retry", e)
            null
        }
        // A null result leaves the topic wanted but unacknowledged. The next syncSubscriptions
        // pass sees subscribedEpoch differ from the current epoch and retries it.
        state.subscribedEpoch = acked
    }

    private fun currentEpoch(): Int? =
        (client.connectionState.value as? ConnectionState.Connected)?.epoch

    private fun onMessage(state: TopicState, message: MqttMessage) {
        message.timestampEpochSeconds?.let {
            // Clamp to now so a future-dated payload timestamp cannot latch a
            // last-message time ahead of the local clock.
            _lastMessageAt.value = minOf(it * 1000L, System.currentTimeMillis())
        }
        // A stale incoming message replaces the latched value with null rather than being ignored.
        // The flow therefore never keeps an older message after a newer stale one arrives.
        state.flow.value = freshOrNull(state, message)
    }

    /**
     * The effective freshness threshold for a topic: the **minimum** of all active
     * subscribers' `maxMessageAge` values. Consumers that don't specify one
     * inherit [defaultMaxMessageAge]. A zero/negative resolved age means "no staleness
     * filtering" (accept everything).
     *
     * Called on every message received on the topic without holding [mutex], so the
     * overrides list is read without synchronization (a `subscribe`/`unsubscribe`
     * racing with a message on the same topic may briefly compute from a partially
     * mutated list; the result only affects that message or the next maintenance
     * sweep's freshness check).
     */
    private fun effectiveMaxMessageAge(state: TopicState): Duration {
        var min: Duration? = null
        for (age in state.overrides) {
            val resolved = age ?: defaultMaxMessageAge
            // Mapping zero or negative ages to INFINITE keeps "no filtering" from winning the
            // minimum. One consumer that accepts everything cannot loosen the threshold set by
            // stricter consumers.
            val effective = if (resolved <= Duration.ZERO) Duration.INFINITE else resolved
            if (min == null || effective < min) {
                min = effective
            }
        }
        // With no overrides the threshold is infinite, so a topic with no watchers never discards.
        // Example: overrides [null, 30s] with a 60s default resolve to 60s and 30s, giving 30s.
        return min ?: Duration.INFINITE
    }

    private fun freshOrNull(state: TopicState, message: MqttMessage): MqttMessage? {
        val maxAge = effectiveMaxMessageAge(state)
        if (maxAge == Duration.INFINITE) return message
        // A message without a timestamp has no age, so it is always kept whatever the threshold.
        val age = messageAge(message) ?: return message
        if (age > maxAge) {
            Log.d(TAG, "discarding stale message on \"${message.topic}\" (age=$age > max=$maxAge)")
            return null
        }
        return message
    }

    private fun messageAge(message: MqttMessage): Duration? {
        val ts = message.timestampEpochSeconds ?: return null
        // Integer division truncates to whole seconds, so ages are compared in whole seconds.
        val now = System.currentTimeMillis() / 1000
        // Future timestamps count as an age of zero.
        return (now - ts).coerceAtLeast(0).toDuration(DurationUnit.SECONDS)
    }

    private suspend fun maintenanceLoop() {
        while (true) {
            try {
                delay(MAINTENANCE_INTERVAL)
                sweepStaleOnce()
                val epoch = currentEpoch()
                // The periodic reconcile retries subscriptions that timed out or failed, even when
                // the connection state has not changed since.
                if (epoch != null) syncSubscriptions(epoch)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop stops with its scope. Any other failure is
                // logged and the next interval runs again.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "maintenance pass failed, will retry", e)
            }
        }
    }

    /**
     * Re-sweep all topics against their current effective freshness threshold.
     * A topic whose most recent message aged past its threshold since the last
     * pass flips to stale and clears its flow. Holds [mutex] for the whole pass.
     */
    private suspend fun sweepStaleOnce() = mutex.withLock {
        topics.values.forEach { state ->
            val current = state.flow.value ?: return@forEach
            val keep = freshOrNull(state, current)
            if (keep == null) {
                // Only stale values are cleared; a fresh value is left as is, so collectors see no
                // extra emission.
                state.flow.value = null
            }
        }
    }

    private suspend fun connectionWatchLoop() {
        client.connectionState.collect { state ->
            // Only a Connected state needs a reconcile.
            if (state is ConnectionState.Connected) syncSubscriptions(state.epoch)
        }
    }

    /**
     * Reconciles broker subscriptions to the desired set (non-empty `overrides`)
     * for [epoch]. Runs on each Connected state and from the maintenance loop, and
     * performs at most one broker SUBSCRIBE per wanted topic whose subscription
     * isn't acknowledged for [epoch]. [subscribe]/[unsubscribe] mutate both the
     * desired set and the epochs under [mutex], and this takes the same lock for
     * the duration of the loop — so the stored epoch snapshot can't be stale or
     * torn mid-pass.
     */
    private suspend fun syncSubscriptions(epoch: Int) = mutex.withLock {
        for ((topic, state) in topics) {
            // A topic with a stored epoch from an earlier connection counts as not subscribed.
            // After a reconnect every wanted topic is subscribed again once for the new epoch.
            if (state.overrides.isEmpty() || state.subscribedEpoch == epoch) continue
            Log.d(TAG, "(re)subscribing to broker for \"$topic\"")
            subscribeLocked(topic, state, epoch)
        }
    }
}
