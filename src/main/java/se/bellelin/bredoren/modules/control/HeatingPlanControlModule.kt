package se.bellelin.bredoren.modules.control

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
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.modules.display.PriceChart
import se.bellelin.bredoren.modules.display.buildPriceWindow
import se.bellelin.bredoren.modules.display.oneDecimal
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

    override fun parseConfig(json: JsonObject): HeatingPlanConfig {
        fun str(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        val settings = (str("topic")
            ?: error("control.heatingPlan requires a \"topic\" string — the heatopt house device"))
            .trimEnd(*charArrayOf())
        val priceTopic = (str("priceTopic")
            ?: error("control.heatingPlan requires a \"priceTopic\" string — tibber's device"))
            .trimEnd(*charArrayOf())
        return HeatingPlanConfig(
            settings,
            priceTopic,
            str("title") ?: "Smart värme",
            str("maxHours")?.toIntOrNull()?.coerceIn(1, 72) ?: 36,
            str("step")?.toFloatOrNull() ?: 0.5f,
        )
    }

    override fun topics(config: HeatingPlanConfig): List<String> = listOf(
        config.settingsTopic, config.statusTopic, config.planTopic,
        config.priceTopic + "/" + config.prices.schedulePoint,
    )

    @Composable
    override fun Render(
        config: HeatingPlanConfig,
        values: Map<String, MqttMessage>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        val settings = values[config.settingsTopic]
        val status = values[config.statusTopic]
        val plan = values[config.planTopic]
        val priceMsg = values[config.priceTopic + "/" + config.prices.schedulePoint]
        val zone = ZoneId.systemDefault()
        val nowUnix = System.currentTimeMillis() / 1000

        val window = remember(priceMsg, config.prices) { buildPriceWindow(priceMsg, config.prices, nowUnix) }
        val shown = remember(plan, window) { buildHeatingPlan(plan, window) }
        val hs = readHeatingState(settings, status, nowUnix)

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

                Text(
                    modeText(hs, cheapNow(window)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (hs.stale) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )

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
                        planned = shown.heating,
                    )
                    HeatingLegend(shown, hs)
                }

                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ValueTile("Kallaste rum", hs.coldest?.let { "${it.oneDecimal()}" } ?: "")
                    ValueTile("Lägsta väntade", shown.predictedMin?.let { "${it.oneDecimal()}" } ?: "")
                    ValueTile("Modell", learningText(hs), modelDescription(hs))
                }

                val minVal = hs.min
                val comfortVal = hs.comfort
                if (minVal != null && comfortVal != null) {
                    SettingRow(
                        label = "Lägsta",
                        value = minVal,
                        step = config.step,
                        min = 5f,
                        max = comfortVal - 0.5f,
                        onSet = { publish(buildSenMLFieldCommand("Min", it)) },
                    )
                    SettingRow(
                        label = "Komfort",
                        value = comfortVal,
                        step = config.step,
                        min = minVal + 0.5f,
                        max = 30f,
                        onSet = { publish(buildSenMLFieldCommand("Comfort", it)) },
                    )
                }
            }
        }
    }
}
