/*
 * Turns a JSON config into a MowerConfig, subscribes to the mower's status points and renders them
 * as a card with a name, status, battery, schedule, error, map and three command buttons. Render
 * reads the newest message for each configured topic, builds a position trail in local state, and
 * publishes SenML string commands through the caller's onPublish callback. After a button press,
 * the status line shows a Swedish "in progress" phrase. That phrase clears when a new activity or
 * state message arrives, or after a timeout. The top-level helpers turn raw channel values into
 * Swedish status, schedule and duration text.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.ControlModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.moduleapi.commandTopic
import se.bellelin.bredoren.modules.display.rememberValueAgeText
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.buildSenMLStringCommand

/**
 * `control.mower` — control panel for a robotic mower.
 *
 * Publishes SenML **string** commands to the command topic built from
 * `commandPoint`. The status line is **optimistic**: when a command is sent
 * it shows the intent ("pausar…") until the next DecodedValue update arrives
 * on the activity/state topics, with a 20 s timeout as fallback.
 */
class MowerControlModule : ControlModule<MowerConfig> {

    /**
     * Identity shown to the module system; typeId must match the key used in the JSON config.
     */
    override val typeId = "control.mower"
    override val displayName = "Robotic mower"
    override val category = ModuleCategory.CONTROL

    /**
     * Only "topic" and "commandPoint" are required; a missing topic, or a blank commandPoint,
     * throws IllegalStateException via error(). Numeric options are clamped or defaulted:
     * trailPoints "1000" becomes 500, "abc" becomes 60, and spanMeters "-5" fails takeIf and falls
     * back to 60.0. A showAge or retain text other than exactly "true" or "false" counts as false.
     */
    override fun parseConfig(json: JsonObject): MowerConfig = MowerConfig(
        topic = stringField(json, "topic")
            ?: error("control.mower requires a \"topic\" string"),
        label = stringField(json, "label"),
        showAge = stringField(json, "showAge")?.toBooleanStrictOrNull() == true,
        activityPoint = pointField(json, "activityPoint", "Activity"),
        statePoint = pointField(json, "statePoint", "State"),
        batteryPoint = pointField(json, "batteryPoint", "Battery"),
        connectedPoint = pointField(json, "connectedPoint", "Connected"),
        errorCodePoint = pointField(json, "errorCodePoint", "ErrorCode"),
        errorConfirmablePoint = pointField(json, "errorConfirmablePoint", "ErrorConfirmable"),
        positionPoint = pointField(json, "positionPoint", "Position"),
        nextStartPoint = pointField(json, "nextStartPoint", "NextStart"),
        restrictedReasonPoint = pointField(json, "restrictedReasonPoint", "RestrictedReason"),
        chargingTimeLeftPoint = pointField(json, "chargingTimeLeftPoint", "ChargingTimeLeft"),
        commandPoint = pointField(json, "commandPoint", "Command") ?: error("control.mower requires a non-blank \"commandPoint\""),
        pausePayload = stringField(json, "pausePayload") ?: "pause",
        homePayload = stringField(json, "homePayload") ?: "home",
        startPayload = stringField(json, "startPayload") ?: "start",
        confirmErrorPayload = stringField(json, "confirmErrorPayload") ?: "confirm-error",
        centerLat = stringField(json, "centerLat")?.toDoubleOrNull(),
        centerLon = stringField(json, "centerLon")?.toDoubleOrNull(),
        spanMeters = stringField(json, "spanMeters")?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: 60.0,
        homeLat = stringField(json, "homeLat")?.toDoubleOrNull(),
        homeLon = stringField(json, "homeLon")?.toDoubleOrNull(),
        trailPoints = stringField(json, "trailPoints")?.toIntOrNull()?.coerceIn(2, 500) ?: 60,
        mapHeightDp = stringField(json, "mapHeightDp")?.toIntOrNull()?.coerceIn(80, 600) ?: 200,
        retain = stringField(json, "retain")?.toBooleanStrictOrNull() ?: false,
    )

    /**
     * Throws if the key holds a JSON object or array, because jsonPrimitive only accepts
     * primitives. A JSON number or boolean comes back as its text, so "trailPoints": 100 and
     * "trailPoints": "100" parse alike; JSON null gives null.
     */
    private fun stringField(json: JsonObject, key: String): String? =
        json[key]?.jsonPrimitive?.contentOrNull

    /** Omitted point → default path; explicit blank → feature disabled (null). */
    private fun pointField(json: JsonObject, key: String, default: String): String? {
        // A JSON null also lands here as omitted and gets the default; a whitespace-only string
        // counts as blank just like "".
        val value = stringField(json, key) ?: default
        return value.ifBlank { null }
    }

