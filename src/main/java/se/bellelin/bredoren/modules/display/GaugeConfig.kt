/*
 * Gauge tile settings: topic, optional field, label, value range, unit and age flag.
 */
package se.bellelin.bredoren.modules.display

data class GaugeConfig(
    val topic: String,
    val field: String?,
    val label: String?,
    val min: Double,
    val max: Double,
    val unit: String?,
    val showAge: Boolean,
)
