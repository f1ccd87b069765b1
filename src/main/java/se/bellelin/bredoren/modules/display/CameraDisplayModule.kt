/*
 * Turns a JSON camera configuration into a CameraConfig, lists the MQTT topics that configuration
 * needs, and draws a card from the latest messages on those topics. parseConfig fills in default
 * point names first, so topics and Render only read the resulting config. Render looks each
 * configured topic up in the values map, where a disabled point and a message not yet received
 * both give null. Two remembered flags hold the card's own state: streamOpen controls the live
 * dialog and permissionDenied controls the hint, and a tap on the frame or the permission result
 * sets them.
 */
package se.bellelin.bredoren.modules.display

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.ZoneId
import se.bellelin.bredoren.moduleapi.DisplayModule
import se.bellelin.bredoren.moduleapi.ModuleCategory
import se.bellelin.bredoren.mqtt.MqttMessage
import se.bellelin.bredoren.ui.components.ValueTile
import se.bellelin.bredoren.ui.theme.amber40

/**
 * Displays a camera: its latest snapshot image, connection state, motion and
 * doorbell alerts, smart detections and the last motion time. Tapping the
 * frame opens the live stream when one is available.
 *
 * Only `topic` is required; each point defaults to a conventional name
 * (`State`, `Snapshot`, ...) and an explicitly blank point disables it.
 */
class CameraDisplayModule : DisplayModule<CameraConfig> {
    /**
     * Identifies this module type; parseConfig's error messages use the same string.
     */
    override val typeId = "display.camera"
    override val displayName = "Camera"
    override val category = ModuleCategory.DISPLAY

    /**
     * Throws IllegalStateException through error() when topic is missing or JSON null, or when
     * streamUrl is set but plainRtspUrl rejects it; every other key is optional. For example,
     * maxImageEdgePx "100" becomes 240, "5000" becomes 4096, and "abc" or an absent key gives
     * 1280. showAge only accepts exactly "true" or "false", so "False" or "yes" fall back to true.
     */
    override fun parseConfig(json: JsonObject): CameraConfig {
        val topic = json["topic"]?.jsonPrimitive?.contentOrNull
            ?: error("display.camera requires a \"topic\" string")

        // Returns the key's string content, or null when the key is absent or holds JSON null.
        fun str(key: String): String? = json[key]?.jsonPrimitive?.contentOrNull

        // Falls back to the conventional point name; a blank value disables the point.
        fun point(key: String, default: String): String? = (str(key) ?: default).takeIf { it.isNotBlank() }

        // An explicit `streamUrl` replaces the stream point; it must be a plain RTSP(S) URL.
        val streamUrl = str("streamUrl")?.takeIf { it.isNotBlank() }
        // Checking here makes a bad URL fail while the config is parsed; Render calls plainRtspUrl
        // again on the same value.
        if (streamUrl != null && plainRtspUrl(streamUrl) == null) {
            error("display.camera's \"streamUrl\" must be an rtsp:// or rtsps:// URL")
        }
        // streamPoint is forced to null when streamUrl is set, so the stream point is dropped and
        // the URL is the only source; streamQuality still applies to it.
        return CameraConfig(
            topic = topic,
            label = str("label"),
            showAge = str("showAge")?.toBooleanStrictOrNull() ?: true,
            statePoint = point("statePoint", "State"),
            snapshotPoint = point("snapshotPoint", "Snapshot"),
            motionPoint = point("motionPoint", "Motion"),
            ringPoint = point("ringPoint", "Ring"),
            smartDetectPoint = point("smartDetectPoint", "SmartDetect"),
            lastMotionPoint = point("lastMotionPoint", "LastMotion"),
            streamPoint = if (streamUrl != null) null else point("streamPoint", "Stream"),
            streamQuality = str("streamQuality")?.takeIf { it.isNotBlank() } ?: "High",
            streamUrl = streamUrl,
            maxImageEdgePx = str("maxImageEdgePx")?.toIntOrNull()
                ?.coerceIn(240, 4096) ?: 1280,
        )
    }

    /**
     * Collects the topic of every enabled point; disabled points give null and are dropped, and
     * distinct keeps a topic once when two points resolve to the same topic.
     */
    override fun topics(config: CameraConfig): List<String> = listOfNotNull(
        config.stateTopic,
        config.snapshotTopic,
        config.motionTopic,
        config.ringTopic,
        config.smartDetectTopic,
        config.lastMotionTopic,
        config.streamTopic,
    ).distinct()

