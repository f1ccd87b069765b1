package se.bellelin.bredoren.modules.display

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Wall-clock time of [epochSeconds] in [zone], e.g. "14:05". */
internal fun clockLabel(epochSeconds: Long, zone: ZoneId): String =
    CLOCK_FORMAT.format(Instant.ofEpochSecond(epochSeconds).atZone(zone))
