/*
 * Immutable slider settings with a float range; field, label and step may be null.
 */
package se.bellelin.bredoren.modules.control

data class SliderConfig(
    val topic: String,
    val field: String?,
    val label: String?,
    val min: Float,
    val max: Float,
    val step: Float?,
    val retain: Boolean
)
