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
   * Only "topic", "temperatureField" and "symbolField" make parsing fail, and an explicitly blank
   * temperature or symbol field is refused as well; the other fields become null when set blank,
   * which drops them from the columns and the legend.
   */
  override fun parseConfig(json: JsonObject): WeatherForecastConfig {
    // Reads a key as text only when it is a JSON primitive; a missing key or JSON null yields
    // null, so the defaults below apply.
    fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    // Configured field name, falling back to the default; blank means "not available".
    fun JsonObject.field(key: String, default: String): String? =
      (str(key) ?: default).takeIf { it.isNotBlank() }

    // The topic has no default, so a config without it is rejected with an error rather than
    // subscribing to nothing.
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

  override fun topics(config: WeatherForecastConfig): List<String> = listOf(config.topic)

  @Composable
  override fun Render(
    config: WeatherForecastConfig,
    values: Map<String, MqttMessage?>,
    modifier: Modifier,
  ) {
    val msg = values[config.topic]
    // Keyed on both the message and the config, so the window is rebuilt only when either changes;
    // the current time is read at that moment, so an unchanged message is not re-windowed as the
    // clock moves on.
    val window = remember(msg, config) {
      buildWindow(msg, config, System.currentTimeMillis() / 1000L, ZoneId.systemDefault())
    }

    val shape = RoundedCornerShape(16.dp)
    Card(
      modifier = modifier.fillMaxWidth(),
      shape = shape,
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
          Text(
            text = config.label ?: "Prognos",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
          )
          // The hour count is shown only for a non-empty window, so a stale or missing forecast
          // shows no "0 h" badge.
          if (window.hours.isNotEmpty()) {
            Text(
              text = "${window.hours.size} h",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }

        // An empty window has two causes: the message had hour records but none fell in the
        // window, shown as stale, or there were no records at all.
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
          // Up to 48 columns can exceed the card width, so the strip scrolls horizontally instead
          // of squeezing the columns.
          Row(
            modifier = Modifier
              .horizontalScroll(rememberScrollState())
              .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Every column receives the whole window as well, so all hours can be drawn against
            // the same shared data.
            window.hours.forEach { hour -> ForecastHourColumn(hour, config, window) }
          }

          // Each legend entry appears only when its field is configured; units fall back to "mm"
          // for precipitation, and wind shows no unit when the message carries none.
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
