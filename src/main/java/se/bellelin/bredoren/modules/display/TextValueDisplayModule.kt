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

class TextValueDisplayModule : DisplayModule<TextValueConfig> {
    override val typeId = "display.text"
    override val displayName = "Text value"
    override val category: ModuleCategory = ModuleCategory.DISPLAY

    /** Only topic is required; a missing or unparsable showAge falls back to false. */
    override fun parseConfig(json: JsonObject): TextValueConfig = TextValueConfig(
        topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("display.text requires a \"topic\" string"),
        field = json["field"]?.jsonPrimitive?.contentOrNull,
        label = json["label"]?.jsonPrimitive?.contentOrNull,
        showAge = json["showAge"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
    )

    override fun topics(config: TextValueConfig): List<String> = listOf(config.topic)

    @Composable
    override fun Render(config: TextValueConfig, values: Map<String, MqttMessage?>, modifier: Modifier) {
        val message = values[config.topic]
        // The named SenML `field` when set, else the message's own value (or its plain text).
        val text = message?.let { msg -> config.field?.let { msg.senmlField(it) } ?: msg.decodedValue }
        val unit = (config.field?.let { message?.senmlFieldUnit(it) } ?: message?.decodedUnit)?.let { prettySenMLUnit(it) }
        val ageText = rememberValueAgeText(message?.timestampEpochSeconds, config.showAge)
        ValueTile(
            label = config.label ?: config.field ?: config.topic,
            value = text?.let { "$it${if (unit == null) "" else " $unit"}" } ?: "—",
            caption = if (text != null) ageText else "no current message",
            modifier = modifier,
        )
    }
}