    /**
     * Disabled points (null topics) are dropped by listOfNotNull. The command topic is not part of
     * this list.
     */
    override fun topics(config: MowerConfig): List<String> = listOfNotNull(
        config.activityTopic,
        config.stateTopic,
        config.batteryTopic,
        config.connectedTopic,
        config.errorCodeTopic,
        config.errorConfirmableTopic,
        config.positionTopic,
        config.nextStartTopic,
        config.restrictedReasonTopic,
        config.chargingTimeLeftTopic,
    )

    @Composable
    override fun Render(
        config: MowerConfig,
        values: Map<String, MqttMessage?>,
        onPublish: (String, ByteArray, Int, Boolean) -> Unit,
        modifier: Modifier,
    ) {
        // --- Read the current state off the (display) points -----------------
        val activityMsg = config.activityTopic?.let { values[it] }
        // Each lookup yields null when its point is disabled or no message has arrived yet; the
        // later UI branches treat both cases alike.
        val stateMsg = config.stateTopic?.let { values[it] }
        val positionMsg = config.positionTopic?.let { values[it] }
        val activity = activityMsg?.decodedValue
        val state = stateMsg?.decodedValue
        val connected = config.connectedTopic?.let { values[it]?.decodedValue }
        val reason = config.restrictedReasonTopic?.let { values[it]?.decodedValue }
        // Non-numeric text also becomes null, so the battery label falls back to "—" and the bar
        // to empty.
        val battery = config.batteryTopic?.let { values[it]?.decodedValue?.toDoubleOrNull() }
        // Parsed as a double first so a value such as "3.0" still yields error code 3.
        val errorCode = config.errorCodeTopic?.let { values[it]?.decodedValue?.toDoubleOrNull()?.toInt() }
        // True only for the exact text "true"; a disabled point, a missing message or any other
        // value hides the confirm button.
        val confirmable = config.errorConfirmableTopic?.let { values[it] }?.decodedValue == "true"
        // Truncated to whole epoch seconds, which formatTimestamp expects.
        val nextStart = config.nextStartTopic?.let { values[it]?.decodedValue?.toDoubleOrNull()?.toLong() }
        // Seconds until fully charged; formatDuration divides by 60 to get minutes.
        val chargingTimeLeft =
            config.chargingTimeLeftTopic?.let { values[it]?.decodedValue?.toDoubleOrNull()?.toLong() }

        // Scans every subscribed topic, so the age reflects whichever point updated most recently;
        // null when none has a message.
        val newestTimestamp = topics(config).mapNotNull { values[it]?.timestampEpochSeconds }.maxOrNull()
        val ageText = rememberValueAgeText(newestTimestamp, config.showAge)

        // Accumulate the trail client-side: only when the position changes.
        val position = remember(positionMsg) { positionMsg?.let { readPosition(it) } }
        // Kept across recompositions with no key, so the trail grows for as long as this
        // composable stays in the composition.
        val trail = remember { mutableStateListOf<LatLon>() }
        // Runs once per distinct position. Consecutive duplicates are skipped, so a mower standing
        // still adds one point only.
        LaunchedEffect(position) {
            if (position != null && position != trail.lastOrNull()) {
                trail += position
                // Drops the oldest points first; with trailPoints 60 and 61 entries, one
                // removeAt(0) brings the size back to 60.
                while (trail.size > config.trailPoints) trail.removeAt(0)
            }
        }

        // Optimistic status line: show the sent intent until the next values
        // arrive (display topic changes) — 20 s fallback if nothing happens.
        var pending by remember { mutableStateOf<String?>(null) }
        // A new activity or state message replaces the optimistic text with real data; this also
        // runs on first composition, where clearing is harmless.
        LaunchedEffect(activityMsg, stateMsg) { pending = null }
        // Keyed on pending, so a new command cancels the old timer and starts a fresh 20 s one.
        // Re-sending the same status text leaves the key unchanged and does not restart it.
        LaunchedEffect(pending) {
            if (pending != null) {
                delay(PENDING_TIMEOUT_MILLIS)
                pending = null
            }
        }

        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Name + age.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Swedish fallback title when no label is configured.
                    Text(
                        text = config.label ?: "Gräsklippare",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    if (ageText != null) {
                        Text(
                            text = ageText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // Status (optimistic while a command is pending) + battery.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A pending command phrase wins over the derived status until it is cleared.
                    Text(
                        text = pending ?: statusText(state, activity, reason, connected),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                    // The battery label and bar are hidden only when the point is disabled; with
                    // no value yet they show "—" and an empty bar.
                    if (config.batteryPoint != null) {
                        Text(
                            text = battery?.let { "${it.roundToInt()} %" } ?: "—",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                if (config.batteryPoint != null) {
                    // Maps percent to 0..1 and clamps it, so 150 gives a full bar and a missing
                    // value gives an empty one. A raw 19.6 shows as "20 %" but still gets the
                    // error colour.
                    LinearProgressIndicator(
                        progress = { ((battery ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        // Threshold from the raw value (not the rounded label).
                        color = if (battery != null && battery < 20.0) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                }

                // Schedule line: next timer / charge estimate.
                if (config.nextStartPoint != null || config.chargingTimeLeftPoint != null) {
                    // Shown when either point is configured; scheduleText picks the charging or
                    // the next-start sentence.
                    Text(
                        text = scheduleText(activity, nextStart, chargingTimeLeft),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Error block + confirm (omit when not confirmable).
                if (errorCode != null && errorCode != 0) {
                    // Error code 0 and a missing code both mean no error, so the block is skipped.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = "⚠ ${mowerErrorText(errorCode)}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        if (confirmable) {
                            MowerButton(
                                glyph = "✓", label = "Kvittera fel",
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // Sends the configured confirm payload and shows "kvitterar…"
                                // until the status updates.
                                sendCommand(onPublish, config, pending = { pending = it }, config.confirmErrorPayload, "kvitterar…")
                            }
                        }
                    }
                }

                // The map, only when a position point is configured.
                if (config.positionPoint != null) {
                    // Before the LaunchedEffect has added the first point, the trail is empty, so
                    // the current position alone is passed in.
                    val frame = mapFrame(
                        config.center,
                        config.spanMeters,
                        trail.ifEmpty { listOfNotNull(position) },
                    )
                    // The height comes from mapHeightDp, already clamped to 80..600 in
                    // parseConfig.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(config.mapHeightDp.dp)
                            .clip(RoundedCornerShape(MAP_CORNER_RADIUS)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null frame shows the placeholder text "Ingen position ännu" instead of
                        // the map.
                        if (frame == null) {
                            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                                Text(
                                    text = "Ingen position ännu",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        } else {
                            // Gets the live trail list and the current position, which may be null
                            // while the trail still has older points.
                            MowerMap(
                                frame = frame,
                                position = position,
                                trail = trail,
                                home = config.home,
                                cornerRadius = MAP_CORNER_RADIUS,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }

                // Commands row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The three buttons share the row width equally through weight(1f); each sends
                    // its own configured payload with a matching Swedish pending phrase.
                    MowerButton(glyph = "‖", label = "Paus", modifier = Modifier.weight(1f)) {
                        sendCommand(onPublish, config, pending = { pending = it }, config.pausePayload, "pausar…")
                    }
                    MowerButton(glyph = "⌂", label = "Hem", modifier = Modifier.weight(1f)) {
                        sendCommand(onPublish, config, pending = { pending = it }, config.homePayload, "åker hem…")
                    }
                    MowerButton(glyph = "▶", label = "Starta", modifier = Modifier.weight(1f)) {
                        sendCommand(onPublish, config, pending = { pending = it }, config.startPayload, "startar…")
                    }
                }
            }
        }
    }

    /**
     * Sets pending before publishing, so the optimistic text shows even if the status topics
     * answer at once. The setter is passed in as a lambda because pending is local state inside
     * Render.
     */
    private fun sendCommand(
        onPublish: (String, ByteArray, Int, Boolean) -> Unit,
        config: MowerConfig,
        pending: (String) -> Unit,
        payload: String,
        status: String,
    ) {
        pending(status)
        // Publishes the UTF-8 bytes of the SenML command with the integer argument 1 and
        // config.retain as the boolean flag.
        onPublish(
            commandTopic(config.commandTopicPath),
            buildSenMLStringCommand(payload).toByteArray(Charsets.UTF_8),
            1,
            config.retain,
        )
    }
}

/**
 * Upper bound on how long a pending command phrase stays on screen without any activity or state
 * update.
 */
private const val PENDING_TIMEOUT_MILLIS: Long = 20_000

/** Swedish status words for the `state` channel. */
private val STATE_WORDS = mapOf(
    "PAUSED"            to "Pausad",
    "OFF"                  to "Avstängd",
    "STOPPED"          to "Stoppad",
    "RESTRICTED"           to "Vilar",
    "WAIT_UPDATING"    to "Uppdaterar",
    "WAIT_POWER_UP"    to "Startar",
    "ERROR"            to "Fel",
    "ERROR_AT_POWER_UP" to "Fel vid start",
    "FATAL_ERROR"      to "Allvarligt fel",
)

/** Swedish status words for the `activity` channel. */
private val ACTIVITY_WORDS = mapOf(
    "MOWING"              to "Klipper",
    "GOING_HOME"          to "På väg hem",
    "CHARGING"            to "Laddar",
    "LEAVING"             to "Lämnar laddstationen",
    "PARKED_IN_CS"        to "Parkerad i laddstationen",
    "STOPPED_IN_GARDEN"   to "Stoppad i trädgården",
)

/** Swedish reasons shown for a RESTRICTED state. */
private val RESTRICTED_REASONS = mapOf(
    "WEEK_SCHEDULE" to "schema",
    "PARK_OVERRIDE" to "parkerad manuellt",
    "SENSOR"        to "sensor",
    "DAILY_LIMIT"   to "dagsgräns nådd",
    "FOTA"          to "uppdatering",
    "FROST"         to "frost",
    "ALL_WORK_AREAS_COMPLETED" to "alla områden klara",
    "EXTERNAL"      to "extern styrning",
)

/**
 * Ordered Monday first so that DayOfWeek.value 1..7 minus one indexes it directly.
 */
private val SWEDISH_DAYS = listOf("mån", "tis", "ons", "tors", "fre", "lör", "sön")

/** Position from the SenML `Latitude` and `Longitude` fields, or null if either is missing. */
internal fun readPosition(message: MqttMessage): LatLon? {
    // Returns null as soon as either field is missing, so a message with only a latitude gives no
    // position.
    val lat = message.senmlFieldNumber("Latitude") ?: return null
    val lon = message.senmlFieldNumber("Longitude") ?: return null
    return LatLon(lat, lon)
}

/**
 * Next-event sentence: time until fully charged while charging, otherwise
 * the next scheduled start.
 */
internal fun scheduleText(activity: String?, nextStart: Long?, chargingTimeLeft: Long?): String {
    // Only while charging and with a positive time left; a CHARGING mower reporting 0 falls
    // through to the next-start sentence.
    if (activity == "CHARGING" && chargingTimeLeft != null && chargingTimeLeft > 0) {
        return "Fulladdad om " + formatDuration(chargingTimeLeft)
    }
    // A zero or negative nextStart counts as no scheduled start.
    if (nextStart != null && nextStart > 0) {
        return "Nästa start " + formatTimestamp(nextStart)
    }
    return "Ingen planerad start"
}

/**
 * A time today prints as "14:05"; a time on another day gets the day prefix, as in "tors 06:30".
 * Both use the device's default zone.
 */
private fun formatTimestamp(epochSeconds: Long): String {
    val zone = ZoneId.systemDefault()
    val zoned = Instant.ofEpochSecond(epochSeconds).atZone(zone)
    val time = "%02d:%02d".format(zoned.hour, zoned.minute)
    // Compared with today's date in the same zone, so a start just after midnight tomorrow shows
    // its weekday.
    if (zoned.toLocalDate() == LocalDate.now(zone)) {
        return time
    }
    val day = SWEDISH_DAYS[zoned.dayOfWeek.value - 1]
    return "$day $time"
}

private fun formatDuration(seconds: Long): String {
    // Whole minutes, truncated: 59 s gives "0 min", 3600 s gives "1 h", and 5400 s gives 90
    // minutes, printed as "1 h 30 min".
    val total = seconds / 60
    if (total < 60) {
        return "$total min"
    }
    val minutes = total % 60
    return if (minutes == 0L) {
        "${total / 60} h"
    } else {
        "${total / 60} h $minutes min"
    }
}

/**
 * Swedish one-phrase status from the mower's status channels.
 */
internal fun statusText(
    state: String?,
    activity: String?,
    restrictedReason: String?,
    connected: String?,
): String {
    // A disconnected mower reports only "Frånkopplad", whatever its other channels say.
    if (connected == "false") {
        return "Frånkopplad"
    }
    // A known state word takes priority over the activity; an unknown state falls through so the
    // activity can describe it.
    val stateWord = state?.let { STATE_WORDS[it] }
    if (stateWord != null) {
        // A restricted mower is "Vilar"; the reason is the useful knowledge.
        val reason = restrictedReason?.let { RESTRICTED_REASONS[it] }
        // The reason is appended only for RESTRICTED and only when it is a known key; for example
        // RESTRICTED with FROST gives "Vilar · frost".
        return if (state == "RESTRICTED" && reason != null) "$stateWord · $reason" else stateWord
    }
    // An unknown activity is shown as its raw text, for example "FOO" stays "FOO".
    val activityWord = activity?.let { ACTIVITY_WORDS[it] } ?: activity
    if (activityWord != null) {
        return activityWord
    }
    // With no activity, an unknown state is shown raw; with neither, "Ingen status".
    return state ?: "Ingen status"
}

/** Corner radius for the map panel; the buttons are pills. */
internal val MAP_CORNER_RADIUS = 12.dp

/**
 * Pill-shaped control button showing a glyph and a label on one line.
 */
@Composable
internal fun MowerButton(
    glyph: String,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is a 50 percent corner, which turns the 44 dp tall surface into a
    // pill.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        modifier = modifier.height(44.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Glyph and label form one single-line, centred text.
            Text(
                text = "$glyph $label",
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
