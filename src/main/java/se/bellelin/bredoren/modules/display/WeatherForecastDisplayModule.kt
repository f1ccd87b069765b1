/*
 * Turns one MQTT message of SenML series into a scrollable strip of hourly forecast columns on a
 * card. parseConfig builds the WeatherForecastConfig, and topics subscribes to its single topic.
 * Render passes that topic's message to buildWindow, which indexes each configured field's
 * readings by timestamp, merges the timestamps and keeps those from the start of the current hour
 * onward, then derives units and a rain-bar scale. Each kept instant becomes a ForecastHour drawn
 * by ForecastHourColumn, and a legend follows. The clock is read only when the message or config
 * changes, because that is when the window is rebuilt.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.max
import se.bellelin.bredoren.mqtt.SenMLReading
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit

/**
 * Displays a compact hourly-forecast strip built from the message on the configured topic.
 * Per-hour field names default to `Temperature`, `WeatherSymbol`, `Precipitation`,
 * `PrecipitationProbability`, `WindSpeed`, `WindGust` and `WindDir`; each is configurable so the
 * same module fits other providers that follow the same hour-record shape.
 *
 * The card shows one column per upcoming hour, followed by a legend for the configured
 * precipitation and wind fields.
 */
class WeatherForecastDisplayModule : DisplayModule<WeatherForecastConfig> {

  override val typeId: String = "display.weatherForecast"
  override val displayName: String = "Weather forecast"
  override val category: ModuleCategory = ModuleCategory.DISPLAY

  /**
   * Invalid required values fail through error(), which throws IllegalStateException, so a bad
   * config is rejected at parse time rather than while rendering.
   */
  override fun parseConfig(json: JsonObject): WeatherForecastConfig {
    // Returns null for a missing key or a JSON null; a number's text is also returned, so "hours":
    // 24 and "hours": "24" parse alike.
    fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    // Configured field name, falling back to the default; blank means "not available".
    fun JsonObject.field(key: String, default: String): String? =
      (str(key) ?: default).takeIf { it.isNotBlank() }

    // The topic has no default, so a config without it cannot be built.
    val topic = json.str("topic")
      ?: error("display.weatherForecast requires a \"topic\" string")
    // One default per field; each is overridable so another provider using the same hour-record
    // shape just points the fields at its own names.
    return WeatherForecastConfig(
      topic = topic,
      label = json.str("label"),
      hours = json.str("hours")?.toIntOrNull()?.coerceIn(1, 48) ?: 12,
      temperatureField = json.field("temperatureField", "Temperature")
        ?: error("display.weatherForecast requires a non-blank \"temperatureField\""),
      symbolField = json.field("symbolField", "WeatherSymbol")
        ?: error("display.weatherForecast requires a non-blank \"symbolField\""),
      precipitationField = json.field("precipitationField", "Precipitation"),
      precipProbabilityField = json.field("precipProbabilityField", "PrecipitationProbability"),
      windSpeedField = json.field("windSpeedField", "WindSpeed"),
      windGustField = json.field("windGustField", "WindGust"),
      windDirField = json.field("windDirField", "WindDir"),
      precipScaleMm = json.str("precipScaleMm")?.toDoubleOrNull()?.takeIf { it > 0 } ?: 2.0,
    )
  }

  /**
   * Subscribes only to the configured topic, which is the key Render reads from values.
   */
  override fun topics(config: WeatherForecastConfig): List<String> = listOf(config.topic)

