/*
 * Immutable snapshot of heating values. Every field except stale is nullable, so a missing value
 * stays null instead of taking a default.
 */
package se.bellelin.bredoren.modules.control

data class HeatingState(
    val min: Float?,
    val comfort: Float?,
    val enabled: Boolean?,
    val mode: String?,
    val heatHours: Double?,
    val coldest: Double?,
    val samples: Int?,
    val lag: Double?,
    val floorOffset: Double?,
    val stale: Boolean,
)
