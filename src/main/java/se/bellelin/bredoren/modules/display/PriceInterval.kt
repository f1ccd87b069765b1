/*
 * Holds one priced time span, starting at an epoch-second instant, with an optional level.
 */
package se.bellelin.bredoren.modules.display

data class PriceInterval(
    val startEpochSeconds: Long,
    val durationSeconds: Long,
    val price: Double,
    val level: PriceLevel?,
)
