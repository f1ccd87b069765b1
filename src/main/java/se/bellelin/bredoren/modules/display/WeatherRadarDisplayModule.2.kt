package se.bellelin.bredoren.modules.display

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import se.bellelin.bredoren.mqtt.MqttMessage

internal val IMAGE_CORNER_RADIUS = 12.dp
private const val NEWEST_FRAME_HOLD_MILLIS = 1_500L

/** A cycle is late when its frame hasn't arrived after this many cadences. */
private const val MISSED_HEARTBEATS = 2

/**
 * When the app last came to the foreground.
 *
 * Reset on every process start event, so silence is only counted while the app is open.
 */
@Composable
private fun rememberListeningSince(): Long {
    val since = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on Unit so the observer is registered once per composition and removed when it leaves.
    DisposableEffect(Unit) {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) since.longValue = System.currentTimeMillis()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    return since.longValue
}

/**
 * Remembers the moment a message arrived and the gateway's own publish time.
 */
@Composable
private fun rememberContact(message: MqttMessage?): Contact? {
    val contact = remember { mutableStateOf<Contact?>(null) }

    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect

        // Read before overwriting so the live flag can carry over from earlier messages.
        val previous = contact.value
        contact.value = Contact(
            heardAtMillis = message.receivedAtMillis,
            updateTimeSeconds = message.updateTimeSeconds,
            // Once live traffic has been seen it stays live; a retained
            // message on its own does not count as live.
            live = previous?.live == true || !message.retained,
        )
    }

    return contact.value
}

/** How long the gateway has been quiet for, counted only from when we were listening. */
private fun quietMillis(nowMillis: Long, contact: Contact, listeningSinceMillis: Long): Long {
    // Taking the later of last contact and foreground start means time spent in the background
    // never counts as silence.
    val reference = maxOf(contact.heardAtMillis, listeningSinceMillis)
    // Clamped so a receive time slightly ahead of the local clock gives zero instead of a negative
    // quiet time.
    return (nowMillis - reference).coerceAtLeast(0)
}

internal fun radarHealth(
    nowMillis: Long,
    newestFrameSeconds: Long?,
    contact: Contact?,
    listeningSinceMillis: Long,
    staleAfterSeconds: Long,
): RadarHealth {
    // heartbeatSeconds comes from the contact; with no contact or no known cadence, NO_CONTACT can
    // never be reported.
    val heartbeatSeconds = contact?.heartbeatSeconds
    // No gateway publications for [MISSED_HEARTBEATS] of its own cadences since we started listening.
    val noContact = contact != null && heartbeatSeconds != null &&
        quietMillis(nowMillis, contact, listeningSinceMillis) > heartbeatSeconds * 1_000.0 * MISSED_HEARTBEATS
    // A staleAfterSeconds of zero or below turns the staleness check off, and no frame at all is
    // never stale.
    val stale = staleAfterSeconds > 0 && newestFrameSeconds != null &&
        nowMillis / 1_000 - newestFrameSeconds > staleAfterSeconds
    // Order matters: lost contact outranks stale images, because stale frames are expected once
    // the gateway is silent.
    return when {
        noContact -> RadarHealth.NO_CONTACT
        !stale -> RadarHealth.OK
        // Live traffic shows the gateway is publishing, so old frames point to the source rather
        // than to the link.
        contact?.live == true -> RadarHealth.STALE_SOURCE
        else -> RadarHealth.STALE_UNKNOWN
    }
}

