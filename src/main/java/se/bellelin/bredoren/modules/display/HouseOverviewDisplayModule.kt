package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.ZoneId

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage

private fun optionalString(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull

/**
 * A missing key falls back to the default, but a key given as a blank string yields null, which
 * switches that point off. So "windGustPoint": "" disables gusts rather than restoring
 * "WindGust10min".
 */
private fun JsonObject.pointOrDefault(key: String, default: String): String? =
    (optionalString(this, key) ?: default).ifBlank { null }

private fun JsonObject.houseString(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

/**
 * `display.houseOverview` — a bright weather hero, current weather conditions, and one card
 * per house.
 *
 * [parseConfig] is the only throwing validator; [topics] lists every subscribed topic
 * explicitly.
 *
 * There is no header row: the hero carries the age badge.
 */
class HouseOverviewDisplayModule : DisplayModule<HouseOverviewConfig> {

    override val typeId = "display.houseOverview"
    override val displayName = "House overview"
    override val category: ModuleCategory = ModuleCategory.DISPLAY

    /**
     * This throws IllegalStateException through error() on a missing topic, a house without a
     * label, or a house with empty topics. A non-object house entry or a non-primitive topic also
     * throws, from the kotlinx accessors.
     */
    override fun parseConfig(json: JsonObject): HouseOverviewConfig {
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("display.houseOverview requires a \"topic\" string")
        // An absent "houses" key gives an empty list, so the module then renders only the hero and
        // the weather card.
        val houses = (json["houses"]?.jsonArray ?: emptyList()).map { element ->
            val obj = element.jsonObject
            val label = obj.houseString("label")
                ?: error("display.houseOverview \"houses\" entries require a \"label\" string")
            // If the topics are missing or empty, the house is rejected. The message re-reads the
            // label for context.
            val topics = obj["topics"]?.jsonArray?.map { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() }
                ?: error("display.houseOverview house \"${obj.houseString("label")}\" requires a non-empty \"topics\" array")
            OverviewHouse(
                label = label,
                topics = topics,
                tempField = obj.houseString("tempField")?.ifBlank { null } ?: "Temp",
                powerField = obj.houseString("powerField")?.ifBlank { null } ?: "AvgHeaterPower",
                icon = when (obj.houseString("icon")?.lowercase()) {
                    "cottage" -> HouseGlyph.COTTAGE
                    else -> HouseGlyph.HOUSE
                },
            )
        }
        return HouseOverviewConfig(
            topic = topic,
            temperaturePoint = json.pointOrDefault("temperaturePoint", "Temperature"),
            windDirPoint = json.pointOrDefault("windDirPoint", "WindDir"),
            windSpeedPoint = json.pointOrDefault("windSpeedPoint", "WindSpeed"),
            windGustPoint = json.pointOrDefault("windGustPoint", "WindGust10min"),
            rainRatePoint = json.pointOrDefault("rainRatePoint", "RainRate"),
            rainDayPoint = json.pointOrDefault("rainDayPoint", "RainLast24hr"),
            forecastTopic = optionalString(json, "forecastTopic")?.ifBlank { null },
            symbolField = optionalString(json, "symbolField")?.ifBlank { null } ?: "WeatherSymbol",
            waterTopic = optionalString(json, "waterTopic")?.ifBlank { null },
            heroImage = optionalString(json, "heroImage")?.ifBlank { null },
            showAge = optionalString(json, "showAge")?.toBooleanStrictOrNull() ?: false,
            houses = houses,
        )
    }

    /**
     * distinct() means a topic shared by station, forecast, water or several houses is subscribed
     * only once.
     */
    override fun topics(config: HouseOverviewConfig): List<String> =
        (config.stationTopics + listOfNotNull(config.forecastTopic, config.waterTopic) +
            config.houses.flatMap { it.topics }).distinct()

    @Composable
    override fun Render(config: HouseOverviewConfig, values: Map<String, MqttMessage>, modifier: Modifier) {
        val temperature = config.temperatureTopic?.let { values[it] }
        val windDir = config.windDirTopic?.let { values[it] }
        val windSpeed = config.windSpeedTopic?.let { values[it] }
        val windGust = config.windGustTopic?.let { values[it] }
        val rainRate = config.rainRateTopic?.let { values[it] }
        val rainDay = config.rainDayTopic?.let { values[it] }
        val water = config.waterTopic?.let { values[it] }

        val nowMillis = rememberNowMillis()
        val forecast = config.forecastTopic?.let { values[it] }
        // Keying on whole minutes recomputes the forecast lookup at most once per minute, not on
        // every clock tick. For example, 125_000 ms and 179_999 ms both give key 2.
        val condition = remember(forecast, config.symbolField, nowMillis / 60_000L) {
            wsymb2Condition(
                currentHourReading(forecast, config.symbolField, nowEpochSeconds = nowMillis / 1000, ZoneId.systemDefault())
                    ?.number
                    ?.toInt()
            )
        }

        // Oldest push across the station points drives the hero's age badge.
        val newestTimestamp = config.stationTopics.mapNotNull { values[it]?.timestampEpochSeconds }.minOrNull()
        // The badge appears only when showAge is set and at least one station point carries a
        // timestamp.
        val ageText = if (config.showAge && newestTimestamp != null) valueAgeText(nowMillis, newestTimestamp) else null

        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutdoorHero(
                condition = condition,
                temperature = temperature,
                heroImage = config.heroImage,
                ageText = ageText,
            )

            // ── Weather ──────────────────────────────────────────────────────────────
            OverviewCard {
                Text(
                    "Väder just nu",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(10.dp))
                // The direction is read once, so the compass label and the needle always agree.
                val windDirValue = windDir.number()
                MetricGrid(
                    listOf(
                        Metric("Vindriktning", windDirValue?.let { compassPoint(it) } ?: "—", "") {
                            WindDirectionCompass(windDirValue, Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Vindstyrka", windSpeed.number()?.oneDecimal() ?: "—", windSpeed.prettyUnit() ?: "m/s") {
                            WindSpeedVisual(Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Byvind", windGust.number()?.oneDecimal() ?: "—", windGust.prettyUnit() ?: "m/s") {
                            WindGustVisual(Modifier.size(VISUAL_SIZE))
                        },
                    )
                )
                // Muted divider separating the wind metrics from the precipitation ones.
                HorizontalDivider(modifier = Modifier.padding(vertical = 7.dp), color = cardDividerColor())
                MetricGrid(
                    listOf(
                        Metric("Regn nu", rainRate.number()?.oneDecimal() ?: "—", rainRate.prettyUnit() ?: "mm/h") {
                            RainRateVisual(Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Senaste 24 h", rainDay.number()?.oneDecimal() ?: "—", rainDay.prettyUnit() ?: "mm") {
                            RainDayVisual(Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Vattentemp.", water.number()?.oneDecimal() ?: "—", water.prettyUnit() ?: "°C") {
                            WaterTempVisual(Modifier.size(VISUAL_SIZE))
                        },
                    )
                )
            }

            // ── Houses ───────────────────────────────────────────────────────────────
            config.houses.chunked(2).forEach { rowHouses ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowHouses.forEach { house ->
                        HouseCard(house = house, values = values, modifier = Modifier.weight(1f))
                    }
                    // Single house alone on its row: invisible filler keeps it at half the
                    // row's width instead of stretching to full width.
                    if (rowHouses.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
