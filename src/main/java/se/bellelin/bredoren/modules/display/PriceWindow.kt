/*
 * Price intervals with derived bounds, span and display precision for a chart axis.
 */
package se.bellelin.bredoren.modules.display

import kotlin.math.abs

data class PriceWindow(
    val intervals: List<PriceInterval>,
    val unit: String?,
    val intervalSeconds: Long,
    val hadRecords: Boolean,
    val lowest: PriceInterval?,
    val highest: PriceInterval?,
) {
    /**
     * Clamped so the range always includes zero; an empty list gives 0.0.
     */
    val minPrice: Double get() = minOf(0.0, intervals.minOfOrNull { it.price } ?: 0.0)
    val maxPrice: Double get() = maxOf(0.0, intervals.maxOfOrNull { it.price } ?: 0.0)
    val spanHours: Int
        get() {
            val last = intervals.lastOrNull() ?: return 0
            val start = intervals.first().startEpochSeconds
            // End of the last interval minus the first start, truncated: 5400 s gives 1.
            return ((last.startEpochSeconds + last.durationSeconds - start) / 3600).toInt()
        }
    /**
     * Two decimals when every absolute price is under 10, otherwise none.
     */
    val decimals: Int
        get() = if ((intervals.maxOfOrNull { abs(it.price) } ?: 0.0) < 10.0) 2 else 0
}
