/*
 * Renders one MQTT topic as an LED-style dot followed by a text label. parseConfig turns the
 * module's JSON into a LedConfig, and topics reports the single topic that config names. Render
 * looks that topic up in the values map, compares the decoded payload with activeValue to pick one
 * of three colors, and draws the dot and label in a row.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage

class LedIndicatorDisplayModule : DisplayModule<LedConfig> {
    override val typeId = "display.led"
    override val displayName = "LED indicator"
    override val category = ModuleCategory.DISPLAY

    /**
     * A missing or JSON-null "topic" throws via error(). An absent "label" stays null. activeValue
     * defaults to "true".
     */
    override fun parseConfig(json: JsonObject): LedConfig {
        val topic =
            json["topic"]?.jsonPrimitive?.contentOrNull
                ?: error("display.led requires a \"topic\" string")
        return LedConfig(
            topic = topic,
            label = json["label"]?.jsonPrimitive?.contentOrNull,
            activeValue = json["activeValue"]?.jsonPrimitive?.contentOrNull ?: "true",
        )
    }

    override fun topics(config: LedConfig) = listOf(config.topic)

    @Composable
    override fun Render(
        config: LedConfig,
        values: Map<String, MqttMessage?>,
        modifier: Modifier,
    ) {
        val message = values[config.topic]
        val decoded = message?.decodedValue
        // The check is by equality. With activeValue "ON", a decoded "ON" is active, while "on" or
        // "OFF" is inactive. A missing message or a null decodedValue shows as unknown.
        val color =
            when (decoded) {
                null -> UnknownColor
                config.activeValue -> ActiveColor
                else -> InactiveColor
            }
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(16.dp)
                    .background(color, CircleShape),
            )
            // The label falls back to the topic. The suffix is added on exactly the null case that
            // shows the unknown color.
            Text(
                text = (config.label ?: config.topic) + if (decoded == null) " (no current message)" else "",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
