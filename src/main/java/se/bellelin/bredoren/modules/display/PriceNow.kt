/*
 * Current price snapshot: total, energy and tax parts, level, unit, staleness.
 */
package se.bellelin.bredoren.modules.display

data class PriceNow(
    val total: Double?,
    val energy: Double?,
    val tax: Double?,
    val level: PriceLevel?,
    val unit: String?,
    val stale: Boolean,
)
