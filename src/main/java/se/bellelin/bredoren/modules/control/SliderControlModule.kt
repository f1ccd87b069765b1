/*
 * Turns a JSON config into a SliderConfig, reports its single topic for subscription, and draws a
 * slider tile fed by the latest message on that topic. Render reads the message for config.topic
 * and takes either the named SenML field or the message's decoded value as the starting position
 * and unit. It keeps a local drag value that gives way to any new remote value. When a drag ends,
 * it publishes the value to the command topic with QoS 1.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLFieldCommand
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit

class SliderControlModule : ControlModule<SliderConfig> {
    override val typeId = "control.slider"
    override val displayName = "Slider"
    override val category = ModuleCategory.CONTROL

    /**
     * Only "topic" is required; a missing topic throws through error(). Numbers that fail to parse
     * fall back to the defaults min 0, max 100, no step. Retain defaults to true unless the value
     * is exactly "true" or "false".
     */
    override fun parseConfig(json: JsonObject): SliderConfig {
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("control.slider requires a \"topic\" string")
        return SliderConfig(
            topic = topic,
            field = json["field"]?.jsonPrimitive?.contentOrNull,
            label = json["label"]?.jsonPrimitive?.contentOrNull,
            min = json["min"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 0f,
            max = json["max"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 100f,
            step = json["step"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull(),
            retain = json["retain"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
        )
    }

    override fun topics(config: SliderConfig) = listOf(config.topic)

    @Composable
    override fun Render(
        config: SliderConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        // If the field is set but absent from the message, the decoded value is used instead; with
        // no message or a non-numeric value, the slider starts at config.min.
        val message = values[config.topic]
        // Initialize slider from current state topic value
        val serverValue = (config.field?.let { message?.senmlField(it) } ?: message?.decodedValue)
            ?.toFloatOrNull() ?: config.min
        // Display unit from the SenML field's unit, else the message's decoded unit.
        val displayUnit = (config.field?.let { message?.senmlFieldUnit(it) } ?: message?.decodedUnit)
            ?.let { prettySenMLUnit(it) }

        // remember keeps the dragged value across recompositions. The effect is keyed on
        // serverValue, so it overwrites a local drag only when the remote value actually changes.
        var sliderValue by remember { mutableFloatStateOf(serverValue) }
        // Follow changes of the remote value
        LaunchedEffect(serverValue) { sliderValue = serverValue }

        // The label falls back from label to field to topic.
        SliderTile(
            label = config.label ?: config.field ?: config.topic,
            value = sliderValue,
            unit = displayUnit,
            valueRange = config.min..config.max,
            steps = sliderSteps(config.min, config.max, config.step),
            onValueChange = { sliderValue = it },
            onValueChangeFinished = {
                val payload = if (config.field == null) {
                    // A bare number is published when no field is configured, or when
                    // buildSenMLFieldCommand returns null; the UTF-8 bytes go to
                    // commandTopic(topic) with QoS 1 and the configured retain flag.
                    formatSenMLNumber(sliderValue.toDouble())
                } else {
                    buildSenMLFieldCommand(config.field, sliderValue) ?: formatSenMLNumber(sliderValue.toDouble())
                }
                onPublish(commandTopic(config.topic), payload.toByteArray(Charsets.UTF_8), 1, config.retain)
            },
            modifier = modifier,
        )
    }
}
