/*
 * Parses a single input topic, an optional alert topic and a required numeric threshold, then on
 * each compute call compares the input's decoded number against that threshold. inputTopics
 * returns only the input topic, so compute looks up only that message. The alert topic, when
 * configured, receives the boolean outcome each time a numeric value is present.
 */
package se.bellelin.bredoren.modules.compute

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ComputeModule
import se.bellelin.bredoren.moduleapi.ComputeResult
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.PublishRequest
import se.bellelin.bredoren.mqtt.MqttMessage

/**
 * Turns its input's current numeric value into a boolean alert when it
 * crosses [ThresholdAlertConfig.threshold] (strictly above), mirroring the
 * alert as a retained `true`/`false` payload on
 * [ThresholdAlertConfig.alertTopic] when one is set.
 */
class ThresholdAlertComputeModule : ComputeModule<ThresholdAlertConfig> {

    override val typeId = "compute.thresholdAlert"
    override val displayName = "Threshold alert"
    override val category = ModuleCategory.COMPUTE

    override fun parseConfig(json: JsonObject): ThresholdAlertConfig {
        fun stringField(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        val inputTopic = stringField("inputTopic") ?: error("compute.thresholdAlert requires an \"inputTopic\" string")
        val alertTopic = stringField("alertTopic")?.takeIf { it.isNotBlank() }
        // The threshold is read from the primitive's content, so both 30 and "30" parse.
        val threshold = stringField("threshold")?.toDoubleOrNull()
            ?: error("compute.thresholdAlert requires a numeric \"threshold\"")
        return ThresholdAlertConfig(inputTopic, alertTopic, threshold)
    }

    override fun inputTopics(config: ThresholdAlertConfig) = listOf(config.inputTopic)

    override fun compute(config: ThresholdAlertConfig, inputs: Map<String, MqttMessage?>): ComputeResult {
        // A missing message or a non-numeric decoded value yields an empty result, and nothing is
        // published.
        val message = inputs[config.inputTopic] ?: return ComputeResult()
        val value = message.decodedValue?.toDoubleOrNull() ?: return ComputeResult()
        // The comparison is strict: a value of 30.0 against a threshold of 30.0 shows "ok (30.0)".
        val alert = value > config.threshold
        val display = if (alert) "ALERT: $value > ${config.threshold}" else "ok ($value)"
        val publish = config.alertTopic?.let {
            // The payload is "true" or "false", always retained, and is sent again on every
            // compute call that has a numeric value.
            PublishRequest(topic = it, payload = alert.toString().encodeToByteArray(), retain = true)
        }
        return ComputeResult(displayValue = display, publish = publish)
    }
}
