/*
 * Renders an animated weather-radar card from MQTT messages: the config picks the history, basemap
 * and bounds topics, and Render reads timed frames from the history message. It decodes their
 * Base64 images on a background dispatcher and draws the selected frame over the optional basemap.
 * A single selectedTime state, in epoch seconds or null for "follow the newest frame", is shared
 * by playback, the slider and the step buttons, and every index is derived from it through
 * indexFor. Health warnings combine the newest frame's age, the last bounds message and when the
 * app last came to the foreground.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import java.time.ZoneId
import kotlin.math.roundToInt
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Animated weather-radar loop. Renders from up to three topics: the SMHI radar history frames,
 * an optional OpenStreetMap basemap drawn underneath them, and an optional bounds topic that is
 * used to judge contact with the source.
 */
internal class WeatherRadarDisplayModule : DisplayModule<WeatherRadarConfig> {
    override val typeId: String = "display.weatherRadar"
    override val displayName: String = "Weather radar"
    override val category: ModuleCategory = ModuleCategory.DISPLAY

    /**
     * Returns null when the key is absent or holds JSON null; jsonPrimitive throws if the value is
     * an object or array, so such config fails to parse.
     */
    private fun parseString(
        json: JsonObject,
        key: String,
    ): String? = json[key]?.jsonPrimitive?.contentOrNull

    /**
     * The default applies only when the key is missing or null; an explicit blank value such as ""
     * yields null instead of the default.
     */
    private fun parsePoint(
        json: JsonObject,
        key: String,
        default: String,
    ): String? {
        return (parseString(json, key) ?: default).takeIf { it.isNotBlank() }
    }

    /**
     * A missing "historyPoint" becomes "History", so the error fires only for an explicit blank
     * value. Numbers may be JSON numbers or strings, because they are read from the primitive's
     * content. showAge accepts only "true" or "false" and falls back to true otherwise.
     * staleAfterMinutes is clamped to 0..1440 and then turned into seconds, so the default 15
     * becomes 900 and 0 switches staleness off in radarHealth.
     */
    override fun parseConfig(json: JsonObject): WeatherRadarConfig {
        val topic =
            json["topic"]?.jsonPrimitive?.contentOrNull
                ?: error("display.weatherRadar requires a \"topic\" string")
        val historyPoint =
            parsePoint(json, "historyPoint", "History")
                ?: error("display.weatherRadar requires a non-blank \"historyPoint\"")
        return WeatherRadarConfig(
            topic,
            parseString(json, "label"),
            parseString(json, "showAge")?.toBooleanStrictOrNull() ?: true,
            historyPoint,
            parsePoint(json, "basemapPoint", "Basemap"),
            parsePoint(json, "boundsPoint", "Bounds"),
            (parseString(json, "staleAfterMinutes")?.toLongOrNull() ?: 15L).coerceIn(0L, 1_440L) * 60L,
            (parseString(json, "frames")?.toIntOrNull() ?: 72).coerceIn(2, 300),
            (parseString(json, "frameMillis")?.toIntOrNull() ?: 400).coerceIn(100, 2_000),
        )
    }

    /**
     * Null topics are dropped and duplicates are removed when two points resolve to the same
     * topic.
     */
    override fun topics(config: WeatherRadarConfig): List<String> = listOfNotNull(config.historyTopic, config.basemapTopic, config.boundsTopic).distinct()

