package se.bellelin.bredoren.modules.control

/**
 * Compact number picker bound to a single MQTT topic. Reads a number value
 * (optionally from a SenML record at [field]) and publishes new values to
 * the topic's command topic.
 *
 * Optional min/max bound the stepper; [step] is the increment used by it.
 */
data class NumberPickerConfig(
    val topic: String,
    val field: String?,
    val label: String?,
    val min: Float?,
    val max: Float?,
    val step: Float,
    val retain: Boolean,
)
