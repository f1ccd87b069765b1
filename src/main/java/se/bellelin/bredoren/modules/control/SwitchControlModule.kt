/*
 * Turns a JSON object into a SwitchConfig and draws a row holding a label and a toggle switch. The
 * switch's position comes from the message stored under the config topic in the values map.
 * Flipping the switch first changes the local position, then publishes the matching payload to the
 * command topic derived from the state topic, at QoS 1. The local position is reset from the
 * reported message only when the reported on/off result changes.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage

/**
 * Toggle switch that shows the state reported on its topic and publishes the on/off payload to the
 * matching command topic.
 */
class SwitchControlModule : ControlModule<SwitchConfig> {
    override val typeId = "control.switch"
    override val displayName = "Switch"
    override val category = ModuleCategory.CONTROL

    override fun parseConfig(json: JsonObject): SwitchConfig {
        // A missing key or a JSON null leaves no topic, so error() throws IllegalStateException
        // and no config is built.
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("$typeId requires a \"topic\" string")
        // Other keys fall back to defaults: "ON", "OFF", and retain true. The retain text must be
        // exactly "true" or "false", so "yes" or "TRUE" becomes null and retain stays true.
        return SwitchConfig(
            topic = topic,
            label = json["label"]?.jsonPrimitive?.contentOrNull,
            onPayload = json["onPayload"]?.jsonPrimitive?.contentOrNull ?: "ON",
            offPayload = json["offPayload"]?.jsonPrimitive?.contentOrNull ?: "OFF",
            retain = json["retain"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
        )
    }

    /**
     * Render reads only this key from the values map.
     */
    override fun topics(config: SwitchConfig) = listOf(config.topic)

    @Composable
    override fun Render(
        config: SwitchConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        val current = values[config.topic]
        // Only an exact match with onPayload counts as on. No message, offPayload, or any other
        // text shows off; with onPayload "ON", a payload of "on" gives false.
        val serverValue = current?.decodedValue == config.onPayload
        // Local toggle state, resynced whenever the reported state changes.
        var checked by remember { mutableStateOf(serverValue) }
        // Keyed on the boolean, not the message, so it reruns only when the reported state flips.
        // After a toggle with no change in the reported state, the local value stays as set.
        LaunchedEffect(serverValue) { checked = serverValue }
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = config.label ?: config.topic,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The new position is set before publishing, so the switch moves at once without
            // waiting for a reported state.
            Switch(
                checked = checked,
                onCheckedChange = { turningOn ->
                    checked = turningOn
                    val payload = if (turningOn) config.onPayload else config.offPayload
                    onPublish(
                        commandTopic(config.topic),
                        payload.toByteArray(Charsets.UTF_8),
                        1,
                        config.retain,
                    )
                },
            )
        }
    }
}
