/*
 * Builds a `MultiSliderConfig` from JSON and renders a slider that follows the latest broker value
 * of the first topic. The slider keeps the user's drag position in local state. When the slider is
 * released, it publishes the value to the command topic of every configured topic. `Render` relies
 * on the non-empty topic list that `parseConfig` enforces.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.formatSenMLNumber

/**
 * `control.multiSlider` — en slider som publicerar samma värde till **N** MQTT-topics.
 *
 * Värdet i UI läses från det **första** topic i listan. När slidern släpps
 * publiceras värdet till samtliga topics.
 *
 * Config: `topics` (krävs, icke-tom), `label`, `min` (0), `max` (100), `step`, `retain` (true).
 */
class MultiSliderControlModule : ControlModule<MultiSliderConfig> {

    override val typeId: String = "control.multiSlider"
    override val displayName: String = "Multi-topic slider"
    override val category: ModuleCategory = ModuleCategory.CONTROL

    override fun parseConfig(json: JsonObject): MultiSliderConfig {
        // A missing `topics` key or an empty array ends in `error` (IllegalStateException), and a
        // non-primitive element makes `jsonPrimitive` throw.
        val topics = json["topics"]?.jsonArray
            ?.map { it.jsonPrimitive.content }
            ?.takeIf { it.isNotEmpty() }
            ?: error("control.multiSlider requires a non-empty \"topics\" array")
        return MultiSliderConfig(
            topics = topics,
            label = json["label"]?.jsonPrimitive?.contentOrNull,
            min = json["min"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 0f,
            max = json["max"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 100f,
            step = json["step"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull(),
            retain = json["retain"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
        )
    }

    /**
     * These raw topics are the ones read for values, while publishing goes to `commandTopic` of
     * each.
     */
    override fun topics(config: MultiSliderConfig): List<String> = config.topics

    @Composable
    override fun Render(
        config: MultiSliderConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        // `first()` cannot fail here because `parseConfig` rejects an empty topic list.
        val first = config.topics.first()
        // A missing message or a non-numeric payload shows `config.min`.
        val valueFromBroker = values[first]?.decodedValue?.toFloatOrNull() ?: config.min
        val local = remember { mutableFloatStateOf(valueFromBroker) }
        // Whenever the broker value changes, it overwrites the local value. For example, if the
        // user drags from 40 to 55 without releasing and the broker then reports 42, the slider
        // jumps to 42.
        LaunchedEffect(valueFromBroker) { local.floatValue = valueFromBroker }

        SliderTile(
            label = config.label ?: "${config.topics.size} topics",
            value = local.floatValue,
            valueRange = config.min..config.max,
            steps = sliderSteps(config.min, config.max, config.step),
            onValueChange = { local.floatValue = it },
            onValueChangeFinished = {
                val payload = formatSenMLNumber(local.floatValue.toDouble()).toByteArray(Charsets.UTF_8)
                config.topics.forEach { onPublish(commandTopic(it), payload, 1, config.retain) }
            },
            modifier = modifier,
        )
    }
}
