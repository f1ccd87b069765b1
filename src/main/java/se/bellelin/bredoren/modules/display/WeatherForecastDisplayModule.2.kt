package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.SenMLReading
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit

/**
 * Readings without a timestamp are dropped. If two readings share a timestamp, the later one wins.
 * A null field or message gives an empty series.
 */
private fun seriesOf(message: MqttMessage?, field: String?): Map<Long, SenMLReading> =
    field?.let { message?.senmlSeries(it) }
        ?.mapNotNull { reading -> reading.timestampEpochSeconds?.let { it to reading } }
        ?.toMap().orEmpty()

/** Builds the hourly forecast window from the SenML series of the message. */
internal fun buildWindow(
    message: MqttMessage?,
    config: WeatherForecastConfig,
    nowEpochSeconds: Long,
    zone: ZoneId,
): ForecastWindow {
    val temperature = seriesOf(message, config.temperatureField)
    val symbol = seriesOf(message, config.symbolField)
    val precipitation = seriesOf(message, config.precipitationField)
    val probability = seriesOf(message, config.precipProbabilityField)
    val windSpeed = seriesOf(message, config.windSpeedField)
    val windGust = seriesOf(message, config.windGustField)
    val windDir = seriesOf(message, config.windDirField)
    val all = listOf(temperature, symbol, precipitation, probability, windSpeed, windGust, windDir)

    // Truncating in the display zone keeps the current, partly elapsed hour in the window. For
    // example, 14:37 local starts the window at 14:00.
    val firstHour =
        Instant.ofEpochSecond(nowEpochSeconds).atZone(zone).truncatedTo(ChronoUnit.HOURS).toEpochSecond()
    // The window uses the union of timestamps from every series, sorted and de-duplicated, so an
    // hour with only a wind reading still gets a column. The spacing between columns follows the
    // data, not a fixed hourly step.
    val instants = all.flatMap { it.keys }.toSortedSet()
        .filter { it >= firstHour }
        .take(config.hours)
    val hours =
        instants.map { instant ->
            ForecastHour(
                hourLabel = Instant.ofEpochSecond(instant).atZone(zone).hour
                    .toString().padStart(2, '0'),
                symbol = symbol[instant]?.value?.toDoubleOrNull()?.toInt(),
                temperature = temperature[instant]?.value?.toDoubleOrNull(),
                probability = probability[instant]?.value?.toDoubleOrNull(),
                precipitationMm = precipitation[instant]?.value?.toDoubleOrNull(),
                windSpeed = windSpeed[instant]?.value?.toDoubleOrNull(),
                windGust = windGust[instant]?.value?.toDoubleOrNull(),
                windDirFromDeg = windDir[instant]?.value?.toDoubleOrNull(),
            )
        }

    return ForecastWindow(
        hours = hours,
        temperatureUnit = unitOf(temperature),
        windUnit = unitOf(windSpeed) ?: unitOf(windGust),
        precipUnit = unitOf(precipitation),
        precipScaleMm = max(config.precipScaleMm, hours.mapNotNull { it.precipitationMm }.maxOrNull() ?: 0.0),
        hasData = all.any { it.isNotEmpty() },
    )
}

/**
 * Takes the first reading that declares a unit; later readings are not checked for agreement.
 */
private fun unitOf(series: Map<Long, SenMLReading>): String? =
    series.values.firstNotNullOfOrNull { it.unit }?.let(::prettySenMLUnit)

/** One hour column in the expanded view: hour of day, condition symbol above the temperature,
 * optional precip probability / rain bar / wind. */
@Composable
internal fun ForecastHourColumn(hour: ForecastHour, config: WeatherForecastConfig, window: ForecastWindow) {
    Column(modifier = Modifier.width(58.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(hour.hourLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(symbolEmoji(hour.symbol), style = MaterialTheme.typography.titleLarge)
        Text(compactTemperature(hour.temperature, window.temperatureUnit), style = MaterialTheme.typography.titleMedium, maxLines = 1)
        if (config.precipProbabilityField != null) {
            Text(
                hour.probability?.let { "${formatSenMLNumber(it)} %" } ?: "–",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        if (config.precipitationField != null) {
            PrecipitationCell(hour.precipitationMm, window.precipScaleMm)
        }
        // Adding 180 turns the "from" bearing into a travel direction: 270 (from the west) points
        // east. A missing direction hides the arrow with alpha 0 instead of removing it, so column
        // heights stay aligned.
        if (config.windDirField != null) {
            // Arrow points in the direction the wind blows toward.
            Text(
                "\u2191",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .rotate(((hour.windDirFromDeg ?: 0.0) + 180.0).toFloat())
                    .alpha(if (hour.windDirFromDeg == null) 0f else 1f),
            )
        }
        if (config.windSpeedField != null || config.windGustField != null) {
            Text(windText(hour.windSpeed, hour.windGust), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

@Composable
private fun PrecipitationCell(millimetres: Double?, scaleMm: Double) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Always render (blank when dry) so every column keeps the same
        // height and the bars share their baseline.
        Text(
            when {
                millimetres == null || millimetres <= 0.0 -> " "
                // Tiny but nonzero amounts get a marker instead of a rounded figure.
                millimetres < 0.05 -> "<0.1"
                else -> oneDecimal(millimetres)
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
        )
        PrecipitationBar(millimetres, scaleMm)
    }
}

/** Rain bar that always reserves its full height: dry hours show just the baseline. */
@Composable
private fun PrecipitationBar(millimetres: Double?, scaleMm: Double) {
    Box(modifier = Modifier.height(26.dp).width(28.dp), contentAlignment = Alignment.BottomCenter) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)))
        if (millimetres != null && millimetres > 0.0) {
            // For example, 1.5 mm on a 6 mm scale gives 0.25, which is 6 dp of the 24 dp maximum.
            val fraction = (millimetres / scaleMm).coerceIn(0.0, 1.0).toFloat()
            Box(
                modifier = Modifier
                    .padding(bottom = 1.dp)
                    .width(10.dp)
                    .height((24.dp * fraction).coerceAtLeast(2.dp))
                    .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
    }
}

private fun compactTemperature(value: Double?, prettyUnit: String?): String {
    val number = value?.let(::oneDecimal) ?: return "–"
    // Celsius shortens to a bare degree sign to fit the 58 dp column. A missing unit shows the
    // number alone.
    return when (prettyUnit) {
        "°C" -> "$number°"
        null -> number
        else -> "$number $prettyUnit"
    }
}

private fun windText(speed: Double?, gust: Double?): String {
    val base = speed?.let(::oneDecimal) ?: "–"
    // Gust appears in parentheses, so a gust without a speed reads "– (x)".
    val gustPart = gust?.let { " (${oneDecimal(it)})" } ?: ""
    return base + gustPart
}
