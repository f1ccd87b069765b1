/*
 * Shows a card for price-aware heating and turns its switch and steppers into MQTT commands.
 * parseConfig builds the config, and topics lists the subscriptions whose messages Render later
 * looks up in its values map. Render first builds a price window that is refreshed every minute.
 * buildHeatingPlan then matches the plan's series against that window's quarter starts, and
 * readHeatingState turns the settings and status messages into one state object with a staleness
 * flag. Small text helpers build the mode line, the learning progress and the model description.
 * The two setting steppers bound each other, so the minimum always stays at least MIN_SPREAD below
 * comfort.
 */
package se.bellelin.bredoren.modules.control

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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.modules.display.PriceChart
import se.bellelin.bredoren.modules.display.PriceWindow
import se.bellelin.bredoren.modules.display.buildPriceWindow
import se.bellelin.bredoren.modules.display.oneDecimal
import se.bellelin.bredoren.modules.display.rememberNowMillis
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLFieldBoolCommand
import se.bellelin.bredoren.mqtt.buildSenMLFieldCommand
import se.bellelin.bredoren.ui.components.ValueTile

/**
 * The smart-heating control module: live mode + the price strip with the
 * planned heating periods, the coldest-room-and-learning tiles, an
 * enable switch and interactive min/comfort adjustment (an MQTT write on
 * the settings topic's command topic).
 *
 * Config: { "topic", "priceTopic", "title"?, "maxHours"?, "step"? }
 */
class HeatingPlanControlModule : ControlModule<HeatingPlanConfig> {
    override val typeId = "control.heatingPlan"
    override val displayName = "Price-aware heating"
    override val category = ModuleCategory.CONTROL

    /**
     * Missing topic or priceTopic throws via error(). A non-primitive value for any key makes
     * jsonPrimitive throw. A JSON number and a numeric string both work, because the primitive's
     * content is its literal text.
     */
    override fun parseConfig(json: JsonObject): HeatingPlanConfig {
        fun str(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        // Trailing slashes are trimmed because other topics are built by appending "/" plus a
        // suffix. A topic of "house/" becomes "house", so no double slash appears.
        val topic = (str("topic")
            ?: error("control.heatingPlan requires a \"topic\" string — the heatopt house device"))
            .trimEnd('/')
        val priceTopic = (str("priceTopic")
            ?: error("control.heatingPlan requires a \"priceTopic\" string — tibber's device"))
            .trimEnd('/')
        // A bad maxHours or step falls back to its default. A numeric maxHours is clamped, so
        // "100" gives 72 and "0" gives 1.
        return HeatingPlanConfig(
            topic,
            priceTopic,
            str("title") ?: "Smart värme",
            str("maxHours")?.toIntOrNull()?.coerceIn(1, 72) ?: 36,
            str("step")?.toFloatOrNull() ?: 0.5f,
        )
    }

    /**
     * These must be the same keys Render reads from values. The price topic is joined with its
     * schedule point exactly as in Render, or the lookup would always miss.
     */
    override fun topics(config: HeatingPlanConfig): List<String> = listOf(
        config.settingsTopic, config.statusTopic, config.planTopic,
        config.priceTopic + "/" + config.prices.schedulePoint,
    )

    @Composable
    override fun Render(
        config: HeatingPlanConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        val settings = values[config.settingsTopic]
        val status = values[config.statusTopic]
        val plan = values[config.planTopic]
        val priceMsg = values[config.priceTopic + "/" + config.prices.schedulePoint]
        val zone = ZoneId.systemDefault()
        // Ticks once a minute, so past intervals leave the window and an old status goes stale
        // even while no new message arrives.
        val nowUnix = rememberNowMillis(60_000L) / 1000

        // Because nowUnix is a key, the window is rebuilt on each minute tick even when no new
        // price message arrives.
        val window = remember(priceMsg, config.prices, nowUnix) { buildPriceWindow(priceMsg, config.prices, nowUnix) }
        // Recomputed only when the plan message or the window changes. Through the window it also
        // follows the minute tick.
        val shown = remember(plan, window) { buildHeatingPlan(plan, window) }
        // Not remembered: it is cheap and must re-evaluate staleness against the current nowUnix
        // on every recomposition.
        val hs = readHeatingState(settings, status, nowUnix)

        // Every command goes to the command topic derived from the settings topic, with QoS 1 and
        // retain false, so the write is not kept as a retained message.
        fun publish(payload: String) = onPublish(
            commandTopic(config.settingsTopic),
            payload.toByteArray(Charsets.UTF_8),
            1,
            false,
        )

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
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        config.title,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Shown once the enabled state is known; the local value
                    // follows every update reported by the house.
                    if (hs.enabled != null) {
                        // The local copy lets the switch move at once on a tap, before the house
                        // reports back. The LaunchedEffect overwrites it whenever the reported
                        // value changes.
                        var enabledLocal by remember { mutableStateOf(hs.enabled) }
                        LaunchedEffect(hs.enabled) { enabledLocal = hs.enabled }
                        Switch(
                            checked = enabledLocal,
                            onCheckedChange = {
                                @Suppress("AssignedValueIsNeverRead")
                                enabledLocal = it
                                publish(buildSenMLFieldBoolCommand("Enabled", it))
                            },
                        )
                    }
                }

                // When the status is stale, the mode line is drawn in the error colour.
                Text(
                    modeText(hs, cheapNow(window)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (hs.stale) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )

                // With no price intervals in the window, a placeholder replaces both the chart and
                // the legend.
                if (window.intervals.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(96.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Inget prisschema",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    PriceChart(
                        window = window,
                        zone = zone,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .padding(horizontal = 12.dp),
                        heating = shown.heating,
                    )
                    HeatingLegend(shown, hs)
                }

                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // An unknown value shows as an empty tile rather than a placeholder number.
                    ValueTile("Kallaste rum", hs.coldest?.let { oneDecimal(it) } ?: "")
                    ValueTile("Lägsta väntade", shown.predictedMin?.let { oneDecimal(it) } ?: "")
                    ValueTile("Modell", learningText(hs), modelDescription(hs))
                }

                // Copying into locals lets the nullable fields be smart-cast. The steppers appear
                // only when both settings are known.
                val minVal = hs.min
                val comfortVal = hs.comfort
                if (minVal != null && comfortVal != null) {
                    // The upper bound follows comfort. With comfort 21 and MIN_SPREAD 0.5, Lägsta
                    // can rise to at most 20.5.
                    SettingRow(
                        label = "Lägsta",
                        value = minVal,
                        step = config.step,
                        min = MIN_SETTABLE,
                        max = comfortVal - MIN_SPREAD,
                        onCommit = { publish(buildSenMLFieldCommand("Min", it)) },
                    )
                    // The lower bound follows the current minimum. With a minimum of 18, Komfort
                    // can go down to 18.5 at the lowest.
                    SettingRow(
                        label = "Komfort",
                        value = comfortVal,
                        step = config.step,
                        min = minVal + MIN_SPREAD,
                        max = MAX_SETTABLE,
                        onCommit = { publish(buildSenMLFieldCommand("Comfort", it)) },
                    )
                }
            }
        }
    }
}

