/*
 * Turns a JSON config listing rooms and their thermostat topics into a RoomClimateConfig,
 * subscribes to each room topic plus an optional heating-settings topic, and draws a Compose panel
 * from the latest MqttMessage per topic. Render reads SenML fields through senmlField to find the
 * setpoint most rooms report, seeds a shared stepper with it, and on "Apply to all" publishes one
 * setpoint command per room to commandTopic of that room. Each RoomCard shows one room's
 * temperature and heating power and has its own stepper, which publishes to that room only. Both
 * paths write their confirmation text into the same message state owned by Render, so the most
 * recent action is the one shown.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLFieldCommand
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit

/**
 * Dashboard panel for a set of rooms with thermostats. Shows a "set every room"
 * control at top, then one card per room.
 */
class RoomClimateControlModule : ControlModule<RoomClimateConfig> {

    override val typeId = "control.roomClimate"
    override val displayName = "Room climate panel"
    override val category = ModuleCategory.CONTROL

    /**
     * Missing or empty rooms, or a room without id, label or topic, throws IllegalStateException
     * via error(), and a room entry that is not a JSON object throws from jsonObject. The numeric
     * options are read from primitive content with toFloatOrNull, so both 21 and "21" parse, while
     * an unparsable value silently falls back to its default. retain uses toBooleanStrictOrNull,
     * so only exact "true" or "false" count and "TRUE" falls back to true. heatingTopic drops
     * trailing slashes, so "home/heating//" becomes "home/heating". The constructor arguments are
     * positional, so their order must match RoomClimateConfig.
     */
    override fun parseConfig(json: JsonObject): RoomClimateConfig {
        val title = json["title"]?.jsonPrimitive?.contentOrNull ?: "Climate"
        val rooms = json["rooms"]?.jsonArray?.map { element ->
            val obj = element.jsonObject
            val id = obj["id"]?.jsonPrimitive?.contentOrNull
                ?: error("control.roomClimate room entries require an \"id\" string")
            val label = obj["label"]?.jsonPrimitive?.contentOrNull
                ?: error("control.roomClimate room entries require a \"label\" string")
            val topic = obj["topic"]?.jsonPrimitive?.contentOrNull
                ?: error("control.roomClimate room entries require a \"topic\" string")
            RoomEntry(id, label, topic)
        }?.takeIf { it.isNotEmpty() }
            ?: error("control.roomClimate requires a non-empty \"rooms\" array")
        return RoomClimateConfig(
            title,
            rooms,
            json["min"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 5f,
            json["max"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 30f,
            json["step"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull() ?: 0.5f,
            json["defaultTarget"]?.jsonPrimitive?.contentOrNull?.toFloatOrNull(),
            json["tempField"]?.jsonPrimitive?.contentOrNull ?: "Temp",
            json["setpointField"]?.jsonPrimitive?.contentOrNull ?: "Setpoint",
            json["powerField"]?.jsonPrimitive?.contentOrNull ?: "AvgHeaterPower",
            json["retain"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
            json["heatingTopic"]?.jsonPrimitive?.contentOrNull?.trimEnd('/'),
        )
    }

    /**
     * The heating-settings topic is appended only when configured, and duplicates between room
     * topics are not removed.
     */
    override fun topics(config: RoomClimateConfig): List<String> =
        config.rooms.map { it.topic } + listOfNotNull(config.heatingSettingsTopic)

    @Composable
    override fun Render(
        config: RoomClimateConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
        modifier: Modifier,
    ) {
        // Holds the latest feedback line, written both by the apply-all button and by every
        // RoomCard through onFeedback; null until the first publish.
        val message = remember { mutableStateOf<String?>(null) }
        // Starts at defaultTarget, else the midpoint of the range, which is 17.5 with the default
        // min 5 and max 30. remember has no keys, so a later config change does not reset it.
        val controlledSetpoint = remember { mutableFloatStateOf(config.defaultTarget ?: ((config.min + config.max) / 2f)) }
        // Set once the user commits a value in the shared stepper, after which reported setpoints
        // no longer overwrite their choice.
        val userChangedSetpoint = remember { mutableStateOf(false) }
        // Most common setpoint currently reported by the rooms
        val savedSetpoint = config.rooms.mapNotNull {
            // Rooms with no message or a non-numeric setpoint are skipped. Reports of 21, 21 and
            // 19 group into {21: two, 19: one}, giving 21. On a tie, the value first reported in
            // room order wins, because groupBy keeps first-appearance order and maxByOrNull
            // returns the first maximum. With no reports the result is null.
            values[it.topic]?.senmlField(config.setpointField)?.toFloatOrNull()
        }.groupBy { it }.maxByOrNull { it.value.size }?.key
        // Restarts whenever the mode changes. It only copies it into the stepper while the user
        // has not committed a value, so once userChangedSetpoint is true, later reports leave the
        // stepper alone for the life of this composition.
        LaunchedEffect(savedSetpoint) {
            if (savedSetpoint != null && !userChangedSetpoint.value) {
                controlledSetpoint.floatValue = savedSetpoint
            }
        }
        val focusManager = LocalFocusManager.current

        // A room with no message or an unparsable power value counts as 0, which means not
        // heating.
        fun heatOf(room: RoomEntry) = values[room.topic]?.senmlField(config.powerField)?.toFloatOrNull() ?: 0f
        val heatingCount = config.rooms.count { heatOf(it) > 0f }

        Column(modifier = modifier) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(config.title, style = MaterialTheme.typography.titleLarge)
                Text(
                    "${config.rooms.size} rooms · $heatingCount heating",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // True only when the configured topic has a message whose "Enabled" field is the exact
            // string "true". An unset topic, a missing message or any other value hides the
            // warning.
            val smartHeatingEnabled =
                config.heatingSettingsTopic?.let { values[it]?.senmlField("Enabled") } == "true"
            if (smartHeatingEnabled) {
                Spacer(modifier = Modifier.height(8.dp))
                // The warning tells the user that the automatic mode is currently driving the
                // thermostats and will overwrite a change made here, and that they should turn it
                // off to control the thermostats by hand.
                Text(
                    "Smart värme styr termostaterna just nu — en ändring här skrivs över. " +
                        "Stäng av den för att styra för hand.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Set every room", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Choose a temperature, then apply once.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCommit both stores the value and raises userChangedSetpoint, which is
                        // what stops incoming reports from moving the shared stepper afterwards.
                        NumberStepper(
                            value = controlledSetpoint.floatValue,
                            step = config.step,
                            min = config.min,
                            max = config.max,
                            onCommit = {
                                controlledSetpoint.floatValue = it
                                userChangedSetpoint.value = true
                            },
                            fieldWidth = 84.dp,
                        )
                        // Each room gets the same setpoint payload on its own command topic with
                        // QoS 1 and the configured retain flag. The confirmation message is set
                        // only after every room has been published to.
                        Button(
                            onClick = {
                                focusManager.clearFocus()
                                for (room in config.rooms) {
                                    onPublish(
                                        commandTopic(room.topic),
                                        buildSenMLFieldCommand(config.setpointField, controlledSetpoint.floatValue).toByteArray(),
                                        1,
                                        config.retain,
                                    )
                                }
                                message.value = "All thermostats set to ${formatSenMLNumber(controlledSetpoint.floatValue.toDouble())}°C."
                            },
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.onSurface,
                                contentColor = MaterialTheme.colorScheme.surface,
                            ),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                        ) { Text("Apply to all") }
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // One card per room in config order. onFeedback routes each card's confirmation into
            // the shared message, so it replaces any earlier apply-all text.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (room in config.rooms) {
                    RoomCard(
                        room = room,
                        message = values[room.topic],
                        config = config,
                        onPublish = onPublish,
                        onFeedback = { message.value = it },
                    )
                }
            }

            // Shown below the room list only once some action has set a message.
            message.value?.let {
                Spacer(modifier = Modifier.height(16.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Renders one room from its latest message. With no message it shows "No data" and a minus sign in
 * place of the stepper. A missing power value reads as 0, and a missing setpoint makes the stepper
 * start at config.min. Committing the stepper publishes to this room's command topic only and then
 * reports text through onFeedback. It does not touch the panel's shared stepper or its
 * userChangedSetpoint flag.
 */
@Composable
internal fun RoomCard(
    room: RoomEntry,
    message: MqttMessage?,
    config: RoomClimateConfig,
    onPublish: (topic: String, payload: ByteArray, qos: Int, retain: Boolean) -> Unit,
    onFeedback: (String) -> Unit,
) {
    // Distinguishes a room that has never reported from one whose fields are merely absent. Only
    // the former hides the stepper and shows "No data".
    val hasMessage = message != null
    val temp = message?.senmlField(config.tempField)?.toFloatOrNull()
    val tempUnit = message?.senmlFieldUnit(config.tempField)?.let(::prettySenMLUnit)
    val power = message?.senmlField(config.powerField)?.toFloatOrNull() ?: 0f
    // If the message lacks a numeric setpoint, the stepper starts at config.min rather than being
    // hidden.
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
                        // Power is treated as a percentage. For example, 50 gives alpha 0.5, 5 is
                        // raised to the 0.18 floor so a barely-heating room stays visible, and 250
                        // is capped at 1.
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
                                // Any power above zero counts as heating, so 0.3 shows "Heating
                                // 0%" after rounding, 42.6 shows "Heating 43%", and a negative
                                // value shows "Heat off".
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
                    // The unit is appended only when the message carries one for the temperature
                    // field. A missing or non-numeric temperature shows a dash.
                    Text(
                        text = temp?.let {
                            buildString {
                                append(formatSenMLNumber(it.toDouble()))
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
                // A room without any message gets no stepper, so nothing can be published for a
                // room that has not reported yet.
                if (hasMessage) {
                    // Unlike the apply-all button, this publishes immediately on each commit,
                    // using the same QoS 1 and retain setting.
                    NumberStepper(
                        value = setpoint,
                        step = config.step,
                        min = config.min,
                        max = config.max,
                        fieldWidth = 84.dp,
                        onCommit = { v ->
                            onPublish(commandTopic(room.topic),
                                buildSenMLFieldCommand(config.setpointField, v).toByteArray(),
                                1, config.retain)
                            onFeedback("${room.label} set to ${formatSenMLNumber(v.toDouble())}°C.")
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
                // The bar is clamped to the 0 to 1 range, while the text beside it shows unclamped
                // rounded power. A reading of 120 therefore fills the bar but reads "120%".
                LinearProgressIndicator(
                    progress = { (power / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .weight(1f)
                        .height(7.dp)
                        .clip(RoundedCornerShape(50)),
                )
                // The minimum width keeps the bar's length steady as the percentage text changes
                // between one and three digits.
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
