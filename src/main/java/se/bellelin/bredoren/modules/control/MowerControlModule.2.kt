package se.bellelin.bredoren.modules.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import se.bellelin.bredoren.mqtt.MqttMessage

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

private val SWEDISH_DAYS = listOf("mån", "tis", "ons", "tors", "fre", "lör", "sön")

/** Position from the SenML `Latitude` and `Longitude` fields, or null if either is missing. */
internal fun readPosition(message: MqttMessage): LatLon? {
    // The first missing coordinate ends the read, so a position is never built from only one of
    // the two.
    val lat = message.senmlFieldNumber("Latitude") ?: return null
    val lon = message.senmlFieldNumber("Longitude") ?: return null
    return LatLon(lat, lon)
}

/**
 * Next-event sentence: time until fully charged while charging, otherwise
 * the next scheduled start.
 */
internal fun scheduleText(activity: String?, nextStart: Long?, chargingTimeLeft: Long?): String {
    // A zero or negative remaining time is treated as absent, so the next start is shown instead.
    if (activity == "CHARGING" && chargingTimeLeft != null && chargingTimeLeft > 0) {
        return "Fulladdad om " + formatDuration(chargingTimeLeft)
    }
    // A timestamp of zero or less is treated as no scheduled start.
    if (nextStart != null && nextStart > 0) {
        return "Nästa start " + formatTimestamp(nextStart)
    }
    return "Ingen planerad start"
}

private fun formatTimestamp(epochSeconds: Long): String {
    val zone = ZoneId.systemDefault()
    val zoned = Instant.ofEpochSecond(epochSeconds).atZone(zone)
    val time = "%02d:%02d".format(zoned.hour, zoned.minute)
    // Only the clock time is shown for a start later today; any other date gets a weekday prefix,
    // so a start a week or more away shows just the weekday.
    if (zoned.toLocalDate() == LocalDate.now(zone)) {
        return time
    }
    // DayOfWeek values run 1 (Monday) to 7 (Sunday), so subtracting one indexes the Monday-first
    // list.
    val day = SWEDISH_DAYS[zoned.dayOfWeek.value - 1]
    return "$day $time"
}

/**
 * Input is seconds, truncated to whole minutes first, e.g. 5430 s gives 90 min and then "1 h 30
 * min"; 3600 s gives "1 h", and anything under 60 s gives "0 min".
 */
private fun formatDuration(seconds: Long): String {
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
    // Only the exact string "false" counts as disconnected; a null or other value falls through to
    // the state checks.
    if (connected == "false") {
        return "Frånkopplad"
    }
    // A known state word wins over the activity, so a paused mower that is still reporting an
    // activity shows "Pausad".
    val stateWord = state?.let { STATE_WORDS[it] }
    if (stateWord != null) {
        // A restricted mower is "Vilar"; the reason is the useful knowledge.
        val reason = restrictedReason?.let { RESTRICTED_REASONS[it] }
        return if (state == "RESTRICTED" && reason != null) "$stateWord · $reason" else stateWord
    }
    // An unknown activity code is shown raw rather than hidden.
    val activityWord = activity?.let { ACTIVITY_WORDS[it] } ?: activity
    if (activityWord != null) {
        return activityWord
    }
    // Reached only when activity is null, so an unknown state code is shown raw.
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
            Text(
                text = "$glyph $label",
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
