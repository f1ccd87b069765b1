/*
 * Turns a JSON object into a NumberPickerConfig, subscribes to that config's one topic, and
 * renders a label above a NumberStepper. The shown value comes from the latest message on that
 * topic, preferring a SenML field when one is configured. Each committed value is published to the
 * topic's command topic. Both topics and Render take the config that parseConfig builds.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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

class NumberPickerControlModule : ControlModule<NumberPickerConfig> {
    override val typeId: String = "control.numberPicker"
    override val displayName: String = "Number picker"
    override val category: ModuleCategory = ModuleCategory.CONTROL

    /**
     * Only topic is required; a missing or null topic throws IllegalStateException through error.
     * Values that fail to parse are ignored rather than rejected: a min of "abc" becomes null (no
     * bound), step falls back to 1, and retain only accepts exact "true" or "false", so "yes"
     * gives the default true.
     */
    override fun parseConfig(json: JsonObject): NumberPickerConfig {
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("control.numberPicker requires a \"topic\" string")
        return NumberPickerConfig(
            topic = topic,
            field = json["field"]?.jsonPrimitive?.contentOrNull,
            label = json["label"]?.jsonPrimitive?.contentOrNull,
            min = json["min"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull(),
            max = json["max"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull(),
            step = json["step"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 1f,
            retain = json["retain"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
        )
    }

    /**
     * Lists only the state topic; the command topic that Render publishes to is not included.
     */
    override fun topics(config: NumberPickerConfig): List<String> = listOf(config.topic)

    /**
     * Commits are sent with QoS 1 and the configured retain flag, and the payload is encoded as
     * UTF-8 bytes.
     */
    @Composable
    override fun Render(
        config: NumberPickerConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        val message = values[config.topic]
        // When the field lookup yields null, the whole decoded value is used instead.
        val current = (if (config.field != null && message != null) message.senmlField(config.field) else null)
            ?: message?.decodedValue
        // An absent or non-numeric value reads as 0, so before any message arrives the stepper
        // starts at 0.
        val valueFloat = current?.toFloatOrNull() ?: 0f
        // The unit uses the same fallback as the value: the SenML field's unit first, then the
        // message's decoded unit.
        val unit = (if (config.field != null && message != null) message.senmlFieldUnit(config.field) else null)
            ?: message?.decodedUnit

        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading falls back from label to field to topic; with no label and field "temp",
            // it shows "temp".
            Text(
                text = config.label ?: config.field ?: config.topic,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The shown value comes only from messages on config.topic, never from what onCommit
            // publishes.
            NumberStepper(
                value = valueFloat,
                step = config.step,
                min = config.min,
                max = config.max,
                unit = unit?.let { prettySenMLUnit(it) },
                onCommit = { newValue ->
                    // Falls back to a bare number when no SenML field command can be built
                    val payload =
                        (if (config.field != null) buildSenMLFieldCommand(config.field, newValue) else null)
                            ?: formatSenMLNumber(newValue.toDouble())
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
