/*
 * Holds one switch's topic, label, on/off payloads and retain flag.
 */
package se.bellelin.bredoren.modules.control

data class SwitchConfig(
    val topic: String,
    val label: String?,
    val onPayload: String,
    val offPayload: String,
    val retain: Boolean,
)
