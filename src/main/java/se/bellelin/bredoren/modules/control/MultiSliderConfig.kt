/*
 * Holds the slider settings that `MultiSliderControlModule.parseConfig` builds from JSON.
 */
package se.bellelin.bredoren.modules.control

data class MultiSliderConfig(
    val topics: List<String>,
    val label: String?,
    val min: Float,
    val max: Float,
    val step: Float?,
    val retain: Boolean,
)