    /**
     * Reads every point from values by its topic, so each section either hides itself or shows a
     * placeholder when its value is null. Sections are drawn top to bottom: header, alerts, image
     * frame, capture time, permission hint, stream dialog, last motion tile and detection chips.
     */
    @Composable
    override fun Render(
        config: CameraConfig,
        values: Map<String, MqttMessage?>,
        modifier: Modifier,
    ) {
        val snapshotMessage = config.snapshotTopic?.let { values[it] }
        val cameraState = readCameraState(config.stateTopic?.let { values[it] })
        val motionActive = readFlag(config.motionTopic?.let { values[it] })
        val ringActive = readFlag(config.ringTopic?.let { values[it] })
        val smartDetectMessage = config.smartDetectTopic?.let { values[it] }
        // Keyed on the message, so smart detections are parsed again only when a different message
        // arrives, not on every recomposition.
        val detections = remember(smartDetectMessage) { readSmartDetections(smartDetectMessage) }
        val lastMotionAt = readLastMotion(config.lastMotionTopic?.let { values[it] })

        // Decoding is bounded by the config's maxImageEdgePx; snapshot or its image can be null
        // while a message exists, which the frame shows as a decoding placeholder.
        val snapshot = rememberSnapshot(snapshotMessage, config.maxImageEdgePx)
        val streamMessage = config.streamTopic?.let { values[it] }
        // A configured `streamUrl` takes precedence over the stream point's published source.
        val stream = remember(streamMessage, config.streamQuality, config.streamUrl) {
            config.streamUrl?.let(::plainRtspUrl)?.let { CameraStream(config.streamQuality, it) }
                ?: resolveCameraStream(streamMessage, config.streamQuality)
        }

        // Tapping the frame opens the live player once local network access is
        // granted; a denied permission shows a hint instead.
        var streamOpen by remember { mutableStateOf(false) }
        var permissionDenied by remember { mutableStateOf(false) }
        val context = LocalContext.current
        // Only launched when hasLocalNetworkAccess is false; a grant opens the stream at once and
        // a refusal shows the settings hint.
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) { granted ->
            permissionDenied = !granted
            streamOpen = granted
        }
        // Remembered so the same lambda is reused until the context or launcher changes; when
        // access is already present it also clears an earlier denial hint before opening.
        val onImageClick: () -> Unit = remember(context, permissionLauncher) {
            {
                if (hasLocalNetworkAccess(context)) {
                    permissionDenied = false
                    streamOpen = true
                } else {
                    permissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
                }
            }
        }
        // Read once and remembered, so every clock label in this card uses the same zone.
        val zone = remember { ZoneId.systemDefault() }
        // showAge is passed through to the helper; a null timestamp goes in when there is no
        // snapshot time or no last motion time.
        val ageText = rememberValueAgeText(snapshot?.capturedAtEpochSeconds, config.showAge)
        val motionAgeText = rememberValueAgeText(lastMotionAt, config.showAge)

        Card(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Header: camera label + state dot and text.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = config.displayLabel,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    StatusDot(color = cameraState.color())
                    Text(
                        text = cameraState.label(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                // The readFlag results are compared with true, so null counts as inactive. With
                // motion true and ring null there is a single alert; with both true the two are
                // joined by a middle dot.
                val alerts = listOfNotNull(
                    "Rörelse".takeIf { motionActive == true },
                    "Ringklocka".takeIf { ringActive == true },
                )
                if (alerts.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(color = amber40)
                        Text(
                            text = alerts.joinToString(" · "),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }

                // The frame takes the snapshot's aspect ratio, or 16:9 while there is none, and
                // accepts taps only when a stream resolved.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(snapshot?.aspectRatio ?: (16f / 9f))
                        .clip(RoundedCornerShape(IMAGE_CORNER_RADIUS))
                        .clickable(
                            enabled = stream != null,
                            onClickLabel = "Visa live",
                            onClick = { onImageClick() },
                        )
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    val image = snapshot?.image
                    // The placeholder text separates the case of no snapshot message at all from a
                    // message whose image is not ready yet.
                    if (image == null) {
                        Text(
                            text = if (snapshotMessage == null) "Ingen ögonblicksbild" else "Avkodar…",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        Image(
                            bitmap = image,
                            contentDescription = config.displayLabel,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // A play overlay whenever a live stream is available. Drawn
                    // last so it sits on top of both the still and the
                    // loading/empty placeholder.
                    if (stream != null) {
                        PlayBadge(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp))
                    }
                }

                // Footer: capture time and, when enabled, how old it is.
                val capturedAt = snapshot?.capturedAtEpochSeconds
                // The capture row is left out when the snapshot has no timestamp; the age text
                // inside it can still be absent on its own.
                if (capturedAt != null) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = clockLabel(capturedAt, zone),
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
                }

                // Stays visible after a refusal until a later tap finds access present or a new
                // request is granted.
                if (permissionDenied) {
                    Text(
                        text = "Live kräver åtkomst till det lokala nätverket — " +
                            "tillåt det i Inställningar › Appar › Bredören › Behörigheter.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // The dialog is composed only while both conditions hold, and dismissing it clears
                // streamOpen; it reuses the frame's aspect ratio so the live view matches the
                // still.
                if (streamOpen && stream != null) {
                    CameraStreamDialog(
                        title = config.displayLabel,
                        stream = stream,
                        aspectRatio = snapshot?.aspectRatio ?: (16f / 9f),
                        onDismiss = { streamOpen = false },
                    )
                }

                // This tile does not depend on the snapshot and appears as soon as a last motion
                // time is read.
                if (lastMotionAt != null) {
                    ValueTile(
                        label = "Senaste rörelse",
                        value = clockLabel(lastMotionAt, zone),
                        timeBadge = motionAgeText,
                    )
                }

                if (detections.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each detection becomes one chip; smartDetectLabel turns its name into
                        // display text, and its active flag is passed to the chip.
                        detections.forEach { detection ->
                            DetectionChip(label = smartDetectLabel(detection.name), active = detection.active)
                        }
                    }
                }
            }
        }
    }
}