  @Composable
  override fun Render(
    config: WeatherForecastConfig,
    values: Map<String, MqttMessage?>,
    modifier: Modifier,
  ) {
    val msg = values[config.topic]
    // Keyed on the message and config only, so the window is not rebuilt as time passes while no
    // new message arrives.
    val window = remember(msg, config) {
      buildWindow(msg, config, System.currentTimeMillis() / 1000L, ZoneId.systemDefault())
    }

    Card(
      modifier = modifier.fillMaxWidth(),
      shape = RoundedCornerShape(16.dp),
      colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
      elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
      Column(
        modifier = Modifier.padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Row(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Falls back to the Swedish "Prognos" when no label is configured.
          Text(
            text = config.label ?: "Prognos",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
          )
          // Shows how many columns survived filtering, which can be fewer than config.hours when
          // the message ends early.
          if (window.hours.isNotEmpty()) {
            Text(
              text = "${window.hours.size} h",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }

        // hadRecords tells apart a message whose readings all fall before the current hour
        // ("inaktuell") from one with no usable readings at all.
        if (window.hours.isEmpty()) {
          Box(
            modifier = Modifier.fillMaxWidth().height(96.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = if (window.hadRecords) "Prognosen är inaktuell" else "Ingen prognos",
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        } else {
          // Scrolls horizontally because up to 48 columns of 58 dp can exceed the card width.
          Row(
            modifier = Modifier
              .horizontalScroll(rememberScrollState())
              .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
          ) {
            window.hours.forEach { hour -> ForecastHourColumn(hour, config, window) }
          }

          // Legend entries appear only for configured fields. Precipitation falls back to "mm"
          // when the series has no unit, and wind adds "(by)" when gusts are configured. With all
          // defaults and a wind unit U, the result is "% risk · nederbörd mm · vind (by) U".
          val legend = listOfNotNull(
            "% risk".takeIf { config.precipProbabilityField != null },
            "nederbörd ${window.precipitationUnit ?: "mm"}".takeIf { config.precipitationField != null },
            "vind${if (config.windGustField != null) " (by)" else ""}${window.windUnit?.let { " $it" }.orEmpty()}"
              .takeIf { config.windSpeedField != null || config.windGustField != null },
          )
          if (legend.isNotEmpty()) {
            Text(
              text = legend.joinToString(" · "),
              style = MaterialTheme.typography.labelSmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              modifier = Modifier.padding(horizontal = 16.dp),
            )
          }
        }
      }
    }
  }
}

/**
 * Yields an empty map when the field is disabled or the message is null. Readings without a
 * timestamp are dropped, and for duplicate timestamps toMap keeps the last reading.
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
    // One timestamp-indexed map per field, so each hour looks up every field independently and a
    // field missing an hour shows as absent.
    val temperature = seriesOf(message, config.temperatureField)
    val symbol = seriesOf(message, config.symbolField)
    val precipitation = seriesOf(message, config.precipitationField)
    val probability = seriesOf(message, config.precipProbabilityField)
    val windSpeed = seriesOf(message, config.windSpeedField)
    val windGust = seriesOf(message, config.windGustField)
    val windDir = seriesOf(message, config.windDirField)
    val all = listOf(temperature, symbol, precipitation, probability, windSpeed, windGust, windDir)

    // Truncates now to the hour in the given zone, so at 14:37 the 14:00 record is still kept.
    val firstHour =
        Instant.ofEpochSecond(nowEpochSeconds).atZone(zone).truncatedTo(ChronoUnit.HOURS).toEpochSecond()
    // Takes the sorted union of timestamps over all fields, so an instant present in any one field
    // gets a column. Timestamps that are not on the hour also become columns.
    val instants = all.flatMap { it.keys }.toSortedSet()
        .filter { it >= firstHour }
        .take(config.hours)
    // The label is the zone-local hour, zero-padded, so 7 becomes "07". The symbol is parsed as a
    // double and truncated, so "3.0" gives 3.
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

    // The scale is the larger of the configured scale and the wettest hour shown. With a scale of
    // 2.0 and a 5.0 mm peak, 5.0 fills the bar and 2.5 fills half. Wind takes the speed unit, else
    // the gust unit. hadRecords is checked before the time filter.
    return ForecastWindow(
        hours = hours,
        temperatureUnit = unitOf(temperature),
        windUnit = unitOf(windSpeed) ?: unitOf(windGust),
        precipitationUnit = unitOf(precipitation),
        precipScaleMm = max(config.precipScaleMm, hours.mapNotNull { it.precipitationMm }.maxOrNull() ?: 0.0),
        hadRecords = all.any { it.isNotEmpty() },
    )
}

/**
 * Uses the first reading that carries a unit and assumes the rest of the series shares it.
 */
private fun unitOf(series: Map<Long, SenMLReading>): String? =
    series.values.firstNotNullOfOrNull { it.unit }?.let(::prettySenMLUnit)

/** One hour column in the expanded view: hour of day, condition symbol above the temperature,
 * optional precip probability / rain bar / wind. */
@Composable
internal fun ForecastHourColumn(hour: ForecastHour, config: WeatherForecastConfig, window: ForecastWindow) {
    // The fixed width keeps the columns aligned in the scrolling row.
    Column(modifier = Modifier.width(58.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(hour.hourLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(symbolEmoji(hour.symbol), style = MaterialTheme.typography.titleLarge)
        Text(compactTemperature(hour.temperature, window.temperatureUnit), style = MaterialTheme.typography.titleMedium, maxLines = 1)
        // The probability row shows "–" for hours without a value, so rows stay level across
        // columns.
        if (config.precipProbabilityField != null) {
            Text(
                hour.probability?.let { "${formatSenMLNumber(it)} %" } ?: "–",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        // The cell is drawn even for dry hours when the field is configured, keeping every column
        // the same height.
        if (config.precipitationField != null) {
            PrecipitationCell(hour.precipitationMm, window.precipScaleMm)
        }
        // The data gives the direction the wind comes from. Adding 180° turns the up-arrow
        // downwind, so wind from 270 rotates it by 450, pointing right. A missing direction stays
        // transparent but keeps its space.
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
        // The gust value is only shown in parentheses after the speed.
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
                // Null, zero and negative amounts print a space rather than an empty string, so
                // the text line keeps its height.
                millimetres == null || millimetres <= 0.0 -> " "
                // Amounts below 0.05 print "<0.1" instead of a one-decimal value that could look
                // dry.
                millimetres < 0.05 -> "<0.1"
                else -> oneDecimal(millimetres)
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
        )
        // The bar is given the window-wide scale, so heights compare across hours.
        PrecipitationBar(millimetres, scaleMm)
    }
}

/** Rain bar that always reserves its full height: dry hours show just the baseline. */
@Composable
private fun PrecipitationBar(millimetres: Double?, scaleMm: Double) {
    // The 26 dp box fits the 1 dp baseline plus a bar of at most 24 dp raised 1 dp above it.
    Box(modifier = Modifier.height(26.dp).width(28.dp), contentAlignment = Alignment.BottomCenter) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)))
        if (millimetres != null && millimetres > 0.0) {
            // For example, 1 mm on a 2 mm scale gives 0.5, a 12 dp bar. Amounts above the scale
            // are capped at full height, and any positive amount gets at least 2 dp so it stays
            // visible.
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

/**
 * "°C" is shortened to a bare degree sign after the number. No unit gives the plain number, and
 * any other unit follows after a space. A missing value gives "–".
 */
private fun compactTemperature(value: Double?, prettyUnit: String?): String {
    val number = value?.let(::oneDecimal) ?: return "–"
    return when (prettyUnit) {
        "°C" -> "$number°"
        null -> number
        else -> "$number $prettyUnit"
    }
}

/**
 * A missing speed still shows its gust, for example "– (12.0)" when only the gust is present.
 */
private fun windText(speed: Double?, gust: Double?): String {
    val base = speed?.let(::oneDecimal) ?: "–"
    val gustPart = gust?.let { " (${oneDecimal(it)})" } ?: ""
    return base + gustPart
}
