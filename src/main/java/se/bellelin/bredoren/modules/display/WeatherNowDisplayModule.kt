/*
 * Turns a JSON config into a WeatherNowConfig, lists the MQTT topics that config needs, and draws
 * a card from the latest message on each topic. parseConfig runs first; topics and Render both
 * read the config it returns. Render looks up each reading in the values map by the same topic
 * strings that topics reports. A null point or topic switches off an optional reading and hides
 * its part of the card, while the temperature reading is required. Extras are free-form labelled
 * topics added after the fixed readings.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage

/**
 * Card showing the current weather readings (temperature, wind, humidity, rain and extras)
 * received on the configured MQTT topics.
 */
class WeatherNowDisplayModule : DisplayModule<WeatherNowConfig> {

    override val typeId = "display.weatherNow"
    override val displayName = "Weather now"
    override val category = ModuleCategory.DISPLAY

    /**
     * Fails with IllegalStateException, via error, when topic, a non-blank temperaturePoint, or
     * any extras label or topic is missing. Other keys fall back to defaults.
     */
    override fun parseConfig(json: JsonObject): WeatherNowConfig {
        // Returns a primitive's content as text, so a JSON number or boolean comes back as its
        // literal. JSON null or an absent key gives null, and an object or array value throws.
        fun string(key: String) = json[key]?.jsonPrimitive?.contentOrNull

        fun pointString(key: String, defaultPoint: String): String? =
            string(key) ?: defaultPoint

        // An absent key yields the default point name, but an explicit blank string yields null,
        // which disables that reading. For example, {"windGustPoint": ""} hides the gust, while
        // leaving the key out keeps "WindGust10min".
        fun pointOrNull(key: String, defaultPoint: String): String? =
            pointString(key, defaultPoint)?.takeIf { it.isNotBlank() }

        val topic = string("topic")
            ?: error("display.weatherNow requires a \"topic\" string")
        val label = string("label")
        // toBooleanStrictOrNull accepts only exact lowercase "true" or "false". "True", "yes" or a
        // missing key all end up as false.
        val showAge = string("showAge")?.toBooleanStrictOrNull() ?: false
        // Unlike the optional points, a blank temperature point fails instead of disabling the
        // reading, because the card's headline depends on it.
        val temperaturePoint = pointOrNull("temperaturePoint", defaultPoint = "Temperature")
            ?: error("display.weatherNow requires a non-blank \"temperaturePoint\"")
        val windChillPoint = pointOrNull("windChillPoint", defaultPoint = "WindChill")
        val humidityPoint = pointOrNull("humidityPoint", defaultPoint = "Humidity")
        val windSpeedPoint = pointOrNull("windSpeedPoint", defaultPoint = "WindSpeed")
        val windDirPoint = pointOrNull("windDirPoint", defaultPoint = "WindDir")
        val windGustPoint = pointOrNull("windGustPoint", defaultPoint = "WindGust10min")
        val rainRatePoint = pointOrNull("rainRatePoint", defaultPoint = "RainRate")
        val rainDayPoint = pointOrNull("rainDayPoint", defaultPoint = "RainLast24hr")
        // A missing extras key gives an empty list. A value that is not an array, or an entry that
        // is not an object, throws. Entries keep their order, and duplicates are not merged.
        val extras = json["extras"]?.jsonArray.orEmpty().map { element ->
            val entry = element.jsonObject
            val label = entry["label"]?.jsonPrimitive?.contentOrNull
                ?: error("display.weatherNow \"extras\" entries require a \"label\" string")
            val topic = entry["topic"]?.jsonPrimitive?.contentOrNull
                ?: error("display.weatherNow \"extras\" entries require a \"topic\" string")
            ExtraReading(label = label, topic = topic)
        }
        // Arguments are positional, so their order must match the WeatherNowConfig constructor
        // parameters exactly. Swapping two points of the same type would compile but wire the
        // wrong readings.
        return WeatherNowConfig(
            topic,
            label,
            showAge,
            temperaturePoint,
            windChillPoint,
            humidityPoint,
            windSpeedPoint,
            windDirPoint,
            windGustPoint,
            rainRatePoint,
            rainDayPoint,
            extras,
        )
    }

