/*
 * Draws small Compose Canvas pictograms for a weather overview: a condition scene, a
 * wind-direction compass, metric glyphs and house glyphs. Each drawing places points as fractions
 * of the canvas width and height and sizes strokes from the shorter side, so every icon scales to
 * whatever size its modifier gives. Theme colors are read in the composable body before the Canvas
 * lambda, because the draw scope is not composable. WeatherVisual hands sun and cloud shapes to
 * two private DrawScope helpers, passing each a centre and a reference length.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fixed colors for the sun, rain, snow and bolt; unlike the cloud fill and outline, they do not
 * change with the theme.
 */
private val SunYellow = Color(0xFFF5B82E)
private val RainBlue = Color(0xFF3E8FC4)
private val SnowBlue = Color(0xFF9FC7DC)
private val BoltAmber = Color(0xFFE8A317)

/**
 * Draws one scene per condition; a null condition gets a transparent cloud outline with a dot
 * below it. r is the shorter side, so circles and line widths keep their proportions on a canvas
 * that is not square.
 */
@Composable
fun WeatherVisual(condition: WeatherCondition?, modifier: Modifier = Modifier) {
    val cloud = MaterialTheme.colorScheme.surfaceBright
    val outline = MaterialTheme.colorScheme.outline
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val r = size.minDimension
        when (condition) {
            WeatherCondition.SUNNY -> {
                drawSun(w * .5f, h * .5f, r * .20f, r)
            }
            WeatherCondition.PARTLY_CLOUDY -> {
                // The sun is drawn first so that the cloud, painted afterwards, overlaps it.
                drawSun(w * .37f, h * .39f, r * .16f, r)
                // The cloud path spans about 112 path units across (from -53 to +59), so with
                // scale r/150 on a 150 px square the cloud is about 112 px wide.
                drawCloud(w * .58f, h * .69f, r / 150f, r, cloud, outline)
            }
            WeatherCondition.CLOUDY -> {
                drawCloud(w * .50f, h * .67f, r / 125f, r, cloud, outline)
            }
            WeatherCondition.RAIN, WeatherCondition.HEAVY_RAIN -> {
                drawCloud(w * .50f, h * .58f, r / 135f, r, cloud, outline)
                // Heavy rain draws five drops and plain rain draws three.
                val count = if (condition == WeatherCondition.HEAVY_RAIN) 5 else 3
                repeat(count) { i ->
                    val x = w * (.32f + i * (.36f / (count - 1).coerceAtLeast(1)))
                    val y = h * .70f
                    // Each drop slants left by r*.035 as it falls from 70% to 82% of the height.
                    drawLine(RainBlue, Offset(x, y), Offset(x - r * .035f, h * .82f), strokeWidth = r * .035f, cap = StrokeCap.Round)
                }
            }
            WeatherCondition.THUNDER -> {
                drawCloud(w * .50f, h * .56f, r / 135f, r, cloud, outline)
                // The bolt is a closed six-point zigzag filled in amber, running from under the
                // cloud down to 95% of the height.
                val bolt = Path().apply {
                    moveTo(w * .54f, h * .62f); lineTo(w * .42f, h * .80f); lineTo(w * .51f, h * .80f)
                    lineTo(w * .44f, h * .95f); lineTo(w * .62f, h * .74f); lineTo(w * .52f, h * .74f); close()
                }
                drawPath(bolt, BoltAmber)
            }
            WeatherCondition.SNOW -> {
                drawCloud(w * .50f, h * .56f, r / 135f, r, cloud, outline)
                // Three flakes sit at 35%, 50% and 65% of the width.
                repeat(3) { i -> drawCircle(SnowBlue, r * .035f, Offset(w * (.35f + i * .15f), h * .78f)) }
            }
            WeatherCondition.FOG -> {
                // Each Triple is destructured as (y fraction, start x fraction, end x fraction),
                // so the four fog bars have staggered lengths.
                listOf(
                    Triple(.30f, .16f, .74f),
                    Triple(.47f, .28f, .90f),
                    Triple(.64f, .12f, .62f),
                    Triple(.81f, .30f, .80f),
                ).forEach { (y, start, end) ->
                    drawLine(outline, Offset(w * start, h * y), Offset(w * end, h * y), strokeWidth = r * .05f, cap = StrokeCap.Round)
                }
            }
            null -> {
                drawCloud(w * .5f, h * .62f, r / 135f, r, Color.Transparent, outline)
                drawCircle(outline, r * .03f, Offset(w * .5f, h * .86f))
            }
        }
    }
}

