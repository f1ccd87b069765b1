/*
 * Turns a JSON config into an AverageComputeConfig, names its topics as the inputs, and on each
 * compute call averages whichever of those topics currently hold a numeric value. readValue and
 * readUnit pick, per message, either the configured SenML field or the decoded value, so the same
 * field setting drives both the number and its unit. compute works only from the config built by
 * parseConfig, which has already rejected an empty topic list and a max not above min.
 */
package se.bellelin.bredoren.modules.compute

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ComputeModule
import se.bellelin.bredoren.moduleapi.ComputeResult
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.PublishRequest
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLReading
import se.bellelin.bredoren.mqtt.prettySenMLUnit

/**
 * Averages the newest numeric value across several input topics — in
 * single-field mode each input's decoded value (must be a bare number), in
 * SenML mode one named numeric field per input's SenML object — and shows the
 * result on the tile (with a min/max fill fraction) and, when `outputTopic` is
 * set, publishes it as a SenML reading with `retain`.
 */
class AverageComputeModule : ComputeModule<AverageComputeConfig> {

    override val typeId = "compute.average"
    override val displayName = "Average (computed)"
    override val category = ModuleCategory.COMPUTE

    /**
     * Non-numeric min or max text quietly becomes null rather than failing. The range check runs
     * only when both are present, so min 10 with max 10 throws. retain accepts only exact "true"
     * or "false" and defaults to true otherwise.
     */
    override fun parseConfig(json: JsonObject): AverageComputeConfig {
        val topics = json["topics"]?.jsonArray
            ?.map { it.jsonPrimitive.content }
            ?.takeIf { it.isNotEmpty() }
            ?: error("compute.average requires a non-empty \"topics\" array")
        val field = json["field"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        val unit = json["unit"]?.jsonPrimitive?.contentOrNull
        val min = json["min"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
        val max = json["max"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
        if (min != null && max != null && max <= min) {
            error("compute.average needs \"max\" greater than \"min\" (got $min..$max)")
        }
        val outputTopic = json["outputTopic"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        val retain = json["retain"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true
        return AverageComputeConfig(topics, field, unit, min, max, outputTopic, retain)
    }

    override fun inputTopics(config: AverageComputeConfig): List<String> = config.topics

    override fun compute(config: AverageComputeConfig, inputs: Map<String, MqttMessage?>): ComputeResult {
        // Keeps config topic order. A topic with no message, no value or non-numeric text is
        // dropped, so it still counts in the status total but not in the average.
        val readings = config.topics.mapNotNull { topic ->
            val message = inputs[topic] ?: return@mapNotNull null
            val text = readValue(config, message) ?: return@mapNotNull null
            val number = text.toDoubleOrNull() ?: return@mapNotNull null
            message to number
        }
        if (readings.isEmpty()) return ComputeResult(displayValue = "—", description = "no current message")

        // Example: 20.0 and 22.5 from two of three topics give 21.25 and the status "avg of 2/3".
        val avg = readings.sumOf { it.second } / readings.size
        // The first reading, in topic order, that carries a unit wins. config.unit is used only
        // when none does.
        val unit = readings.firstNotNullOfOrNull { readUnit(config, it.first) } ?: config.unit
        // Uses the oldest timestamp among the readings, or null when none has one. It goes into
        // the published SenML reading.
        val sampleTs = readings.mapNotNull { it.first.timestampEpochSeconds }.minOrNull()

        val display = buildString {
            // String.format uses the default locale, so the decimal separator follows it.
            append("%.2f".format(avg))
            if (unit != null) {
                append(' ')
                append(prettySenMLUnit(unit))
            }
        }
        val status = "avg of ${readings.size}/${config.topics.size}"
        // Example: min 0, max 50, avg 21.25 gives 0.425. Values outside the range are clamped to 0
        // or 1. parseConfig's max > min check keeps the divisor positive.
        val fill = if (config.min != null && config.max != null) {
            ((avg - config.min) / (config.max - config.min)).toFloat().coerceIn(0f, 1f)
        } else {
            null
        }
        // The published payload carries the unrounded average, not the two-decimal display text.
        val publish = config.outputTopic?.let {
            PublishRequest(
                topic = it,
                payload = buildSenMLReading(avg, unit, sampleTs).encodeToByteArray(),
                retain = config.retain,
            )
        }
        return ComputeResult(display, status, publish, fill)
    }

    /**
     * With a field set, a message lacking that SenML field still contributes its decoded value.
     */
    private fun readValue(config: AverageComputeConfig, message: MqttMessage): String? =
        config.field?.let { message.senmlField(it) } ?: message.decodedValue

    /**
     * The unit falls back to the decoded unit in the same way.
     */
    private fun readUnit(config: AverageComputeConfig, message: MqttMessage): String? =
        config.field?.let { message.senmlFieldUnit(it) } ?: message.decodedUnit
}
