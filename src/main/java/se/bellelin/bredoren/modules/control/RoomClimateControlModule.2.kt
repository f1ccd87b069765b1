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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLFieldCommand
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit
import kotlin.math.roundToInt

@Composable
internal fun RoomCard(
    room: RoomEntry,
    message: MqttMessage?,
    config: RoomClimateConfig,
    onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
    onFeedback: (String) -> Unit,
) {
    // Only the presence of a message decides between "No data" and the stepper; a message lacking
    // every configured field still enables publishing.
    val hasMessage = message != null
    val temp = message?.senmlField(config.tempField)?.toFloatOrNull()
    val tempUnit = message?.senmlFieldUnit(config.tempField)?.let(::prettySenMLUnit)
    // A missing or non-numeric power counts as 0, so a message without it reads as "Heat off" with
    // an empty bar, not as "No data".
    val power = message?.senmlField(config.powerField)?.toFloatOrNull() ?: 0f
    // A missing or unparseable setpoint falls back to config.min, so the stepper starts at the
    // lower bound rather than at an arbitrary value.
    val setpoint = message?.senmlField(config.setpointField)?.toFloatOrNull() ?: config.min

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dot opacity follows heating power, with a visible minimum while heating.
                    val dotColor = if (power > 0f) {
                        // Power is a percentage, so 50 gives alpha 0.5, while 5 would give 0.05
                        // and is raised to 0.18.
                        MaterialTheme.colorScheme.primary.copy(alpha = (power / 100f).coerceIn(0.18f, 1f))
                    } else {
                        MaterialTheme.colorScheme.outline
                    }
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(dotColor, CircleShape),
                    )
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = room.label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = when {
                                !hasMessage -> "No data"
                                // Any power above zero counts as heating, so 0.4 shows "Heating
                                // 0%" after rounding.
                                power > 0f -> "Heating ${power.roundToInt()}%"
                                else -> "Heat off"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = "Now",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = temp?.let {
                            buildString {
                                append(formatSenMLNumber(it))
                                if (tempUnit != null) append(' ').append(tempUnit)
                            }
                        } ?: "—",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Thermostat",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Without a message there is no known setpoint, so no stepper is offered and
                // nothing can be published.
                if (hasMessage) {
                    // Each change publishes a single-field SenML command to the room's command
                    // topic at QoS 1, with retain taken from the config.
                    NumberStepper(
                        value = setpoint,
                        step = config.step,
                        min = config.min,
                        max = config.max,
                        boxWidth = 84.dp,
                        onValueChange = { v ->
                            onPublish(commandTopic(room.topic),
                                buildSenMLFieldCommand(config.setpointField, v).toByteArray(),
                                1, config.retain)
                            onFeedback("${room.label} set to ${formatSenMLNumber(v)}°C.")
                        },
                    )
                } else {
                    Text("\u2212", style = MaterialTheme.typography.bodyLarge)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LinearProgressIndicator(
                    progress = { (power / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .weight(1f)
                        .height(7.dp)
                        .clip(RoundedCornerShape(50)),
                )
                // The minimum width keeps the bar length steady as the text changes between values
                // such as "5%" and "100%".
                Text(
                    text = "${power.roundToInt()}%",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.End,
                    modifier = Modifier.widthIn(min = 38.dp),
                )
            }
        }
    }
}