    /**
     * Fixed readings come first, with disabled ones dropped by listOfNotNull, followed by the
     * extras in config order. Duplicate topics are kept. Render reuses this list to compute the
     * age.
     */
    override fun topics(config: WeatherNowConfig): List<String> =
        listOfNotNull(
            config.temperatureTopic,
            config.windChillTopic,
            config.humidityTopic,
            config.windSpeedTopic,
            config.windDirTopic,
            config.windGustTopic,
            config.rainRateTopic,
            config.rainDayTopic,
        ) + config.extras.map { it.topic }

    @Composable
    override fun Render(config: WeatherNowConfig, values: Map<String, MqttMessage?>, modifier: Modifier) {
        // temperatureTopic is read without a null check, unlike the optional readings below, which
        // give null when their topic is off.
        val temperature = values[config.temperatureTopic]
        val windChill = config.windChillTopic?.let { values[it] }
        val windSpeed = config.windSpeedTopic?.let { values[it] }
        val windDir = config.windDirTopic?.let { values[it] }
        val windGust = config.windGustTopic?.let { values[it] }
        // Used to leave the extras out of the age calculation. Because the filter works by topic
        // string, an extra that shares a fixed reading's topic removes that topic from the age
        // too.
        val extraTopics = config.extras.map { it.topic }.toSet()
        // Passes the oldest timestamp among the fixed readings that have a message, so one stale
        // sensor makes the whole card look old. If no fixed reading has arrived, the minimum is
        // null.
        val ageText = rememberValueAgeText(
            topics(config)
                .filter { it !in extraTopics }
                .mapNotNull { values[it]?.timestampEpochSeconds }
                .minOrNull(),
            config.showAge,
        )

        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to "Nu" when the config has no label.
                    Text(
                        text = config.label ?: "Nu",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (ageText != null) {
                        Text(
                            text = ageText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = measurement(temperature),
                            maxLines = 1,
                            style = MaterialTheme.typography.headlineLarge,
                        )
                        // Shown based on the configured point, not on whether a message arrived. A
                        // configured but silent wind-chill topic still shows the line, with
                        // whatever measurement renders for null.
                        if (config.windChillPoint != null) {
                            Text(
                                text = "känns som ${measurement(windChill)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        if (config.extras.isNotEmpty()) {
                            Column(modifier = Modifier.padding(top = 8.dp)) {
                                // Each extra is looked up in values by its own topic, so a missing
                                // message still renders a row with its label.
                                config.extras.forEach { extra ->
                                    Text(
                                        text = "${extra.label} ${measurement(values[extra.topic])}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }

                    // The panel appears if either speed or direction is configured. The missing
                    // half's message is null when passed to number() and prettyUnit().
                    if (config.windSpeedPoint != null || config.windDirPoint != null) {
                        WindPanel(
                            direction = windDir.number(),
                            speed = windSpeed.number(),
                            speedUnit = windSpeed.prettyUnit(),
                            gust = windGust.number(),
                            gustUnit = windGust.prettyUnit(),
                            showGust = config.windGustPoint != null,
                        )
                    }
                }

                // Each stat pairs a Swedish caption with its latest message. Readings whose topic
                // is null are dropped, so the row holds zero to three cells, always in the order
                // humidity, rain now, last 24 h.
                val stats = listOfNotNull(
                    config.humidityTopic?.let { "Luftfuktighet" to values[it] },
                    config.rainRateTopic?.let { "Regn nu" to values[it] },
                    config.rainDayTopic?.let { "Senaste 24 h" to values[it] },
                )
                // The divider and row are drawn only when at least one stat is configured. This
                // keeps an empty divider off cards that show just temperature and wind.
                if (stats.isNotEmpty()) {
                    HorizontalDivider()
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cells are laid out left to right in list order, 8 dp apart and aligned
                        // to the top.
                        stats.forEach { (label, value) ->
                            StatCell(label, measurement(value))
                        }
                    }
                }
            }
        }
    }
}