/**
 * Eight rays are spaced 45° apart. Starting at -90° points the first ray straight up, because
 * screen y grows downward. Rays run from 1.45 to 1.90 times the disk radius, which leaves a gap
 * around the disk. Ray width comes from reference rather than radius, so ray thickness follows the
 * canvas size, not the sun size.
 */
private fun DrawScope.drawSun(cx: Float, cy: Float, radius: Float, reference: Float) {
    drawCircle(SunYellow, radius, Offset(cx, cy))
    repeat(8) { index ->
        val angle = Math.toRadians(index * 45.0 - 90.0)
        val start = Offset(cx + cos(angle).toFloat() * radius * 1.45f, cy + sin(angle).toFloat() * radius * 1.45f)
        val end = Offset(cx + cos(angle).toFloat() * radius * 1.90f, cy + sin(angle).toFloat() * radius * 1.90f)
        drawLine(SunYellow, start, end, strokeWidth = reference * 0.045f, cap = StrokeCap.Round)
    }
}

/**
 * Path coordinates are offsets from the centre and baseline, multiplied by scale. The flat bottom
 * runs from -42 to +48 units along baselineY, and four cubic bumps rise above it. The fill is
 * drawn before the stroke so the outline stays on top, and stroke width follows reference rather
 * than scale.
 */
private fun DrawScope.drawCloud(centerX: Float, baselineY: Float, scale: Float, reference: Float, fill: Color, stroke: Color) {
    val path = Path().apply {
        moveTo(centerX - 42f * scale, baselineY)
        cubicTo(centerX - 51f * scale, baselineY - 2f * scale, centerX - 53f * scale, baselineY - 18f * scale, centerX - 42f * scale, baselineY - 23f * scale)
        cubicTo(centerX - 37f * scale, baselineY - 38f * scale, centerX - 18f * scale, baselineY - 43f * scale, centerX - 6f * scale, baselineY - 32f * scale)
        cubicTo(centerX + 6f * scale, baselineY - 51f * scale, centerX + 36f * scale, baselineY - 45f * scale, centerX + 39f * scale, baselineY - 23f * scale)
        cubicTo(centerX + 54f * scale, baselineY - 22f * scale, centerX + 59f * scale, baselineY - 6f * scale, centerX + 48f * scale, baselineY)
        close()
    }
    drawPath(path, fill)
    drawPath(path, stroke, style = Stroke(width = reference * 0.014f))
}

@Composable
fun WindDirectionCompass(dirFromDeg: Double?, modifier: Modifier = Modifier) {
    val outline = MaterialTheme.colorScheme.outline
    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val r = size.minDimension
            // Uses the default centre and a radius of half the shorter side.
            drawCircle(outline, style = Stroke(width = r * 0.055f))
            if (dirFromDeg != null) {
                // Turns the "from" bearing into the direction the wind blows toward. The second
                // modulo keeps negative input in [0, 360): -200 gives -20 % 360 = -20, then +360 =
                // 340. Input 270 gives 90, so the arrow points right (east).
                val toward = ((dirFromDeg + 180.0) % 360.0 + 360.0) % 360.0
                // rotate the arrow (drawn pointing up) to the toward-direction; toward 0=N (up), 90=E.
                val arrow = Path().apply {
                    moveTo(center.x, center.y - size.height * 0.38f)
                    lineTo(center.x + size.width * 0.13f, center.y + size.height * 0.14f)
                    lineTo(center.x, center.y + size.height * 0.04f)
                    lineTo(center.x - size.width * 0.13f, center.y + size.height * 0.14f)
                    close()
                }
                withTransform({ rotate(toward.toFloat(), center) }) { drawPath(arrow, primary) }
            }
            // The hub dot is drawn last so it covers the arrow's centre, and it is drawn even when
            // the direction is unknown.
            drawCircle(onSurface, r * 0.035f)
        }
    }
}

