/*
 * Turns a JSON config listing lights into a room-lights control card that subscribes to MQTT
 * topics and publishes on/off commands. parseConfig builds a RoomLightsConfig, topics derives the
 * subscription list from it, and Render reads the latest message for each of those topics from
 * values. Render shows a header with an on-count, an optional age text and a master switch, then
 * one LightRow per light. The master switch keeps its own local state, which is reset from the
 * reported light states whenever "any light on" flips.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.modules.display.rememberValueAgeText
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLBoolCommand

class RoomLightsControlModule : ControlModule<RoomLightsConfig> {

    override val typeId = "control.roomLights"
    override val displayName = "Room lights"
    override val category = ModuleCategory.CONTROL

    /**
     * Throws via error() when "lights" is absent or empty, or when any entry lacks id, label or
     * topic; other keys fall back to defaults, so "min": "abc" yields 1f.
     */
    override fun parseConfig(json: JsonObject): RoomLightsConfig {
        // Reads a primitive's content as text, so "5" and 5 both give "5"; an absent key or a JSON
        // null gives null.
        fun JsonObject.str(key: String): String? =
            this[key]?.jsonPrimitive?.contentOrNull

        val lightsJson = json["lights"]?.jsonArray
            ?: error("control.roomLights requires a non-empty \"lights\" array")

        val lights = lightsJson.map { light ->
            val lightObject = light.jsonObject
            // dimmable stays null unless the text is exactly "true" or "false", and topics treats
            // null as dimmable.
            LightEntry(
                id = lightObject.str("id") ?: error("control.roomLights light entries require an \"id\" string"),
                label = lightObject.str("label")
                    ?: error("control.roomLights light entries require a \"label\" string"),
                topic = lightObject.str("topic")
                    ?: error("control.roomLights light entries require a \"topic\" string"),
                dimmable = lightObject.str("dimmable")?.toBooleanStrictOrNull(),
            )
        }
        // An empty array passes the elvis check above, so it is rejected here.
        if (lights.isEmpty()) error("control.roomLights requires a non-empty \"lights\" array")

        // Blank statePoint or brightnessPoint falls back to its default, but a blank title is
        // kept; step stays null when absent or unparsable.
        return RoomLightsConfig(
            title = json.str("title") ?: "Belysning",
            lights = lights,
            statePoint = json.str("statePoint")?.takeIf { it.isNotBlank() } ?: "State",
            brightnessPoint = json.str("brightnessPoint")?.takeIf { it.isNotBlank() } ?: "Brightness",
            min = json.str("min")?.toFloatOrNull() ?: 1f,
            max = json.str("max")?.toFloatOrNull() ?: 100f,
            step = json.str("step")?.toFloatOrNull(),
            showAge = json.str("showAge")?.toBooleanStrictOrNull() ?: false,
            retain = json.str("retain")?.toBooleanStrictOrNull() ?: false,
        )
    }

    /**
     * Each light adds its state topic and, unless dimmable is explicitly false, its brightness
     * topic, so two lights with the second marked non-dimmable give three topics. Render also uses
     * this list to find the newest timestamp.
     */
    override fun topics(config: RoomLightsConfig): List<String> =
        config.lights.flatMap { light ->
            buildList {
                add(config.stateTopic(light))
                if (light.dimmable != false) add(config.brightnessTopic(light))
            }
        }

    @Composable
    override fun Render(
        config: RoomLightsConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        // Publishes to the command topic derived from the light's state topic, always with QoS 1
        // and the configured retain flag.
        fun publishState(light: LightEntry, on: Boolean) {
            onPublish(
                commandTopic(config.stateTopic(light)),
                buildSenMLBoolCommand(on).toByteArray(),
                1,
                config.retain,
            )
        }

        // The master switch is set locally on toggle and re-synced to the
        // reported states whenever "any light on" changes.
        val actualAny = config.lights.any { isOn(values[config.stateTopic(it)]?.decodedValue) }
        // remember keeps a local toggle across recompositions instead of recomputing it from
        // values each time.
        var masterOn by remember { mutableStateOf(actualAny) }
        // Keyed on actualAny, this resets masterOn only when that boolean changes. If the switch
        // is turned on while every light reports off and no light ever reports on, masterOn stays
        // true.
        LaunchedEffect(actualAny) { masterOn = actualAny }

        // Passes the newest timestamp over all subscribed topics, or null when none has one.
        val age = rememberValueAgeText(
            topics(config).mapNotNull { values[it]?.timestampEpochSeconds }.maxOrNull(),
            config.showAge,
        )

        Card(
            modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        config.title,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Uses the same isOn test as actualAny, so the count is above zero exactly
                    // when actualAny is true.
                    val count = config.lights.count { isOn(values[config.stateTopic(it)]?.decodedValue) }
                    // Renders for example "2 av 5 · <age>", and the age part is dropped when it is
                    // null.
                    Text(
                        listOfNotNull("$count av ${config.lights.size}", age).joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.End,
                    )
                    // A toggle sends the command to every light, including lights already in the
                    // requested state.
                    Switch(checked = masterOn, onCheckedChange = { checked ->
                        masterOn = checked
                        config.lights.forEach { publishState(it, checked) }
                    })
                }
                // key(light.id) keeps each row's remembered state attached to its light when the
                // list order changes.
                config.lights.forEach { light ->
                    key(light.id) {
                        // For a light with dimmable set to false, the brightness topic is never
                        // subscribed, so brightness is normally null.
                        LightRow(
                            light = light,
                            config = config,
                            state = values[config.stateTopic(light)],
                            brightness = values[config.brightnessTopic(light)],
                            onPublish = onPublish,
                        )
                    }
                }
            }
        }
    }
}
