package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

    override fun parseConfig(json: JsonObject): ElectricityPriceConfig {
        // Trailing slashes are stripped, so "home/el/" and "home/el" are read as the same topic. A
        // missing or non-string "topic" fails the whole config.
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

    private fun parseConfigStr(json: JsonObject, key: String): String? =
        json[key]?.jsonPrimitive?.contentOrNull

    /** A genuinely optional string field: absent → [fallback], present-but-blank → null (disabled). */
    private fun parseConfigField(json: JsonObject, key: String, fallback: String): String? =
        parseConfigStr(json, key).let { it ?: fallback }?.takeIf { it.isNotBlank() }

    /**
     * A null price topic is left out, and distinct keeps the subscription list free of duplicates
     * if both point topics resolve to the same string.
     */
    override fun topics(config: ElectricityPriceConfig): List<String> =
        listOfNotNull(config.scheduleTopic, config.priceTopic).distinct()

    @Composable
    override fun Render(
        config: ElectricityPriceConfig,
        values: Map<String, MqttMessage>,
        modifier: Modifier,
    ) {
        val scheduleMessage = values[config.scheduleTopic]
        // With no price topic configured this stays null, and the price-now header depends on
        // buildPriceNow's result for null.
        val priceMessage = config.priceTopic?.let { values[it] }
        // Chart labels and extremes are shown in the device's zone.
        val zone = ZoneId.systemDefault()
        // This is read on every recomposition, but it is not a remember key. The window and the
        // price-now value therefore keep the time of their last rebuild until the payload or
        // config changes.
        val nowSeconds = System.currentTimeMillis() / 1000

        // Parse off the hot path: only reparses when the payload or config changes.
        val model = remember(scheduleMessage, config) {
            buildPriceWindow(scheduleMessage, config, nowSeconds)
        }
        // Keyed on the interval length as well, so the current price is recomputed when a new
        // schedule changes the interval size, even if the price payload is unchanged.
        val now = remember(priceMessage, config, model.intervalSeconds) {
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
                    // A null label falls back to the default title; a blank label from config is
                    // passed through as is.
                    Text(
                        text = config.label ?: "Elpris",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // A zero span hides the hours label rather than showing "0 h".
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

                // An empty window replaces the chart, extremes and legend with a fixed-height
                // placeholder, so the card keeps a stable size.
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