@Composable
fun MetricIcon(icon: OverviewIcon, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // One stroke width, 8.5% of the shorter side, is shared by the lines and the outlined
        // paths, with round caps and joins.
        val stroke = size.minDimension * 0.085f
        val strokeStyle = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (icon) {
            OverviewIcon.WIND -> {
                // Each pair is (y fraction, line length fraction). The top and bottom lines end in
                // a curl, while index 1 stays straight. The arc box has height .2h and its bottom
                // edge on the line, so the 90° start angle (six o'clock) lands exactly on the line
                // end before sweeping 270° counterclockwise.
                listOf(.30f to .72f, .50f to .86f, .70f to .60f).forEachIndexed { index, (y, end) ->
                    val yy = h * y
                    drawLine(primary, Offset(w * .12f, yy), Offset(w * (.12f + end), yy), strokeWidth = stroke, cap = StrokeCap.Round)
                    if (index != 1) drawArc(primary, 90f, -270f, false, topLeft = Offset(w * (.12f + end) - h * .10f, yy - h * .20f), size = Size(h * .20f, h * .20f), style = strokeStyle)
                }
            }
            OverviewIcon.RAIN -> {
                // The cloud is stroked only, and the three drops below it sit at 32%, 51% and 70%
                // of the width.
                val cloud = Path().apply {
                    moveTo(w * .24f, h * .58f); cubicTo(w * .06f, h * .58f, w * .06f, h * .30f, w * .26f, h * .32f)
                    cubicTo(w * .32f, h * .10f, w * .66f, h * .10f, w * .70f, h * .34f); cubicTo(w * .92f, h * .34f, w * .94f, h * .58f, w * .74f, h * .58f); close()
                }
                drawPath(cloud, primary, style = strokeStyle)
                repeat(3) { i -> val x = w * (.32f + i * .19f); drawLine(primary, Offset(x, h * .70f), Offset(x - w * .05f, h * .90f), strokeWidth = stroke, cap = StrokeCap.Round) }
            }
            // Three waves sit at 30%, 52% and 74% of the height. In each wave, two cubic segments
            // alternate their control points above and below the centre line.
            OverviewIcon.WATER -> repeat(3) { i ->
                val y = h * (.30f + i * .22f)
                val wave = Path().apply {
                    moveTo(w * .10f, y); cubicTo(w * .28f, y - h * .13f, w * .42f, y + h * .13f, w * .55f, y)
                    cubicTo(w * .68f, y - h * .13f, w * .82f, y + h * .13f, w * .92f, y)
                }
                drawPath(wave, primary, style = strokeStyle)
            }
            OverviewIcon.THERMOMETER -> {
                val stem = Path().apply { moveTo(w * .50f, h * .16f); lineTo(w * .50f, h * .62f) }
                drawPath(stem, primary, style = strokeStyle)
                // The bulb's top sits at 76% - 17% = 59% of the height, so it covers the stem end
                // at 62%.
                drawCircle(primary, h * .17f, Offset(w * .50f, h * .76f))
                // Tick marks sit at 26%, 38% and 50% of the height, slightly thinner than the main
                // stroke.
                repeat(3) { i -> drawLine(primary, Offset(w * .58f, h * (.26f + i * .12f)), Offset(w * .72f, h * (.26f + i * .12f)), strokeWidth = stroke * .8f, cap = StrokeCap.Round) }
            }
        }
    }
}

@Composable
fun HouseIcon(glyph: HouseGlyph, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = size.minDimension * 0.09f
        val strokeStyle = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (glyph) {
            HouseGlyph.HOUSE -> {
                // One closed path traces both the roof and the walls.
                val roof = Path().apply { moveTo(w * .10f, h * .46f); lineTo(w * .50f, h * .14f); lineTo(w * .90f, h * .46f); lineTo(w * .90f, h * .88f); lineTo(w * .10f, h * .88f); close() }
                drawPath(roof, primary, style = strokeStyle)
                // The door is left open so that it adds no line along the floor.
                val door = Path().apply { moveTo(w * .40f, h * .88f); lineTo(w * .40f, h * .60f); lineTo(w * .60f, h * .60f); lineTo(w * .60f, h * .88f) }
                drawPath(door, primary, style = strokeStyle)
            }
            HouseGlyph.COTTAGE -> {
                val roof = Path().apply { moveTo(w * .08f, h * .44f); lineTo(w * .50f, h * .16f); lineTo(w * .92f, h * .44f); lineTo(w * .92f, h * .86f); lineTo(w * .08f, h * .86f); close() }
                drawPath(roof, primary, style = strokeStyle)
                // Three vertical planks at 28%, 50% and 72% of the width run from 56% of the
                // height down to the floor.
                repeat(3) { i ->
                    val x = w * (.28f + i * .22f)
                    drawLine(primary, Offset(x, h * .56f), Offset(x, h * .86f), strokeWidth = stroke * .8f, cap = StrokeCap.Round)
                }
            }
        }
    }
}
