/*
 * Turns SenML payloads from MQTT into a read-only electricity-price card. parseConfig builds the
 * config from JSON, topics lists the one or two topics to subscribe to, and Render reads the
 * latest message for each topic from the values map. On each payload change or minute tick, Render
 * rebuilds a PriceWindow with buildPriceWindow and then a PriceNow with buildPriceNow.
 * buildPriceNow needs the window's interval length to judge staleness, so the window is built
 * first. The pure builders feed composables that draw the header, the current price, the chart,
 * the extremes line and the level legend.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.ZoneId
import java.util.Locale

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.prettySenMLUnit

/**
 * Read-only electricity-price graph: a **DISPLAY** module, configurable per instance.
 *
 * It consumes two payloads:
 *  - [ElectricityPriceConfig.scheduleTopic] — carries the interval prices that make up the graph.
 *  - [ElectricityPriceConfig.priceTopic] — optional, carries the current price shown in the
 *    "price now" header.
 *
 * See [buildPriceWindow] for how the graph window is built and [PriceChart] for the drawing.
 */
class ElectricityPriceDisplayModule : DisplayModule<ElectricityPriceConfig> {

    override val typeId: String = "display.electricityPrice"
    override val displayName: String = "Electricity price"
    override val category: ModuleCategory = ModuleCategory.DISPLAY

    /**
     * Trailing slashes are removed from the topic, so "a/b/" and "a/b" give the same config. A
     * missing required field throws through error(), and the config is then never built. The
     * constructor arguments are positional, so their order here must match ElectricityPriceConfig.
     */
    override fun parseConfig(json: JsonObject): ElectricityPriceConfig {
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull?.trimEnd('/')
            ?: error("display.electricityPrice requires a \"topic\" string")
        return ElectricityPriceConfig(
            topic,
            parseConfigStr(json, "label"),
            parseConfigField(json, "schedulePoint", "Prices")
                ?: error("display.electricityPrice requires a non-blank \"schedulePoint\" — it is the graph"),
            parseConfigField(json, "pricePoint", "Price"),
            parseConfigField(json, "priceField", "Total")
                ?: error("display.electricityPrice requires a non-blank \"priceField\""),
            // The colour-band source. Blank opts out.
            parseConfigField(json, "levelField", "Level"),
            // Bounded to 1..72 hours; 48 when absent or not a number.
            parseConfigStr(json, "maxHours")?.toIntOrNull()?.coerceIn(1, 72)
                ?: 48,
        )
    }

    /**
     * A JSON number also yields its text, so maxHours may be 24 or "24". A fractional value such
     * as 1.5 fails toIntOrNull and falls back to 48. An object or array under the key makes
     * jsonPrimitive throw.
     */
    private fun parseConfigStr(json: JsonObject, key: String): String? =
        json[key]?.jsonPrimitive?.contentOrNull

    /** A genuinely optional string field: absent → [fallback], present-but-blank → null (disabled). */
    private fun parseConfigField(json: JsonObject, key: String, fallback: String): String? =
        (parseConfigStr(json, key) ?: fallback).takeIf { it.isNotBlank() }

    /**
     * A null priceTopic is dropped, and distinct keeps a topic that serves both roles from being
     * listed twice.
     */
    override fun topics(config: ElectricityPriceConfig): List<String> =
        listOfNotNull(config.scheduleTopic, config.priceTopic).distinct()

