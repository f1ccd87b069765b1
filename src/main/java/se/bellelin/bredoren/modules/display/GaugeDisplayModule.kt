/*
 * Shows the latest reading of one MQTT topic as a gauge tile. parseConfig turns a JSON object into
 * a GaugeConfig, and topics reports that config's single topic. Render looks that topic up in
 * values and reduces the message to a number, a unit, an age caption and a fill fraction for
 * ValueTile.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.prettySenMLUnit
import se.bellelin.bredoren.ui.components.ValueTile

class GaugeDisplayModule : DisplayModule<GaugeConfig> {
    override val typeId = "display.gauge"
    override val displayName = "Gauge"
    override val category: ModuleCategory = ModuleCategory.DISPLAY

    /**
     * Only topic is required, and its absence throws. min and max default to 0 and 100, and
     * showAge to false, also when the text does not parse, as with "yes" for showAge.
     */
    override fun parseConfig(json: JsonObject): GaugeConfig = GaugeConfig(
        topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("display.gauge requires a \"topic\" string"),
        field = json["field"]?.jsonPrimitive?.contentOrNull,
        label = json["label"]?.jsonPrimitive?.contentOrNull,
        min = json["min"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0,
        max = json["max"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 100.0,
        unit = json["unit"]?.jsonPrimitive?.contentOrNull,
        showAge = json["showAge"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
    )

    override fun topics(config: GaugeConfig): List<String> = listOf(config.topic)

    @Composable
    override fun Render(config: GaugeConfig, values: Map<String, MqttMessage?>, modifier: Modifier) {
        val message = values[config.topic]
        // Prefer the named SenML `field`; fall back to the message's own reading.
        val numeric = message?.let { msg ->
            (config.field?.let { msg.senmlField(it) } ?: msg.decodedValue)?.toDoubleOrNull()
        }
        // The unit is chosen in the same order as the value: the field's unit first, then the
        // decoded unit, and the configured unit only when the message reports none.
        val reportedUnit = config.field?.let { message?.senmlFieldUnit(it) } ?: message?.decodedUnit
        val displayUnit = (reportedUnit ?: config.unit)?.let { prettySenMLUnit(it) }
        val ageText = rememberValueAgeText(message?.timestampEpochSeconds, config.showAge)
        // Fill is linear and clamped: min 0, max 50 and a reading of 75 give 1.5, which shows as
        // full. A message that is not numeric shows a dash and the no-message caption.
        ValueTile(
            label = config.label ?: config.field ?: config.topic,
            value = numeric?.let { "$it${if (displayUnit == null) "" else " $displayUnit"}" } ?: "—",
            caption = if (numeric != null) ageText else "no current message",
            progress = numeric?.let {
                ((it - config.min) / (config.max - config.min)).toFloat().coerceIn(0f, 1f)
            },
            modifier = modifier,
        )
    }
}
