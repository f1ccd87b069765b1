/*
 * Turns a JSON object into an AverageConfig, hands back its topic list from topics(), and draws
 * one tile from the latest message per topic. Render keeps only messages whose decoded value
 * parses as a Double. It averages those values, takes the unit from the first message that has one
 * or else from the config, and reports the age of the oldest message that was included. Render and
 * topics() both read the config that parseConfig produced.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.prettySenMLUnit
import se.bellelin.bredoren.ui.components.ValueTile

/**
 * "Average" — a single tile that shows the mean of several numeric sources
 * and stays valid when one of them drops: the mean is computed over whichever
 * sources currently have a parseable value.
 */
class AverageDisplayModule : DisplayModule<AverageConfig> {
    override val typeId = "display.average"
    override val displayName = "Average"
    override val category = ModuleCategory.DISPLAY

    override fun parseConfig(json: JsonObject): AverageConfig {
        // A missing key reaches error(); a non-array value or a non-primitive element throws from
        // jsonArray or jsonPrimitive instead.
        val topics = json["topics"]?.jsonArray?.map { it.jsonPrimitive.content }
            ?: error("display.average requires a non-empty \"topics\" array")
        // An empty array gets past the null check, so check() rejects it with an
        // IllegalStateException.
        check(topics.isNotEmpty()) { "display.average requires a non-empty \"topics\" array" }
        return AverageConfig(
            topics = topics,
            label = json["label"]?.jsonPrimitive?.contentOrNull,
            unit = json["unit"]?.jsonPrimitive?.contentOrNull,
            showAge = json["showAge"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
        )
    }

    override fun topics(config: AverageConfig) = config.topics

    @Composable
    override fun Render(config: AverageConfig, values: Map<String, MqttMessage?>, modifier: Modifier) {
        val numbers = config.topics.mapNotNull { values[it]?.decodedValue?.toDoubleOrNull() }
        // The first topic in config order that carries a decoded unit wins, even if its value did
        // not parse.
        val unitRaw = config.topics.firstNotNullOfOrNull { values[it]?.decodedUnit } ?: config.unit
        val unit = unitRaw?.let { prettySenMLUnit(it) }
        // Age follows the oldest message included in the average.
        val includedTimestamps = config.topics.mapNotNull { topic ->
            val msg = values[topic]
            // This uses the same parse filter as numbers, so the age covers only the messages that
            // were averaged.
            msg?.takeIf { it.decodedValue?.toDoubleOrNull() != null }?.timestampEpochSeconds
        }
        val age = rememberValueAgeText(includedTimestamps.minOrNull(), config.showAge)
        // For example, 20.0 and 22.5 from 2 of 3 topics give 21.25, with the subtitle "avg of
        // 2/3".
        val avg = numbers.takeIf { it.isNotEmpty() }?.let { it.sum() / it.size }
        val value = avg?.let { "%.2f%s".format(it, if (unit != null) " $unit" else "") } ?: "—"
        val subtitle = if (avg == null) "no current message" else "avg of ${numbers.size}/${config.topics.size}${if (age != null) ", $age" else ""}"
        ValueTile(label = config.label ?: "Average", value = value, subtitle = subtitle, modifier = modifier)
    }
}