/**
 * MIN_SETTABLE and MAX_SETTABLE are the outer limits of the steppers, in °C.
 */
private const val MIN_SETTABLE = 5f

private const val MAX_SETTABLE = 30f

/**
 * The gap that must stay between the minimum and comfort, in °C.
 */
private const val MIN_SPREAD = 0.5f

// How many samples the learning phase needs before the model counts as learned.
private const val LEARNED_SAMPLES = 96

/** One temperature setting: its label on the left, a stepper in °C on the right. */
@Composable
private fun SettingRow(
    label: String,
    value: Float,
    step: Float,
    min: Float,
    max: Float,
    onCommit: (Float) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The row passes its bounds and the °C unit straight through to the stepper, which calls
        // onCommit with the chosen value.
        NumberStepper(value, step, min, max, "°C", 72.dp, onCommit)
    }
}

/** The chart legend: a swatch for the planned heating bands and whether any heating is planned. */
@Composable
private fun HeatingLegend(plan: HeatingPlanView, state: HeatingState) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(16.dp, 6.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.primary),
        )
        // When heatHours is unknown the suffix is empty, and only the planned or not planned text
        // is shown.
        val hours = state.heatHours?.let { " · ≈ ${oneDecimal(it)} h närmaste dygnet" } ?: ""
        Text(
            (if (plan.heating.isEmpty()) "ingen värme planerad" else "värme planerad") + hours,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * What the heating-plan surface should show, distilled from the plan message and the price window.
 *
 * - [heating] — the start times of the plan's `Heat` quarters marked "true" that are still inside the
 *   current price window.
 * - [predictedMin] — the lowest predicted room temperature across the price-window quarters (the plan's
 *   `PredTemp`), or `null` with no plan yet.
 */
internal fun buildHeatingPlan(plan: MqttMessage?, window: PriceWindow): HeatingPlanView {
    // Only plan points whose timestamp equals a window quarter start survive. Quarters that have
    // already left the window drop out on the next minute tick.
    val windowStarts = window.intervals.map { it.startEpochSeconds }.toSet()
    // The value must be exactly the string "true". Entries without a timestamp are dropped by
    // mapNotNull.
    val heating = plan?.senmlSeries("Heat").orEmpty()
        .filter { it.value == "true" }
        .mapNotNull { it.timestampEpochSeconds }
        .filter { it in windowStarts }
        .toSet()
    // The result is also null when a plan exists but none of its PredTemp points fall on a window
    // quarter, or none of them carry a number.
    val predictedMin = plan?.senmlSeries("PredTemp").orEmpty()
        .filter { it.timestampEpochSeconds in windowStarts }
        .mapNotNull { it.number }
        .minOrNull()
    return HeatingPlanView(heating, predictedMin)
}

/**
 * Distill the heating-relevant view out of the retained settings/status and "now". Staleness is measured
 * against the `Update` interval the status itself publishes (300 s when absent): two update intervals of
 * silence count as stale.
 */
internal fun readHeatingState(
    settings: MqttMessage?,
    status: MqttMessage?,
    nowEpochSeconds: Long,
): HeatingState {
    // Without a status timestamp, stale stays false. So a missing status reads as "no status yet",
    // not as lost contact.
    val reportedAt = status?.timestampEpochSeconds
    // Taken from the first reading that carries an update time. With a 300 s interval, 601 s of
    // silence is stale and 600 s is not.
    val updateInterval = status?.readings?.firstNotNullOfOrNull { it.updateTimeSeconds } ?: 300.0
    return HeatingState(
        min = settings?.senmlFieldNumber("Min")?.toFloat(),
        comfort = settings?.senmlFieldNumber("Comfort")?.toFloat(),
        enabled = settings?.senmlField("Enabled")?.toBooleanStrictOrNull(),
        mode = status?.senmlField("Mode"),
        heatHours = status?.senmlFieldNumber("HeatHours"),
        coldest = status?.senmlFieldNumber("Temp"),
        samples = status?.senmlFieldNumber("Samples")?.toInt(),
        lag = status?.senmlFieldNumber("Lag"),
        floorOffset = status?.senmlFieldNumber("FloorOffset"),
        stale = reportedAt != null && nowEpochSeconds - reportedAt > 2 * updateInterval,
    )
}

/** The model fingerprint, "fördröjning 2.2 h · golv +2.0" — `null` when neither part is known. */
private fun modelDescription(state: HeatingState): String? =
    listOfNotNull(
        state.lag?.let { "fördröjning ${oneDecimal(it)} h" },
        state.floorOffset?.takeIf { it > 0 }?.let { "golv +${oneDecimal(it)}" },
    ).joinToString(" · ").ifEmpty { null }

/** Learning progress: "inlärd", "lär sig N %", or unknown. */
internal fun learningText(state: HeatingState): String =
    state.samples?.let { samples ->
        if (samples >= LEARNED_SAMPLES) "inlärd"
        else "lär sig ${(samples * 100 / LEARNED_SAMPLES)} %"
    } ?: "—"

/** Whether the current quarter's price is at most the window's median — heating now costs little. */
internal fun cheapNow(window: PriceWindow): Boolean? {
    // The first interval is treated as the current quarter. An empty window yields null, meaning
    // cheapness is unknown.
    val current = window.intervals.firstOrNull() ?: return null
    val sorted = window.intervals.map { it.price }.sorted()
    // The index size/2 picks the upper median for even counts. For prices 1, 2, 3 and 4 the median
    // is 3, so a current price of 3 counts as cheap. A window of one interval is always cheap.
    return current.price <= sorted[sorted.size / 2]
}

/** One line on what the heating control is doing right now. */
internal fun modeText(state: HeatingState, cheapNow: Boolean? = null): String {
    // Staleness is checked first, so an old mode is never shown as if it were current.
    if (state.stale) return "Ingen kontakt med värmestyrningen"
    val mode = state.mode ?: return "Ingen status än"
    return when (mode) {
        "heat" -> when (cheapNow) {
            // Only an explicit false gives the keep-the-minimum text. Unknown cheapness (null)
            // falls through to the cheap-electricity wording. An unrecognised mode string is shown
            // as it is.
            false -> "Värmer nu för att hålla lägsta temperaturen"
            else -> "Värmer nu, medan elen är billig"
        }
        "coast" -> "Väntar på billigare el"
        "disabled" -> "Avstängd — termostaterna styrs för hand"
        "fallback" -> "Inget aktuellt elpris — reservläge"
        "starting" -> "Startar"
        else -> mode
    }
}
