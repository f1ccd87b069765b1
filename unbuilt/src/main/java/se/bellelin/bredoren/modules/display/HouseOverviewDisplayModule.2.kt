/*
 * Builds a dashboard tile that lays out household cards three per row, each fed by the MQTT topics
 * its config entry lists. The houses config is parsed once, at construction, into OverviewHouse
 * values. Their topics, deduplicated, become the module's subscriptions, and Render hands the live
 * topic map to HouseCard for each house.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import se.bellelin.bredoren.mqtt.MqttMessage

/** Exactly three cards per row. Subscribes all references up front; re-averages live. */
@DisplayModuleFactory(
    typeId = "house_overview", displayName = "Husöversikt", icon = "🏠",
    defaultWidth = 10, defaultHeight = 26,
    configSchema = [ConfigField("houses", "JSON-lista hushåll", type = ConfigFieldType.TEXT, required = true)]
)
class HouseOverviewDisplayModule(override val id: String, override val config: Map<String, Any>) : DisplayModule {
    /**
     * Rows whose label is missing or blank are skipped. The glyph defaults to the label's first
     * two characters, so "Villa" gives "Vi".
     */
    private val houses = MqttTopicJson.stringObjectList(config["houses"])
        .mapNotNull { row ->
            val label = row["label"]?.jsonStr() ?: return@mapNotNull null
            if (label.isBlank()) return@mapNotNull null
            OverviewHouse(
                label = label,
                glyph = row["glyph"]?.jsonStr() ?: label.take(2),
                tempField = row["tempField"]?.jsonStr() ?: "temp.measured",
                powerField = row["powerField"]?.jsonStr() ?: "power.measured",
                topics = MqttTopicJson.stringList(row["topics"]),
            )
        }
    /**
     * A topic shared by two houses is subscribed once.
     */
    override val subscribedTopics = houses.flatMap { it.topics }.distinct()
    override val capabilities = setOf(DisplayCapability.AGGREGATED)

    @Composable override fun Render(topicValues: Map<String, MqttMessage>, modifier: Modifier) {
        Column(modifier.padding(10.dp)) {
            houses.chunked(COLUMNS).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    row.forEach { HouseCard(it, topicValues, Modifier.weight(1f)) }
                    // Pads a short last row with weighted spacers so its cards keep a full row's
                    // width: five houses give rows of 3 and 2, the second with one spacer.
                    repeat(COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
                }
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

private const val COLUMNS = 3