/** Text describing [health], or null when all is well. */
internal fun healthText(
    health: RadarHealth,
    nowMillis: Long,
    newestFrameSeconds: Long?,
    contact: Contact?,
    listeningSinceMillis: Long,
): String? {
    // Clamped at zero so a frame time ahead of the local clock never shows a negative age.
    val imageAgeSeconds = newestFrameSeconds?.let { (nowMillis / 1_000 - it).coerceAtLeast(0) }
    return when (health) {
        RadarHealth.NO_CONTACT -> {
            val quiet = contact?.let { quietMillis(nowMillis, it, listeningSinceMillis) / 1_000 }
            "Ingen kontakt med gateway${quiet?.let { " \u2013 tyst i ${elapsedLabel(it)}" }.orEmpty()}"
        }
        RadarHealth.STALE_SOURCE ->
            "SMHI har inte uppdaterat radarn${imageAgeSeconds?.let { " på ${elapsedLabel(it)}" }.orEmpty()}"
        RadarHealth.STALE_UNKNOWN ->
            if (imageAgeSeconds != null) "Radarbilden är ${elapsedLabel(imageAgeSeconds)} gammal"
            else "Radarbilden är inaktuell"
        RadarHealth.OK -> null
    }
}

/** The newest frames in time order; readings without a time or an image are skipped. */
internal fun readFrames(message: MqttMessage?, config: WeatherRadarConfig): List<RadarFrame> =
    message?.senmlSeries("").orEmpty()
        .mapNotNull { record ->
            val time = record.timestampEpochSeconds ?: return@mapNotNull null
            val image = record.data ?: return@mapNotNull null
            RadarFrame(time, image)
        }
        .sortedBy { it.timeEpochSeconds }
        .takeLast(config.frames)

/**
 * Decodes the images of all frames in one background job.
 */
@Composable
private fun rememberDecodedSeries(frames: List<RadarFrame>): RadarSeries {
    val scrubberState = remember { mutableStateOf(RadarSeries.empty) }

    LaunchedEffect(frames) {
        // An empty list resets the series right away instead of leaving the previous animation on
        // screen.
        if (frames.isEmpty()) {
            scrubberState.value = RadarSeries.empty
            return@LaunchedEffect
        }
        // Decoding runs off the main thread; the effect restarts and cancels this job whenever
        // frames change.
        scrubberState.value = withContext(Dispatchers.Default) {
            val pairs = frames.mapNotNull { decodeImage(it.base64)?.let { image -> it.timeEpochSeconds to image } }
            // Keep the two lists aligned: one undecodable frame must not shift
            // every timestamp that follows it, and a single bad frame costs only
            // itself, never the whole animation.
            RadarSeries(times = pairs.map { it.first }, images = pairs.map { it.second })
        }
    }

    return scrubberState.value
}

@Composable
private fun rememberDecodedImage(base64: String?): ImageBitmap? {
    val imageState = remember { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(base64) {
        if (base64 == null) {
            imageState.value = null
            return@LaunchedEffect
        }
        imageState.value = withContext(Dispatchers.Default) { decodeImage(base64) }
    }

    return imageState.value
}

/** Decodes a URL-safe Base64 image; null when it can't be read. */
private fun decodeImage(base64: String): ImageBitmap? = runCatching {
    val bytes = Base64.getUrlDecoder().decode(base64)
    // decodeByteArray returns null for bytes it cannot parse; runCatching also turns malformed
    // Base64 into null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/**
 * The first frame at or after [selectedTime], or the newest frame when there is none.
 */
private fun indexFor(series: RadarSeries, selectedTime: Long?): Int =
    when {
        // Zero on an empty series, so callers must check for frames before indexing.
        series.times.isEmpty() -> 0
        // No selection means follow the newest frame.
        selectedTime == null -> series.lastIndex
        else -> series.times.indexOfFirst { it >= selectedTime }.let { if (it < 0) series.lastIndex else it }
    }

/** How far behind the newest frame the selected frame is. */
private fun offsetLabel(selectedEpochSeconds: Long, newestEpochSeconds: Long): String {
    val behind = (newestEpochSeconds - selectedEpochSeconds).coerceAtLeast(0)
    // Anything under a minute behind counts as current.
    return if (behind < 60) "nu" else "\u2212${elapsedLabel(behind)}"
}

@Composable
private fun RadarButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Box(Modifier.fillMaxSize().padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = if (enabled) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    // 38 % alpha matches the Material disabled-content opacity.
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                },
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
