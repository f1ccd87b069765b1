package se.bellelin.bredoren.modules.display

import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.mqtt.SenMLReading
import se.bellelin.bredoren.mqtt.formatSenMLNumber
import se.bellelin.bredoren.mqtt.prettySenMLUnit
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Number, unit and formatting helpers for the weather display.
 */

/** Round to one decimal (half to even). */
internal fun oneDecimal(value: Double): String =
    formatSenMLNumber(round(value * 10.0) / 10.0)

/** Exactly one decimal, always (e.g. "8.0"). */
internal fun oneDecimalFixed(value: Double): String = "%.1f".format(Locale.ROOT, value)

/** Decoded value rounded to one decimal + pretty unit, or an em-dash when there is no number. */
internal fun measurement(message: MqttMessage?): String {
    // A missing message, or a value that does not parse as a number, shows the dash rather than a
    // unit alone.
    val value = message.number() ?: return "—"
    // With no unit, nothing is appended, so no trailing space appears.
    return oneDecimal(value) + message.prettyUnit()?.let { " $it" }.orEmpty()
}

/** The decoded value as a Double, or null. */
internal fun MqttMessage?.number(): Double? = this?.decodedValue?.toDoubleOrNull()

/** Pretty unit label for the message's SenML unit (e.g. "m/s"), or null. */
internal fun MqttMessage?.prettyUnit(): String? = this?.decodedUnit?.let { prettySenMLUnit(it) }

/**
 * The earliest reading of [field] at or after the start of the current hour in [zone],
 * or null if there is none.
 */
internal fun currentHourReading(
    message: MqttMessage?,
    field: String,
    nowEpochSeconds: Long,
    zone: ZoneId,
): SenMLReading? {
    // The hour boundary is taken in the given zone, not UTC, so the current hour starts at the
    // local wall-clock hour.
    val hourStart = Instant.ofEpochSecond(nowEpochSeconds)
        .atZone(zone).truncatedTo(ChronoUnit.HOURS).toEpochSecond()
    // A missing or non-matching series yields an empty list and so null. The Long.MAX_VALUE
    // fallback never decides the minimum, because untimestamped readings are already filtered out.
    return message?.senmlSeries(field).orEmpty()
        // Readings without a timestamp count as Long.MIN_VALUE and are dropped.
        .filter { (it.timestampEpochSeconds ?: Long.MIN_VALUE) >= hourStart }
        .minByOrNull { it.timestampEpochSeconds ?: Long.MAX_VALUE }
}

/**
 * SMHI WSymb2 weather symbol code (1–27) as an emoji glyph, or "❔" for an unknown code.
 */
internal fun symbolEmoji(code: Int?): String = SYMBOL_EMOJI[code] ?: "❔"

/**
 * Map an SMHI WSymb2 weather symbol code (1–27) to a [WeatherCondition].
 * Returns null for an unknown code.
 */
internal fun wsymb2Condition(code: Int?): WeatherCondition? = when (code) {
    1 -> WeatherCondition.SUNNY
    2, 3, 4 -> WeatherCondition.PARTLY_CLOUDY
    5, 6 -> WeatherCondition.CLOUDY
    7 -> WeatherCondition.FOG
    8, 9, 18, 19 -> WeatherCondition.RAIN
    10, 20 -> WeatherCondition.HEAVY_RAIN
    11, 21 -> WeatherCondition.THUNDER
    12, 13, 14, 15, 22, 23, 24, 25 -> WeatherCondition.SNOW
    // These codes map to SNOW like the line above. Only SYMBOL_EMOJI shows them differently.
    16, 17, 26, 27 -> WeatherCondition.SNOW
    else -> null
}

/** SMHI WSymb2 weather symbol code → emoji glyph. */
private val SYMBOL_EMOJI = mapOf(
    1 to "☀️",
    2 to "🌤️",
    3 to "⛅",
    4 to "⛅",
    5 to "☁️",
    6 to "☁️",
    7 to "🌫️",
    8 to "🌦️",
    9 to "🌦️",
    10 to "🌧️",
    11 to "⛈️",
    12 to "🌨️",
    13 to "🌨️",
    14 to "🌨️",
    15 to "🌨️",
    16 to "❄️",
    17 to "❄️",
    18 to "🌦️",
    19 to "🌧️",
    20 to "🌧️",
    21 to "⛈️",
    22 to "🌨️",
    23 to "🌨️",
    24 to "🌨️",
    25 to "🌨️",
    26 to "❄️",
    27 to "❄️",
)

/** 16-point compass labels (Swedish), clockwise from north. */
private val COMPASS_POINTS = listOf("N", "NNO", "NO", "ONO", "O", "OSO", "SO", "SSO", "S", "SSV", "SV", "VSV", "V", "VNV", "NV", "NNV")

/** Compass direction (16-point, Swedish labels) from a bearing in degrees — "NO" etc. */
internal fun compassPoint(degrees: Double): String {
    // Wraps negative and over-360 bearings into 0–360 before dividing into 22.5° sectors. Rounding
    // to the nearest sector makes 348.75° reach index 16, which the final % 16 folds back to "N".
    // For example, -10° becomes 350°, then 15.56, rounds to 16, and ends as "N".
    return COMPASS_POINTS[(((degrees % 360) + 360) % 360 / 22.5).roundToInt() % 16]
}
