package se.bellelin.bredoren.modules.display

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.roundToInt

/** An animation series of radar images with their timestamps. */
internal data class RadarSeries(
    val times: List<Long>,
    val images: List<ImageBitmap>,
) {
    /**
     * Size and lastIndex follow times only. The images list is not checked to match.
     */
    val size: Int get() = times.size
    val lastIndex: Int get() = times.lastIndex

    /** Time span covered, in whole hours; null if under one hour. */
    fun spanLabel(): String? {
        val start = times.firstOrNull() ?: return null
        val end = times.lastOrNull() ?: return null
        // Rounds to the nearest hour. For example, 5400 seconds gives 2, and 1799 seconds gives 0,
        // which yields null.
        val hours = ((end - start) / 3600.0).roundToInt()
        return if (hours >= 1) "$hours h" else null
    }

    companion object {
        val Empty = RadarSeries(emptyList(), emptyList())
    }
}
