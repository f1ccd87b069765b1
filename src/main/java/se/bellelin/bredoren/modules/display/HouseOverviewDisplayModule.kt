/*
 * Turns a JSON module configuration into a house overview config, lists the MQTT topics to
 * subscribe to, and draws a Compose screen from the latest message per topic. The config from
 * parseConfig feeds both topics(), which sets the subscriptions, and Render, which looks up each
 * configured topic in the values map; a topic with no message shows a dash. Render stacks a hero
 * band (outdoor temperature, a weather condition taken from the forecast reading for the current
 * hour, an optional age badge), then a weather card with two three-column metric grids, then house
 * cards two per row. Each house card averages a temperature field and a heating-power field across
 * that house's topics through averageField.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.ZoneId

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.prettySenMLUnit

import kotlin.math.roundToInt

/**
 * Null when the key is absent or holds JSON null; a nested object or array under the key makes
 * jsonPrimitive throw instead.
 */
private fun optionalString(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull

/**
 * Separates a missing key from a blank one. A missing key falls back to the default, for example
 * "WindGust10min", while an explicit "" or whitespace value gives null, which turns that point
 * off.
 */
private fun JsonObject.pointOrDefault(key: String, default: String): String? =
    (optionalString(this, key) ?: default).ifBlank { null }

/**
 * Same lookup as optionalString, written as an extension so house entries read as
 * obj.houseString("label").
 */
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
     * Throws IllegalStateException through error() when "topic" is missing, or when a house entry
     * lacks a label or a non-empty topics array. Every other key is optional and gets a default
     * here, so Render can rely on fields such as symbolField, tempField and powerField being set.
     */
    override fun parseConfig(json: JsonObject): HouseOverviewConfig {
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("display.houseOverview requires a \"topic\" string")
        // A missing "houses" key gives an empty list. Any entry that is not a JSON object makes
        // jsonObject throw.
        val houses = (json["houses"]?.jsonArray ?: emptyList()).map { element ->
            val obj = element.jsonObject
            val label = obj.houseString("label")
                ?: error("display.houseOverview \"houses\" entries require a \"label\" string")
            // An empty array is rejected just like a missing one, because takeIf turns it into
            // null before the error branch.
            val topics = obj["topics"]?.jsonArray?.map { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() }
                ?: error("display.houseOverview house \"${obj.houseString("label")}\" requires a non-empty \"topics\" array")
            // Blank or missing field names fall back to "Temp" and "AvgHeaterPower". The icon
            // match ignores case, so "Cottage" also selects COTTAGE, and any other value, or none,
            // gives HOUSE.
            OverviewHouse(
                label = label,
                topics = topics,
                tempField = obj.houseString("tempField")?.ifBlank { null } ?: "Temp",
                powerField = obj.houseString("powerField")?.ifBlank { null } ?: "AvgHeaterPower",
                glyph = when (obj.houseString("icon")?.lowercase()) {
                    "cottage" -> HouseGlyph.COTTAGE
                    else -> HouseGlyph.HOUSE
                },
            )
        }
        // showAge is true only for the exact text "true", which includes a JSON boolean true.
        // Values such as "TRUE" or "yes" fail toBooleanStrictOrNull and fall back to false.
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
     * distinct() keeps the first occurrence of each topic. A topic shared by the station, the
     * forecast or several houses is therefore subscribed to only once.
     */
    override fun topics(config: HouseOverviewConfig): List<String> =
        (config.stationTopics + listOfNotNull(config.forecastTopic, config.waterTopic) +
            config.houses.flatMap { it.topics }).distinct()

    /**
     * Draws the screen from values, a map from topic to its latest message. A lookup gives null
     * both when the config has no topic for a slot and when no message has arrived yet; every
     * display path turns that null into a dash.
     */
    @Composable
    override fun Render(config: HouseOverviewConfig, values: Map<String, MqttMessage?>, modifier: Modifier) {
        val temperature = config.temperatureTopic?.let { values[it] }
        val windDir = config.windDirTopic?.let { values[it] }
        val windSpeed = config.windSpeedTopic?.let { values[it] }
        val windGust = config.windGustTopic?.let { values[it] }
        val rainRate = config.rainRateTopic?.let { values[it] }
        val rainDay = config.rainDayTopic?.let { values[it] }
        val water = config.waterTopic?.let { values[it] }

        // The time is read once per composition and shared by the condition lookup and the age
        // badge, so both use the same instant.
        val nowMillis = rememberNowMillis()
        val forecast = config.forecastTopic?.let { values[it] }
        // Keyed on whole minutes, so the condition is recomputed at most once per minute unless
        // the forecast message changes. For example, nowMillis values of 120_000 and 179_999 both
        // give key 2. A change of hour is still picked up within a minute. The symbol number is
        // truncated by toInt, so 3.0 becomes 3.
        val condition = remember(forecast, config.symbolField, nowMillis / 60_000L) {
            wsymb2Condition(
                currentHourReading(forecast, config.symbolField, nowEpochSeconds = nowMillis / 1000, ZoneId.systemDefault())
                    ?.number
                    ?.toInt()
            )
        }

        // Oldest push across the station points drives the hero's age badge.
        val oldestTimestamp = config.stationTopics.mapNotNull { values[it]?.timestampEpochSeconds }.minOrNull()
        // The badge appears only when showAge is set and at least one station message carries a
        // timestamp. Using the oldest timestamp means the badge shows the stalest reading.
        val ageText = if (config.showAge && oldestTimestamp != null) valueAgeText(nowMillis, oldestTimestamp) else null

        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The hero gets the temperature message itself, not a number, and formats it itself.
            OutdoorHero(
                condition = condition,
                message = temperature,
                heroImage = config.heroImage,
                age = ageText,
            )

            // ── Weather ──────────────────────────────────────────────────────────────
            OverviewCard {
                Text(
                    "Väder just nu",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(10.dp))
                // Read once so the label text and the compass needle use the same value.
                val windDirValue = windDir.number()
                // Wind direction passes an empty unit, which MetricGrid hides. The other tiles use
                // the unit from the message, or the fixed fallback when the message gives none.
                MetricGrid(
                    listOf(
                        Metric("Vindriktning", windDirValue?.let { compassPoint(it) } ?: "—", "") {
                            WindDirectionCompass(windDirValue, Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Vindstyrka", windSpeed.number()?.let(::oneDecimal) ?: "—", windSpeed.prettyUnit() ?: "m/s") {
                            MetricIcon(OverviewIcon.WIND, Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Byvind", windGust.number()?.let(::oneDecimal) ?: "—", windGust.prettyUnit() ?: "m/s") {
                            MetricIcon(OverviewIcon.WIND, Modifier.size(VISUAL_SIZE))
                        },
                    )
                )
                // Muted divider separating the wind metrics from the precipitation ones.
                HorizontalDivider(modifier = Modifier.padding(vertical = 7.dp), color = cardDividerColor())
                MetricGrid(
                    listOf(
                        Metric("Regn nu", rainRate.number()?.let(::oneDecimal) ?: "—", rainRate.prettyUnit() ?: "mm/h") {
                            MetricIcon(OverviewIcon.RAIN, Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Senaste 24 h", rainDay.number()?.let(::oneDecimal) ?: "—", rainDay.prettyUnit() ?: "mm") {
                            MetricIcon(OverviewIcon.RAIN, Modifier.size(VISUAL_SIZE))
                        },
                        Metric("Vattentemp.", water.number()?.let(::oneDecimal) ?: "—", water.prettyUnit() ?: "°C") {
                            MetricIcon(OverviewIcon.WATER, Modifier.size(VISUAL_SIZE))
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
                    // Each card takes an equal weight. For example, five houses give rows of 2, 2
                    // and 1, and the last card shares its row with the Spacer below.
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

/** Mean of `field` across the given topics' latest senml rows. Null if none carry it. */
fun averageField(
    topics: List<String>,
    values: Map<String, MqttMessage?>,
    field: String,
): Averaged? {
    // Topics with no message, or whose field is missing or not numeric, are dropped. Each kept
    // sample holds its payload so the unit can be read from it later.
    val samples = topics.mapNotNull { topic ->
        val payload = values[topic] ?: return@mapNotNull null
        payload.senmlField(field)?.toDoubleOrNull()?.let { payload to it }
    }
    // A null result lets the house card show a dash instead of 0.
    if (samples.isEmpty()) return null
    // The unit comes from the first sample that reports one. Units from the other samples are not
    // checked against it.
    val unit = samples.firstNotNullOfOrNull { (payload, _) -> payload.senmlFieldUnit(field) }
    /**
     * The mean divides by the topics that actually carried a numeric value, not by all topics. For
     * example, with 3 topics where two report 20 and 22, the value is 21.0, contributing is 2 and
     * of is 3.
     */
    val value = samples.sumOf { it.second } / samples.size
    return Averaged(value, unit?.let(::prettySenMLUnit), samples.size, topics.size)
}

@Composable
private fun HouseCard(house: OverviewHouse, values: Map<String, MqttMessage?>, modifier: Modifier) {
    // Both averages run over the same topics but separately, so one topic can count toward the
    // temperature and not toward the power.
    val temp = averageField(house.topics, values, house.tempField)
    val power = averageField(house.topics, values, house.powerField)
    // The mean power is rounded, then clamped to 0..100 and shown as a percentage. For example,
    // 57.6 gives 58, 130 gives 100 and -3 gives 0.
    val percent = power?.value?.roundToInt()?.coerceIn(0, 100)
    // Only a rounded value above zero counts as heating. A mean of 0.4 rounds to 0 and shows "Av".
    val active = percent != null && percent > 0
    // Primary while heating is on, muted otherwise.
    val accent = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    OverviewCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // House glyph in a primary-container disc.
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(34.dp)) {
                Box(contentAlignment = Alignment.Center) { HouseIcon(house.glyph, Modifier.size(20.dp)) }
            }
            Spacer(Modifier.width(9.dp))
            Text(house.label, maxLines = 1, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            Text(temp?.let { oneDecimalFixed(it.value) } ?: "–", fontSize = 38.sp, fontWeight = FontWeight.Light, lineHeight = 40.sp)
            Text("°", fontSize = 28.sp)
        }
        // Metrics separated by a faint divider.
        HorizontalDivider(Modifier.padding(vertical = 7.dp), color = cardDividerColor())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MetricIcon(OverviewIcon.THERMOMETER, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Värme", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Three states: no power data gives "—", a percentage above 0 gives "Aktiv", and
            // exactly 0 gives "Av".
            Text(
                if (percent == null) "—" else if (active) "Aktiv" else "Av",
                color = accent, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The percentage also sets the bar below: null draws an empty bar, and 58 draws a bar
        // filled to 0.58.
        Text(
            percent?.let { "$it%" } ?: "—",
            fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
            color = accent, modifier = Modifier.padding(top = 2.dp),
        )
        // Progress bar for the heating percentage.
        LinearProgressIndicator(
            progress = { (percent ?: 0) / 100f },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(7.dp).clip(RoundedCornerShape(99.dp)),
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.outline,
            // No gap and no stop indicator.
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

/** Divider colour: outline at 40 % opacity. */
@Composable
private fun cardDividerColor(): Color = MaterialTheme.colorScheme.outline.copy(alpha = 0.40f)

// ─── Shared building blocks ───────────────────────────────────────────────────

@Composable
private fun OverviewCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Zero elevation with a surfaceVariant container. Callers' content goes into a padded Column,
    // so their ColumnScope children stack vertically with 14 dp insets.
    Card(
        modifier,
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(0.dp),
    ) { Column(Modifier.padding(14.dp), content = content) }
}

/** Top band: drawable illustration (if found) or a gradient; condition icon, temperature,
 * label and a badge of how old the reading is. */
@Composable
private fun OutdoorHero(condition: WeatherCondition?, message: MqttMessage?, heroImage: String?, age: String?) {
    // The context is read here because getIdentifier needs resources and the package name.
    val context = LocalContext.current
    // Resolve the drawable by name once; null when no such drawable is bundled.
    val asset = remember(heroImage) {
        heroImage?.let { name ->
            context.resources.getIdentifier(name, "drawable", context.packageName).takeIf { it != 0 }
        }
    }
    // The gradient is drawn only when there is no illustration.
    val colorScheme = MaterialTheme.colorScheme
    val gradient = Brush.linearGradient(
        listOf(
            colorScheme.surfaceVariant,
            colorScheme.surface,
            colorScheme.surfaceVariant,
        ),
    )
    // The scrim is most opaque on the left, where the text column sits (0.62), and fades to 0.12
    // on the right. This keeps the text readable over the image.
    val textScrim = Brush.horizontalGradient(
        0f to colorScheme.surface.copy(alpha = 0.62f),
        0.42f to colorScheme.surface.copy(alpha = 0.22f),
        1f to colorScheme.surface.copy(alpha = 0.12f),
    )
    // Fixed 166 dp height. The clip makes the cropped image and the scrim follow the rounded
    // corners.
    Box(
        Modifier.fillMaxWidth().height(166.dp).clip(RoundedCornerShape(24.dp)),
    ) {
        if (asset != null) {
            Image(
                painter = painterResource(asset),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Scrim over the illustration, behind the text.
            Box(Modifier.fillMaxSize().background(textScrim))
        } else {
            Box(Modifier.fillMaxSize().background(gradient))
        }
        // The text column is vertically centred on the left and drawn over whichever background
        // was chosen.
        Column(Modifier.align(Alignment.CenterStart).padding(start = 20.dp)) {
            WeatherVisual(condition, Modifier.size(58.dp))
            Row {
                // A whole value drops its decimal, so 12.0 shows as "12" and 12.34 as one decimal.
                Text(
                    message.number()?.let(::wholeOrOneDecimal) ?: "–",
                    fontSize = 66.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 66.sp,
                    color = colorScheme.onSurface,
                )
                Text("°", fontSize = 44.sp, color = colorScheme.onSurface, fontWeight = FontWeight.Light)
            }
            Text("Utomhus", style = MaterialTheme.typography.titleMedium, color = colorScheme.onSurface)
        }
        // The first padding gives the badge's margin from the corner; the padding after background
        // gives its inner spacing.
        if (age != null) {
            Text(
                age,
                style = MaterialTheme.typography.bodySmall,
                color = colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .align(Alignment.BottomEnd).padding(12.dp)
                    .background(colorScheme.surface.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}

/** Three fixed strata (label / visual / value) so tiles line up. */
@Composable
private fun MetricGrid(metrics: List<Metric>) {
    // Each stratum is one full-width row with one cell per metric. Weighted spacers pad the row to
    // three cells, so a grid with fewer metrics keeps the same column widths as a full one. For
    // example, two metrics get one spacer, and with more than three, repeat runs zero times.
    @Composable
    fun stratum(spacing: Dp, cell: @Composable RowScope.(Metric) -> Unit) =
        Row(Modifier.fillMaxWidth().padding(top = spacing), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            metrics.forEach { m -> cell(m) }
            repeat(3 - metrics.size) { Spacer(Modifier.weight(1f)) }
        }

    // Every cell takes an equal weight, so the label, visual and value of one metric share a
    // column across all three strata.
    @Composable
    fun RowScope.centred(content: @Composable () -> Unit) =
        Box(Modifier.weight(1f).padding(horizontal = 2.dp), contentAlignment = Alignment.Center) { content() }

    // The strata get top spacings of 0, 4 and 2 dp.
    stratum(0.dp) { m ->
        centred { Text(m.title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center) }
    }
    stratum(4.dp) { m -> centred { m.visual() } }
    stratum(2.dp) { m ->
        centred {
            // Value and unit bottom-aligned on one line.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    m.value,
                    maxLines = 1,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // A blank unit is left out entirely, for example for wind direction, so no stray
                // space follows the value.
                if (m.unit.isNotBlank())
                    Text(
                        " " + m.unit,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
            }
        }
    }
}

/**
 * Shared by every metric visual, so the middle stratum has the same height across tiles and both
 * grids.
 */
private val VISUAL_SIZE = 36.dp

// Rounds to one decimal and drops the decimal when it is zero.
private fun wholeOrOneDecimal(value: Double): String {
    // Tolerate floating-point residue: -4.9999999 is really -5, not -4.9.
    val rounded = Math.rint(value * 10.0) / 10.0
    // Math.rint rounds half to even: 3.96 gives 40/10 = 4.0 and shows "4", while 2.25 gives
    // rint(22.5) = 22 and shows 2.2. A value such as -0.04 rounds to -0.0, which passes the % 1.0
    // test and toInt prints as "0".
    return if (rounded % 1.0 == 0.0) rounded.toInt().toString() else oneDecimal(rounded)
}
