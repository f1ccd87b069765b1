/*
 * Shows one cover as a label with a position and status readout, a position slider, and
 * open/stop/close buttons, plus an optional "★" button. parseConfig turns JSON into a CoverConfig.
 * topics lists what to subscribe to. Render reads the latest messages for those topics from values
 * and publishes commands through onPublish. A pending text set by a button press replaces the
 * status until the next position or moving message arrives, so the user sees that the command was
 * sent.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLNumberCommand
import se.bellelin.bredoren.mqtt.buildSenMLStringCommand
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit

/**
 * `cover` module: open/stop/close buttons plus a position slider. The optional "★" button
 * sends myPayload.
 */
class CoverControlModule : ControlModule<CoverConfig> {
    override val typeId = "control.cover"
    override val displayName = "Cover"
    override val category = ModuleCategory.CONTROL

    /**
     * Only "topic" is required. The point keys fall back to defaults, and every other value falls
     * back to a fixed default or to null.
     */
    override fun parseConfig(json: JsonObject): CoverConfig {
        // An explicit JSON null reads as absent. Numbers and booleans come back as their literal
        // text, so both 0 and "0" parse for min.
        fun str(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        // A missing key takes the default, but a blank value disables the point. For statePoint or
        // movingPoint this drops the topic, while a blank positionPoint or commandPoint fails
        // parsing.
        fun point(key: String, default: String): String? = (str(key) ?: default).takeIf { it.isNotBlank() }
        return CoverConfig(
            topic = str("topic") ?: error("control.cover requires a \"topic\" string"),
            label = str("label"),
            positionPoint = point("positionPoint", "Position") ?: error("control.cover requires a non-blank \"positionPoint\""),
            commandPoint = point("commandPoint", "Command") ?: error("control.cover requires a non-blank \"commandPoint\""),
            statePoint = point("statePoint", "State"),
            movingPoint = point("movingPoint", "Moving"),
            openPayload = str("openPayload") ?: "open",
            stopPayload = str("stopPayload") ?: "stop",
            closePayload = str("closePayload") ?: "close",
            myPayload = str("myPayload")?.takeIf { it.isNotBlank() },
            openLabel = str("openLabel"),
            closedLabel = str("closedLabel"),
            min = str("min")?.toFloatOrNull() ?: 0f,
            max = str("max")?.toFloatOrNull() ?: 100f,
            step = str("step")?.toFloatOrNull(),
            unit = str("unit") ?: "%",
            retain = str("retain")?.toBooleanStrictOrNull() ?: false,
        )
    }

    /**
     * The command topic is not subscribed. State and moving topics are included only when
     * configured.
     */
    override fun topics(config: CoverConfig): List<String> =
        listOfNotNull(config.positionTopic, config.stateTopic, config.movingTopic)

    @Composable
    override fun Render(
        config: CoverConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        // A payload that doesn't parse as a float leaves posValue null, which disables the slider
        // and leaves the position out of the readout.
        val posMsg = values[config.positionTopic]
        val posValue = posMsg?.decodedValue?.toFloatOrNull()
        // A unit carried in the message takes precedence over the configured unit.
        val posUnit = posMsg?.decodedUnit?.let { prettySenMLUnit(it) } ?: config.unit
        val state = config.stateTopic?.let { values[it]?.decodedValue }
        val movingMsg = config.movingTopic?.let { values[it] }
        // Only the exact decoded text "true" counts as moving. A missing topic or message counts
        // as not moving.
        val moving = movingMsg?.decodedValue == "true"

        // Local slider position; published only when dragging finishes.
        var position by remember { mutableFloatStateOf(posValue ?: config.min) }

        // Follow the broker's position whenever a new value arrives.
        LaunchedEffect(posValue) {
            if (posValue != null) {
                position = posValue
            }
        }

        // Feedback text from the last button press, shown instead of the computed status.
        var pending by remember { mutableStateOf<String?>(null) }

        // Clear the pending feedback once a new position or moving message arrives.
        LaunchedEffect(posMsg, movingMsg) {
            pending = null
        }

        // Sets pending before publishing, so the readout shows the feedback on the next
        // recomposition. The command goes out at QoS 1 with the configured retain flag.
        fun sendCommand(
            onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
            config: CoverConfig,
            payload: String,
            feedback: String,
        ) {
            pending = feedback
            onPublish(commandTopic(config.commandTopicPath), buildSenMLStringCommand(payload).toByteArray(), 1, config.retain)
        }

        Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Top row: label + position readout.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = config.label ?: config.topic,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Pending feedback overrides the computed status. With position 40, unit "%" and a
                // status of null, only the formatted number and unit are shown. With no position
                // and no status, the readout is "No data".
                Text(
                    text = readout(posValue, posUnit, pending ?: statusWord(config, posValue, moving, state)),
                    modifier = Modifier.widthIn(min = 96.dp),
                    textAlign = TextAlign.End,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Position slider - full width, separate row. Disabled until a position value is known.
            Slider(
                value = position,
                onValueChange = { position = it },
                modifier = Modifier.fillMaxWidth(),
                valueRange = config.min..config.max,
                steps = sliderSteps(config.min, config.max, config.step),
                enabled = posValue != null,
                onValueChangeFinished = {
                    onPublish(
                        commandTopic(config.positionTopic),
                        buildSenMLNumberCommand(position).toByteArray(),
                        1,
                        config.retain,
                    )
                },
            )

            // Labels under the slider extremes (only when configured).
            if (config.openLabel != null || config.closedLabel != null) {
                // An unset label is drawn as empty text, so SpaceBetween still keeps the other
                // label at its own end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = config.openLabel ?: "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = config.closedLabel ?: "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Buttons row.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button sends its configured payload to the command topic. Its feedback text
                // stays until a new position or moving message arrives.
                CoverButton("▲", onClick = { sendCommand(onPublish, config, config.openPayload, "öppnar…") })
                CoverButton("■", onClick = { sendCommand(onPublish, config, config.stopPayload, "stoppar…") })
                CoverButton("▼", onClick = { sendCommand(onPublish, config, config.closePayload, "stänger…") })
                // The star button appears only when myPayload was non-blank in the JSON, because
                // parseConfig turns blank into null.
                config.myPayload?.let { myPayload ->
                    // Optional extra command button, shown only when myPayload is configured.
                    CoverButton("★", onClick = { sendCommand(onPublish, config, myPayload, "kör…") })
                }
            }
        }
    }
}

/** Position (with unit) and status joined by a middle dot, or "No data" when both are absent. */
private fun readout(position: Float?, unit: String, status: String?): String =
    listOfNotNull(
        position?.let { formatSenMLNumber(it.toDouble()) + " " + unit },
        status,
    ).joinToString(" \u00b7 ").ifEmpty { "No data" }

/**
 * Status text for the cover: the moving text while moving, the open/closed label at
 * [CoverConfig.min] / [CoverConfig.max], nothing between the ends, otherwise the
 * non-blank reported state.
 */
private fun statusWord(config: CoverConfig, position: Float?, moving: Boolean, state: String?): String? {
    // Movement overrides both the labels and the reported state.
    if (moving) return "r\u00f6r sig\u2026"
    val reported = state?.takeIf { it.isNotBlank() }
    // Without a known position, the reported state is returned directly.
    if (position != null) {
        // At or below min, openLabel wins when set. Otherwise control falls through to the
        // reported state.
        if (position <= config.min) {
            config.openLabel?.let { return it }
        } else {
            // Strictly between the ends, no status is shown, even if a state was reported. For
            // example, with min 0, max 100 and position 50, the result is null.
            if (!(position >= config.max)) return null
            // At or above max, closedLabel wins when set, otherwise the reported state is used.
            config.closedLabel?.let { return it }
        }
    }
    return reported
}

/** A rounded, equally weighted button showing [glyph]. */
@Composable
private fun RowScope.CoverButton(glyph: String, onClick: () -> Unit) {
    // Weight 1f splits the row evenly, so three or four buttons share the width equally.
    Surface(
        onClick = onClick,
        modifier = Modifier.weight(1f).height(44.dp),
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(glyph, style = MaterialTheme.typography.titleMedium)
        }
    }
}
