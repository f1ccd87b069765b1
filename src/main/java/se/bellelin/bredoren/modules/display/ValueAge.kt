package se.bellelin.bredoren.modules.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** A short elapsed-time label: "45 s", "3 min", "2 h", "4 d". */
fun elapsedLabel(seconds: Long): String = when {
    seconds < 60 -> "$seconds s"
    seconds < 3600 -> "${seconds / 60} min"
    seconds < 86_400 -> "${seconds / 3600} h"
    else -> "${seconds / 86_400} d"
}

/** How old a value stamped [epochSeconds] is at [nowMillis], e.g. "för 3 min sedan"; never negative. */
fun valueAgeText(nowMillis: Long, epochSeconds: Long): String =
    "för ${elapsedLabel((nowMillis / 1000 - epochSeconds).coerceAtLeast(0))} sedan"

/** The wall clock in milliseconds, ticking every [tickMillis] while in composition. */
@Composable
fun rememberNowMillis(tickMillis: Long = 1_000L): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(tickMillis) {
        while (true) {
            delay(tickMillis)
            now = System.currentTimeMillis()
        }
    }
    return now
}

/** The age text of a value stamped [epochSeconds], or null when [showAge] is off or no time is known. */
@Composable
fun rememberValueAgeText(epochSeconds: Long?, showAge: Boolean): String? {
    if (!showAge || epochSeconds == null) return null
    return valueAgeText(rememberNowMillis(), epochSeconds)
}