    @Composable
    override fun Render(
        config: WeatherRadarConfig,
        values: Map<String, MqttMessage?>,
        modifier: Modifier,
    ) {
        // A topic with no entry in the map reads as null, like one with no message yet.
        val historyMessage: MqttMessage? = values[config.historyTopic]
        val basemapMessage: MqttMessage? = config.basemapTopic?.let { values[it] }
        val boundsMessage: MqttMessage? = config.boundsTopic?.let { values[it] }
        // Keyed on the message and config, so frames are only re-read when either changes.
        val frames =
            remember(historyMessage, config) {
                readFrames(historyMessage, config)
            }
        // Decoding is asynchronous, so this holds the previous series, or Empty, until the new
        // frames finish decoding.
        val series: RadarSeries = rememberDecodedSeries(frames)
        val basemap: ImageBitmap? = rememberDecodedImage(basemapMessage?.decodedData)

        // Storing a time rather than an index keeps a pinned frame in place when new frames arrive
        // and indices shift; null means follow the newest frame.
        var selectedTime by remember { mutableStateOf<Long?>(null) }
        var playing by remember { mutableStateOf(false) }
        val index: Int = series.indexFor(selectedTime)

        // Walk through the loop at the configured frame rate, holding longer on the newest frame;
        // restarts at the oldest frame after the newest.
        LaunchedEffect(playing, series) {
            // The effect restarts whenever playing or series changes, cancelling the previous
            // loop, so a new series resumes from the current selection.
            if (!playing || series.size < 2) return@LaunchedEffect
            delay(if (series.indexFor(selectedTime) >= series.lastIndex) NEWEST_FRAME_HOLD_MILLIS else config.frameMillis.toLong())
            while (true) {
                // With 5 frames shown at index 3, next is 4 (the last index) and becomes null so
                // playback follows live data; at index 4, next is 5 and wraps to the oldest time.
                val next: Int = series.indexFor(selectedTime) + 1
                selectedTime =
                    when {
                        next > series.lastIndex -> series.times.first()
                        next == series.lastIndex -> null
                        else -> series.times[next]
                    }
                delay(if (series.indexFor(selectedTime) >= series.lastIndex) NEWEST_FRAME_HOLD_MILLIS else config.frameMillis.toLong())
            }
        }

        // Read once per composition lifetime, so a time-zone change while shown is not picked up.
        val zone: ZoneId = remember { ZoneId.systemDefault() }
        val newest: Long? = series.times.lastOrNull()
        val now: Long = rememberNowMillis()
        val age: String? = if (newest != null && config.showAge) valueAgeText(now, newest) else null
        val contact = rememberContact(boundsMessage)
        val listeningSince: Long = rememberListeningSince()
        // Recomputed on every recomposition, so the warning updates as now advances.
        val health = radarHealth(now, newest, contact, listeningSince, config.staleAfterSeconds)

        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        config.label ?: "Radar",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // clockLabel can return null, in which case only the span label is shown; the
                    // subtitle is empty and hidden when both parts are null.
                    val stamped: String? = newest?.let { if (config.showAge) clockLabel(it, zone) else null }
                    val subtitle: String =
                        listOfNotNull(series.spanLabel(), if (stamped != null && age != null) "$stamped ($age)" else stamped).joinToString(" · ")
                    if (subtitle.isNotEmpty()) {
                        Text(
                            subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // healthText returns null for OK, so no warning row is shown then.
                healthText(health, now, newest, contact, listeningSince)?.let { stateText ->
                    Text(
                        "⚠ $stateText",
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                Box(
                    Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(IMAGE_CORNER_RADIUS)).background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    // getOrNull covers index 0 on an empty series, which has no image.
                    val image: ImageBitmap? = series.images.getOrNull(index)
                    if (image == null) {
                        val placeholder = if (frames.isEmpty()) "Ingen radarbild" else "Avkodar…"
                        Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    } else {
                        Canvas(Modifier.fillMaxSize()) {
                            // Drawing both images into the same destination size keeps the basemap
                            // and radar aligned; FilterQuality.None scales the radar with
                            // nearest-neighbour sampling, keeping hard pixel edges.
                            val dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
                            basemap?.let { drawImage(it, dstSize = dstSize) }
                            drawImage(image, dstSize = dstSize, filterQuality = FilterQuality.None)
                        }
                    }
                }

                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val shownAt: Long? = series.times.getOrNull(index)
                    val shownLabel = shownAt?.let { clockLabel(it, zone) ?: "—" } ?: "—"
                    Text(shownLabel, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    val offset: String? = shownAt?.let { newest?.let { n -> offsetLabel(it, n) } }
                    if (offset != null) {
                        Text(offset, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }

                // Dragging to the last position stores null rather than the newest time, so the
                // view resumes following new frames. The range is at least 0..1, so it stays
                // non-empty with a single frame, while enabled turns the slider off.
                Slider(
                    value = index.toFloat(),
                    onValueChange = { selectedTime = it.roundToInt().coerceIn(0, series.lastIndex).let { i -> if (i >= series.lastIndex) null else series.times[i] } },
                    enabled = series.size > 1,
                    valueRange = 0f..series.lastIndex.coerceAtLeast(1).toFloat(),
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    // Enabled only when index > 0, so index - 1 is always a valid frame.
                    RadarButton("‹", index > 0, Modifier.weight(1f)) { selectedTime = series.times.getOrNull(index - 1) }
                    RadarButton(
                        if (playing) "‖ Pausa" else "▶ Spela",
                        enabled = series.size > 1,
                        modifier = Modifier.weight(2f),
                    ) { playing = !playing }
                    // Stepping onto the last index stores null, matching the slider and playback
                    // so the view follows the newest frame.
                    RadarButton("›", index < series.lastIndex, Modifier.weight(1f)) {
                        selectedTime = (index + 1).let { i -> if (i >= series.lastIndex) null else series.times[i] }
                    }
                    // Enabled only while a frame is pinned; pressing it returns to following the
                    // newest frame.
                    RadarButton("Nu", selectedTime != null, Modifier.weight(1f)) { selectedTime = null }
                }

                Text(
                    "Radar: SMHI" + if (basemap != null) " · Karta: © OpenStreetMap" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Internal so other display modules can match this corner radius.
 */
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
    // Starts at the moment the composable first enters composition, before any lifecycle event
    // arrives.
    val since = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so the observer is registered once and removed when the composable leaves. On
    // registration the lifecycle replays events up to its current state, so an already started app
    // delivers ON_START at once.
    DisposableEffect(Unit) {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) since.longValue = System.currentTimeMillis()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Reading longValue during composition makes the caller recompose when the app returns to the
    // foreground.
    return since.longValue
}

/**
 * Remembers the moment a message arrived and the gateway's own publish time.
 */
@Composable
private fun rememberContact(message: MqttMessage?): Contact? {
    // Keyed on the message instance, so each new message replaces the contact, while a null
    // message leaves the last contact as it was.
    val contact = remember { mutableStateOf<Contact?>(null) }

    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect

        val previous = contact.value
        contact.value = Contact(
            heardAtMillis = message.receivedAtMillis,
            heartbeatSeconds = message.updateTimeSeconds,
            // Once live traffic has been seen it stays live; a retained
            // message on its own does not count as live.
            live = previous?.live == true || !message.retained,
        )
    }

    return contact.value
}

/** How long the gateway has been quiet for, counted only from when we were listening. */
private fun quietMillis(nowMillis: Long, contact: Contact, listeningSinceMillis: Long): Long {
    // Using the later of the two times ignores silence while the app was in the background. For
    // example, with the last message at 10:00, the app opened at 10:30 and now 10:35, the result
    // is 5 minutes; the clamp keeps it at zero or above.
    val reference = maxOf(contact.heardAtMillis, listeningSinceMillis)
    return (nowMillis - reference).coerceAtLeast(0)
}

/**
 * Checks run in priority order: lost contact outranks everything, fresh frames mean OK, and old
 * frames are blamed on the source only when live traffic has been seen. With no contact or no
 * heartbeat, noContact is false. With no frames or staleAfterSeconds 0, the state is never stale.
 * For example, with a heartbeat of 300 s, more than 600,000 ms of quiet gives NO_CONTACT; with
 * staleAfter 900, now 10,000 s and the newest frame at 9,000 s, the 1,000 s age is stale.
 */
internal fun radarHealth(
    nowMillis: Long,
    newestFrameSeconds: Long?,
    contact: Contact?,
    listeningSinceMillis: Long,
    staleAfterSeconds: Long,
): RadarHealth {
    val heartbeatSeconds = contact?.heartbeatSeconds
    // No gateway publications for [MISSED_HEARTBEATS] of its own cadences since we started listening.
    val noContact = contact != null && heartbeatSeconds != null &&
        quietMillis(nowMillis, contact, listeningSinceMillis) > heartbeatSeconds * 1_000.0 * MISSED_HEARTBEATS
    val stale = staleAfterSeconds > 0 && newestFrameSeconds != null &&
        nowMillis / 1_000 - newestFrameSeconds > staleAfterSeconds
    return when {
        noContact -> RadarHealth.NO_CONTACT
        !stale -> RadarHealth.OK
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
    // Clamped so a frame stamped slightly in the future reads as zero age.
    val imageAgeSeconds = newestFrameSeconds?.let { (nowMillis / 1_000 - it).coerceAtLeast(0) }
    return when (health) {
        RadarHealth.NO_CONTACT -> {
            // Quiet time in whole seconds; without a contact the suffix is omitted.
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
    // A new frames list cancels any decode still running for the old one; an empty list resets to
    // Empty at once without starting background work.
    val seriesState = remember { mutableStateOf(RadarSeries.Empty) }

    LaunchedEffect(frames) {
        if (frames.isEmpty()) {
            seriesState.value = RadarSeries.Empty
            return@LaunchedEffect
        }
        seriesState.value = withContext(Dispatchers.Default) {
            val pairs = frames.mapNotNull { decodeImage(it.base64)?.let { image -> it.timeEpochSeconds to image } }
            // Keep the two lists aligned: one undecodable frame must not shift
            // every timestamp that follows it, and a single bad frame costs only
            // itself, never the whole animation.
            RadarSeries(times = pairs.map { it.first }, images = pairs.map { it.second })
        }
    }

    return seriesState.value
}

@Composable
private fun rememberDecodedImage(base64: String?): ImageBitmap? {
    // A new string cancels the previous decode, and a null string clears the basemap immediately.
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
    // Uses the URL-safe alphabet, so standard '+' or '/' characters throw; runCatching turns that,
    // and a null from BitmapFactory for unrecognised bytes, into a null result.
    val bytes = Base64.getUrlDecoder().decode(base64)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/**
 * The first frame at or after [selectedTime], or the newest frame when there is none.
 */
private fun RadarSeries.indexFor(selectedTime: Long?): Int =
    when {
        // With no frames this returns 0, which callers pass to getOrNull. For example, with times
        // [100, 200, 300], a selection of 150 gives index 1 and 400 finds nothing and gives the
        // last index, 2.
        times.isEmpty() -> 0
        selectedTime == null -> lastIndex
        else -> times.indexOfFirst { it >= selectedTime }.let { if (it < 0) lastIndex else it }
    }

/** How far behind the newest frame the selected frame is. */
private fun offsetLabel(selectedEpochSeconds: Long, newestEpochSeconds: Long): String {
    // Clamped so a selection newer than the newest reads as "nu". Under 60 s shows "nu"; for
    // example, 600 s behind shows a minus sign followed by elapsedLabel(600).
    val behind = (newestEpochSeconds - selectedEpochSeconds).coerceAtLeast(0)
    return if (behind < 60) "nu" else "\u2212${elapsedLabel(behind)}"
}

/**
 * A pill-shaped clickable surface whose label is dimmed to 38% alpha when disabled and kept to a
 * single line.
 */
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
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                },
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