    @Composable
    override fun Render(
        config: ElectricityPriceConfig,
        values: Map<String, MqttMessage?>,
        modifier: Modifier,
    ) {
        // A topic absent from the map and one mapped to null are handled the same way: an empty
        // window and no price-now header.
        val scheduleMessage = values[config.scheduleTopic]
        val priceMessage = config.priceTopic?.let { values[it] }
        // Chart labels and extremes are shown in the device's zone.
        val zone = ZoneId.systemDefault()
        // Ticks once a minute and keys both values below, so past intervals leave the window and
        // the price-now value goes stale even while no new payload arrives.
        val nowSeconds = rememberNowMillis(60_000L) / 1000

        // Parse off the hot path: only reparses when the payload, config or minute tick changes.
        val model = remember(scheduleMessage, config, nowSeconds) {
            buildPriceWindow(scheduleMessage, config, nowSeconds)
        }
        // intervalSeconds is a key because buildPriceNow uses it as the staleness threshold. A
        // changed spacing in the schedule must therefore recompute the header.
        val now = remember(priceMessage, config, model.intervalSeconds, nowSeconds) {
            buildPriceNow(priceMessage, config, nowSeconds, model.intervalSeconds)
        }

        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors =
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                modifier = Modifier.padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Header: label and the span the graph covers.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = config.label ?: "Elpris",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (model.spanHours > 0) {
                        Text(
                            text = "${model.spanHours} h",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Current price, once the price topic has reported.
                if (now != null) PriceNowHeader(now, model)

                // An empty interval list means either no usable readings, or readings that have
                // all ended before now.
                if (model.intervals.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(96.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            // Tells a stale schedule apart from none at all.
                            text = if (model.hadRecords) "Prisschemat är inaktuellt" else "Inget prisschema",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    PriceChart(
                        model,
                        zone,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .padding(horizontal = 12.dp),
                    )
                    PriceExtremes(model, zone)
                    // The legend is shown only when some interval carries a level.
                    if (model.intervals.any { it.level != null }) LevelLegend()
                }
            }
        }
    }
}

/**
 * Returns null when the price point is disabled by a blank config value or no message has arrived.
 * Staleness example: a message stamped 1000 with a 900-second interval becomes stale at now =
 * 1900. A message without a timestamp is never marked stale.
 */
fun buildPriceNow(
    message: MqttMessage?,
    config: ElectricityPriceConfig,
    nowEpochSeconds: Long,
    intervalSeconds: Long,
): PriceNow? {
    config.pricePoint ?: return null
    val latest = message ?: return null
    val current = latest.senmlFieldNumber(config.priceField)
    val level = config.levelField
        ?.let { latest.senmlField(it) }
        ?.let { parsePriceLevel(it) }
    val unit = latest.senmlFieldUnit(config.priceField)
        ?.let { prettySenMLUnit(it) }
    val messageTime = latest.timestampEpochSeconds
    val stale = messageTime != null &&
        nowEpochSeconds >= messageTime + intervalSeconds

    // Neither a price nor a level: nothing to show.
    if (current == null && level == null) return null

    // Energy and Tax are read under fixed field names, whatever priceField is configured to.
    return PriceNow(
        total = current,
        energy = latest.senmlFieldNumber("Energy"),
        tax = latest.senmlFieldNumber("Tax"),
        level = level,
        unit = unit,
        stale = stale,
    )
}

/**
 * Surrounding spaces and letter case are ignored when matching a wire value. A null or
 * unrecognised string gives null, which hides the level.
 */
fun parsePriceLevel(value: String?): PriceLevel? {
    val wire = value?.trim()?.uppercase() ?: return null
    return PriceLevel.entries.firstOrNull { it.wire == wire }
}

/**
 * Locale.ROOT keeps the decimal point a '.' on every device locale. For example, 1.2345 with 2
 * decimals gives "1.23", and 0 decimals gives a whole number.
 */
fun priceText(value: Double, decimals: Int): String =
    String.format(Locale.ROOT, "%.${decimals}f", value)

fun buildPriceWindow(
    message: MqttMessage?,
    config: ElectricityPriceConfig,
    nowEpochSeconds: Long,
): PriceWindow {
    // A null message or a missing field gives an empty series, which leaves hadRecords false.
    val series = message?.senmlSeries(config.priceField).orEmpty()

    // Expand the SenML series into one interval per timestamp.
    // The last interval has no successor, so it gets the most common
    // spacing between readings, or 900 seconds when there is none.
    val prices = series
        .mapNotNull { reading ->
            val start = reading.timestampEpochSeconds ?: return@mapNotNull null
            // Readings without a timestamp or a number are skipped. For a repeated timestamp,
            // toMap keeps the later reading, and the sorted map orders the starts in ascending
            // time.
            val price = reading.number ?: return@mapNotNull null
            start to (price to reading.unit)
        }
        .toMap()
        .toSortedMap()

    // Levels are keyed by start time. A level whose timestamp has no price reading is never used.
    val levels = config.levelField
        ?.let { message?.senmlSeries(it) }
        .orEmpty()
        .mapNotNull { reading ->
            val start = reading.timestampEpochSeconds ?: return@mapNotNull null
            val level = parsePriceLevel(reading.value) ?: return@mapNotNull null
            start to level
        }
        .toMap()

    val starts = prices.keys.toList()
    // The most frequent gap wins. Example: starts 0, 900, 1800 and 5400 give gaps 900, 900 and
    // 3600, so the default is 900.
    val defaultDuration = starts.zipWithNext { a, b -> b - a }
        .filter { it > 0 }
        .groupingBy { it }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key
        ?: 900L

    // Each interval runs until the next start. Example: starts 0, 900 and 1800 with a default of
    // 900 give durations 900, 900 and 900, the last one taken from the default.
    val allIntervals = starts.mapIndexed { i, start ->
        val duration = starts.getOrNull(i + 1)?.let { next -> next - start }
            ?.takeIf { it > 0 } ?: defaultDuration
        // getValue cannot miss here, because every start comes from the keys of prices.
        val (price, _) = prices.getValue(start)
        PriceInterval(start, duration, price, levels[start])
    }

    // An interval is kept until it has ended. Start 0 with duration 900 is kept at now = 899 and
    // dropped at now = 900.
    val upcoming = allIntervals.filter { it.startEpochSeconds + it.durationSeconds > nowEpochSeconds }
    val windowStart = upcoming.firstOrNull()?.startEpochSeconds
    // Example: a window starting at 3600 with maxHours 48 gets cut = 3600 + 172800 = 176400. An
    // interval starting exactly at 176400 is excluded. cut is null only when nothing is upcoming.
    val cut = windowStart?.plus(config.maxHours * 3600L)
    val intervals = upcoming.filter { cut == null || it.startEpochSeconds < cut }

    // The unit comes from the earliest reading that carries one, across the whole series and not
    // just the window.
    val unit = prices.values.firstNotNullOfOrNull { it.second }
        ?.let { prettySenMLUnit(it) }

    // The extremes cover only the windowed intervals. On ties, minByOrNull and maxByOrNull return
    // the earliest interval.
    return PriceWindow(
        intervals = intervals,
        unit = unit,
        intervalSeconds = defaultDuration,
        hadRecords = prices.isNotEmpty(),
        lowest = intervals.minByOrNull { it.price },
        highest = intervals.maxByOrNull { it.price },
    )
}

@Composable
private fun PriceNowHeader(now: PriceNow, window: PriceWindow) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A stale price replaces the whole header, including the price, level and breakdown, with
        // a single warning line.
        if (now.stale) {
            Text(
                text = "Priset är inaktuellt",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            return@Column
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A message with a level but no price still shows a row, with a dash in place of the
            // number.
            Text(
                text = now.total?.let { priceText(it, window.decimals) } ?: "—",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.alignByBaseline(),
            )
            // Unit from the latest message, else the unit of the price series.
            (now.unit ?: window.unit)?.let { unit ->
                Text(
                    text = unit,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.alignByBaseline(),
                )
            }
            // weight(1f) gives the level the remaining width, so a long label is ellipsised
            // instead of pushing the price aside.
            now.level?.let { level ->
                Text(
                    text = level.swedish,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).alignByBaseline(),
                )
            }
        }
        // Spot and tax breakdown, shown only when present in the message.
        val breakdown = listOfNotNull(
            now.energy?.let { "spot ${priceText(it, window.decimals)}" },
            now.tax?.let { "skatt ${priceText(it, window.decimals)}" },
        )
        if (breakdown.isNotEmpty()) {
            Text(
                text = breakdown.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun PriceExtremes(window: PriceWindow, zone: ZoneId) {
    // Both extremes come from the same list, so they are null together, which happens only for an
    // empty window.
    val lowest = window.lowest ?: return
    val highest = window.highest ?: return
    // The same start means one interval is both lowest and highest. That happens with a single
    // interval, or when all prices are equal, since both searches then return the first interval.
    val text = if (lowest.startEpochSeconds == highest.startEpochSeconds) {
        "Oförändrat ${priceText(lowest.price, window.decimals)}"
    } else {
        "Lägst ${priceText(lowest.price, window.decimals)} kl ${clockLabel(lowest.startEpochSeconds, zone)}" +
            " · Högst ${priceText(highest.price, window.decimals)} kl ${clockLabel(highest.startEpochSeconds, zone)}"
    }
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

@Composable
private fun LevelLegend() {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "billigt",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // One swatch per level in declaration order, placed between the "billigt" and "dyrt"
        // labels.
        PriceLevel.entries.forEach { level ->
            Box(
                modifier = Modifier
                    .size(width = 16.dp, height = 8.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(levelColor(level)),
            )
        }
        Text(
            text = "dyrt",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
