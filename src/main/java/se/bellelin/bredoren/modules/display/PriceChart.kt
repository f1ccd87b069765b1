package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.min

private val LevelVeryCheap = Color(0xFF2E9E5B)
private val LevelCheap = Color(0xFF7FBF3F)
private val LevelNormal = Color(0xFFE0B62E)
private val LevelExpensive = Color(0xFFE07B2E)
private val LevelVeryExpensive = Color(0xFFCB3B3B)

/** Colour used for the bars of intervals with the given [level]. */
fun levelColor(level: PriceLevel): Color = when (level) {
    PriceLevel.VERY_CHEAP -> LevelVeryCheap
    PriceLevel.CHEAP -> LevelCheap
    PriceLevel.NORMAL -> LevelNormal
    PriceLevel.EXPENSIVE -> LevelExpensive
    PriceLevel.VERY_EXPENSIVE -> LevelVeryExpensive
}

/**
 * Native bar chart of a [PriceWindow]: one coloured bar per interval, horizontal span
 * proportional to its duration (so 15-min and hourly alike read correctly over time), labelled
 * max price (top-left), min price (bottom-left) and time ticks every 6 h (bottom). Canvas drawing
 * only — no chart dependency.
 */
@Composable
fun PriceChart(
    window: PriceWindow,
    zone: ZoneId,
    modifier: Modifier = Modifier,
    heating: Set<Long> = emptySet(), // start epochs of the intervals marked in the heating band
) {
    val axisColor = MaterialTheme.colorScheme.outline
    val bandColor = MaterialTheme.colorScheme.primary
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val barColor = MaterialTheme.colorScheme.primary
    val markColor = MaterialTheme.colorScheme.onSurfaceVariant
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = labelColor)
    val decimals = window.decimals
    val intervals = window.intervals
    // An empty window draws nothing, not even the axes.
    val first = intervals.firstOrNull() ?: return
    val last = intervals.last()
    val startEpoch = first.startEpochSeconds
    val endEpoch = last.startEpochSeconds + last.durationSeconds
    // Coerced to at least 1 so x() never divides by zero when the intervals cover no time.
    val span = (endEpoch - startEpoch).coerceAtLeast(1L)

    Canvas(modifier = modifier) {
        // Reserve a left gutter for the price number and a bottom strip for the tick labels.
        val priceLabel = textMeasurer.measure(priceText(window.maxPrice, decimals), labelStyle)
        // The gutter width comes from the max-price label only.
        val gutterLeft = priceLabel.size.width + 6.dp.toPx()
        // Below the axis: a small gap and the heating band (only when [heating] isn't empty),
        // then the tick-label row.
        val bandH = if (heating.isEmpty()) 0f else 6.dp.toPx()
        val gapAboveBand = if (heating.isEmpty()) 0f else 3.dp.toPx()
        val labelStripHeight = priceLabel.size.height + 4.dp.toPx() + bandH + gapAboveBand
        val chartWidth = (size.width - gutterLeft).coerceAtLeast(1f)
        val chartHeight = (size.height - labelStripHeight).coerceAtLeast(1f)
        val lo = window.minPrice
        val hi = window.maxPrice
        // When every price is equal, the range falls back to 1.0 to avoid dividing by zero. For
        // example, with lo = hi = 0.5, y(0.5) lands on the baseline.
        val range = (hi - lo).takeIf { it > 0.0 } ?: 1.0

        fun x(epochSeconds: Long): Float =
            gutterLeft + chartWidth * ((epochSeconds - startEpoch).toFloat() / span)

        fun y(price: Double): Float = (chartHeight * (1.0 - (price - lo) / range)).toFloat()

        // Bars grow from the price-zero line rather than the baseline, so a negative price draws
        // downward from zeroY.
        val zeroY = y(0.0)
        // A 1 dp gap only when each bar averages at least 4 dp. For example, 96 intervals across
        // 300 dp give about 3.1 dp each, so no gap.
        val barGap = if (chartWidth / intervals.size >= 4.dp.toPx()) 1.dp.toPx() else 0f

        intervals.forEach { interval ->
            val left = x(interval.startEpochSeconds)
            val right = x(interval.startEpochSeconds + interval.durationSeconds)
            val barWidth = (right - left - barGap).coerceAtLeast(1f)
            val top = min(y(interval.price), zeroY)
            // At least 1.5 px, so an interval priced at exactly zero still shows a sliver.
            val barHeight = abs(y(interval.price) - zeroY).coerceAtLeast(1.5f)
            val color = interval.level?.let { levelColor(it) } ?: barColor
            drawRect(
                color = color,
                topLeft = Offset(left, top),
                size = Size(barWidth, barHeight),
            )
        }

        // Heating band under the bars: one block per interval in [heating].
        intervals.forEach { interval ->
            if (interval.startEpochSeconds in heating) {
                val left = x(interval.startEpochSeconds)
                val right = x(interval.startEpochSeconds + interval.durationSeconds)
                drawRect(bandColor, topLeft = Offset(left, chartHeight + gapAboveBand), size = Size((right - left).coerceAtLeast(1f), bandH))
            }
        }

        // Outline around the first interval so it stands out from the other bars.
        intervals.first().let { firstInterval ->
            val left = x(firstInterval.startEpochSeconds)
            // At least 2 px wide, so the outline stays visible for very short intervals.
            val right = x(firstInterval.startEpochSeconds + firstInterval.durationSeconds)
            drawRect(markColor, topLeft = Offset(left, 0f), size = Size((right - left).coerceAtLeast(2f), chartHeight), style = Stroke(width = 1.dp.toPx()))
        }

        // Zero reference line (only meaningful when prices go negative).
        if (lo < 0.0) {
            drawLine(
                color = axisColor,
                start = Offset(gutterLeft, zeroY),
                end = Offset(size.width, zeroY),
                strokeWidth = 1.dp.toPx(),
            )
        }
        // Baseline.
        drawLine(
            color = axisColor,
            start = Offset(gutterLeft, chartHeight),
            end = Offset(size.width, chartHeight),
            strokeWidth = 1.dp.toPx(),
        )
        // Local-midnight dividers (each new day) across the bar area.
        var dayMark = Instant.ofEpochSecond(startEpoch).atZone(zone).truncatedTo(ChronoUnit.DAYS).plusDays(1)
        while (dayMark.toEpochSecond() < endEpoch) {
            val dx = x(dayMark.toEpochSecond())
            drawLine(axisColor, Offset(dx, 0f), Offset(dx, chartHeight), 1.dp.toPx())
            dayMark = dayMark.plusDays(1)
        }

        // Max value — top-left.
        drawText(textMeasurer, priceText(hi, decimals), topLeft = Offset(0f, 0f), style = labelStyle)
        // Min value — bottom-left (above the axis).
        val minLabel = priceText(lo, decimals)
        val minHeight = textMeasurer.measure(minLabel, labelStyle).size.height
        // The min label's bottom edge sits on the baseline.
        drawText(textMeasurer, minLabel, topLeft = Offset(0f, chartHeight - minHeight), style = labelStyle)

        // Hour tick labels on a coarse grid (every 6 h) sampled from local wall-clock time.
        var labelMark = Instant.ofEpochSecond(startEpoch).atZone(zone).truncatedTo(ChronoUnit.HOURS)
        // Rounds up to the next hour that is a multiple of 6. For example, a start of 13:40
        // truncates to 13:00 and first labels 18:00.
        while (labelMark.hour % 6 != 0) labelMark = labelMark.plusHours(1)
        while (labelMark.toEpochSecond() < endEpoch) {
            val label = "%02d".format(labelMark.hour)
            val measured = textMeasurer.measure(label, labelStyle)
            // The label is centred on its tick, then clamped so labels near either edge stay
            // inside the canvas.
            val lx = (x(labelMark.toEpochSecond()) - measured.size.width / 2f)
                .coerceIn(0f, size.width - measured.size.width)
            val labelTop = chartHeight + gapAboveBand + bandH + 4.dp.toPx()
            drawText(textMeasurer, label, topLeft = Offset(lx, labelTop), style = labelStyle)
            labelMark = labelMark.plusHours(6)
        }
    }
}
