package se.bellelin.bredoren.dashboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import se.bellelin.bredoren.mqtt.MqttMessage

/** Collector that mirrors values from a topic flow into a Compose state holder. */
internal class TopicValueCollector(
    private val state: MutableState<MqttMessage?>,
) : FlowCollector<MqttMessage?> {
    /**
     * A null value is stored as-is, clearing the state, and each emission replaces the previous
     * message rather than accumulating.
     */
    override suspend fun emit(value: MqttMessage?) {
        state.value = value
    }
}
