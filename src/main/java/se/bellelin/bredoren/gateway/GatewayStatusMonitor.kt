/*
 * Tracks a gateway over MQTT by merging the latest message from each configured topic into one
 * decoded status, and restarts an observation timestamp whenever the client connects with a new
 * epoch. The first call to start with a non-empty topic list launches two coroutines in the
 * caller's scope: one watches the connection state and one combines the topic subscriptions.
 * Results are exposed only through read-only state flows.
 */
package se.bellelin.bredoren.gateway

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import se.bellelin.bredoren.dashboard.GatewayConfig
import se.bellelin.bredoren.mqtt.ConnectionState
import se.bellelin.bredoren.mqtt.MqttClientWrapper
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.MqttTopicHub

private const val TAG = "GatewayStatusMonitor"

/**
 * Follows the gateway's state over MQTT.
 *
 * - [status]: the latest decoded [GatewayStatus], rebuilt whenever any of the configured topics
 *   ([GatewayConfig.availabilityTopic], `statusTopic`, `pluginsTopic`, `versionTopic`) publishes.
 * - [observingSinceMillis]: wall-clock millis at which the current observation window started —
 *   reset whenever [MqttClientWrapper.connectionState] reports a connection with a *different*
 *   epoch than the last one seen; initialised to the construction time.
 * - [config]: the config passed to the first effective [start] call.
 */
class GatewayStatusMonitor(
    private val topicHub: MqttTopicHub,
    private val client: MqttClientWrapper,
) {

    private val _status = MutableStateFlow<GatewayStatus?>(null)
    val status: StateFlow<GatewayStatus?> = _status.asStateFlow()

    private val _observingSinceMillis = MutableStateFlow(System.currentTimeMillis())
    val observingSinceMillis: StateFlow<Long> = _observingSinceMillis.asStateFlow()

    private val _config = MutableStateFlow<GatewayConfig?>(null)
    val config: StateFlow<GatewayConfig?> = _config.asStateFlow()

    /**
     * Once set, later start calls return early, so the config and the collectors never change.
     */
    private var started = false

    fun start(scope: CoroutineScope, config: GatewayConfig) {
        // An empty topic list returns before started is set, so a later call with topics can still
        // start.
        if (started || config.topics.isEmpty()) return
        started = true
        _config.value = config

        scope.launch {
            var lastEpoch: Int? = null
            client.connectionState.collect { state ->
                val epoch = (state as? ConnectionState.Connected)?.epoch
                // Any non-connected state resets lastEpoch to null. With the sequence
                // Connected(3), Connected(3), only the first resets the timestamp. With
                // Connected(3), Disconnected, Connected(3), both connects reset it.
                if (epoch != null && epoch != lastEpoch) {
                    _observingSinceMillis.value = System.currentTimeMillis()
                }
                lastEpoch = epoch
            }
        }

        scope.launch {
            try {
                // combine emits only after every subscription has produced a value, then once per
                // new message, passing the latest values in topic order.
                combine(config.topics.map {
                    topicHub.subscribe(
                        it,
                        maxAgeOverride = Duration.ZERO
                    )
                }) { it.toList() }.collect { messages ->
                    val byTopic = config.topics.zip(messages).toMap()
                    // The previous contact is passed forward, so the first emission gets null.
                    _status.value = decodeGatewayStatus(
                        availability = byTopic.messageFor(config.availabilityTopic),
                        status = byTopic.messageFor(config.statusTopic),
                        plugins = byTopic.messageFor(config.pluginsTopic),
                        version = byTopic.messageFor(config.versionTopic),
                        previousContact = _status.value?.contact
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation ends the coroutine instead of being logged
                // as a failure.
                throw e
            } catch (e: Exception) {
                // The subscription ends here without retrying, and status keeps its last value.
                Log.w(TAG, "gateway status subscription for \"${config.topic}\" failed", e)
            }
        }
    }

    /**
     * A null topic yields null without a lookup, as does a topic absent from the map.
     */
    private fun Map<String, MqttMessage?>.messageFor(topic: String?): MqttMessage? =
        topic?.let(::get)
}
