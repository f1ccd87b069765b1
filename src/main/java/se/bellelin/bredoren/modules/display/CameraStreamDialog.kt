package se.bellelin.bredoren.modules.display

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.compose.ContentFrame
import androidx.media3.ui.compose.SURFACE_TYPE_TEXTURE_VIEW

const val LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

private const val RTSP_CONNECT_TIMEOUT_MS = 5_000
private val DIALOG_CORNER_RADIUS = 16.dp
private val VIDEO_CORNER_RADIUS = 12.dp
/**
 * This is evaluated once, when the file's class is loaded. The SDK level cannot change while the
 * process runs.
 */
private val LOCAL_NETWORK_PERMISSION_EXISTS = Build.VERSION.SDK_INT >= 37

/**
 * Whether the app may access the local network.
 * Always true on API levels below 37, where the permission does not exist.
 */
fun hasLocalNetworkAccess(context: Context): Boolean = !LOCAL_NETWORK_PERMISSION_EXISTS ||
    ContextCompat.checkSelfPermission(context, LOCAL_NETWORK_PERMISSION) == PackageManager.PERMISSION_GRANTED

/**
 * Dialog showing a live RTSP stream from a camera.
 *
 * The dialog does not use the platform default width.
 * The stream is received with RTP over TCP.
 */
@Composable
fun CameraStreamDialog(
    title: String,
    stream: CameraStream,
    aspectRatio: Float,
    onDismiss: () -> Unit,
) {
    // Without the platform default width, the Surface below can fill the screen width minus its
    // padding and the safe-drawing insets.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            shape = RoundedCornerShape(DIALOG_CORNER_RADIUS),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // onDismiss is passed down so that the player can close the dialog when the app is
                // stopped.
                StreamPlayer(stream, aspectRatio, onDismiss)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This line shows the stream quality next to the close button, e.g. "Direkt ·
                    // HD" when quality is "HD".
                    Text(
                        text = "Direkt · ${stream.quality}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = onDismiss) { Text("Stäng") }
                }
            }
        }
    }
}

@Composable
private fun StreamPlayer(
    stream: CameraStream,
    aspectRatio: Float,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current

    // Error that stopped playback, if any. null while playing or buffering.
    // Reset when a new stream is started.
    val error = remember { mutableStateOf<PlaybackException?>(null) }

    // Build the player when this composition is remembered (entering the
    // composition). DisposableEffect below releases it when leaving.
    val player =
        remember {
            // The player is remembered without keys, so a change of context or aspectRatio keeps
            // the same player. Only stream.url restarts playback.
            ExoPlayer
                .Builder(context)
                .setMediaSourceFactory(
                    RtspMediaSource
                        .Factory()
                        // Request RTP over TCP
                        .setForceUseRtpTcp(true)
                        // Sockets only connect to IPv4 addresses
                        .setSocketFactory(Ipv4SocketFactory),
                ).setLoadControl(
                    DefaultLoadControl
                        .Builder()
                        // Short buffers for a live stream: start playing once 250 ms
                        // is buffered and hold at most five seconds of video.
                        .setBufferDurationsMs(
                            /* minBufferMs = */ 1_000,
                            /* maxBufferMs = */ 5_000,
                            /* bufferForPlaybackMs = */ 250,
                            /* bufferForPlaybackAfterRebufferMs = */ 500,
                        ).setPrioritizeTimeOverSizeThresholds(true)
                        .build(),
                ).build()
                .apply {
                    // Muting and disabling the audio track together keep audio silent, and the
                    // track is never selected or decoded.
                    volume = 0f
                    playWhenReady = true

                    // Audio is not played; disable the audio track.
                    trackSelectionParameters =
                        trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                            .build()
                }
        }

    // Set the stream for this player and start it. Restart when the stream changes.
    LaunchedEffect(stream.url) {
        // The old error is cleared before switching streams, so an overlay from the previous URL
        // does not cover the new one.
        error.value = null
        player.setMediaItem(MediaItem.fromUri(stream.url))
        player.prepare()
    }

    // Track player errors. Remove the listener and release the player when leaving.
    DisposableEffect(player) {
        val listener =
            object : Player.Listener {
                // This is called with null when the error clears, as well as with each new error,
                // so the overlay follows the player's state.
                override fun onPlayerErrorChanged(e: PlaybackException?) {
                    error.value = e
                }
            }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The listener is removed before release. The player cannot be used after release, and
            // because it is remembered without keys, a new one is built only when StreamPlayer
            // enters the composition again.
            player.release()
        }
    }

    // Pause and resume with the app's process lifecycle; dismiss when the app is stopped.
    DisposableEffect(Unit) {
        // This is the process lifecycle, not the activity's, so playback pauses only when the
        // whole app leaves the foreground.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> player.play()
                    Lifecycle.Event.ON_PAUSE -> player.pause()
                    // ON_STOP closes the dialog instead of only pausing, so returning to the app
                    // never resumes a stale stream. Closing removes StreamPlayer from the
                    // composition, which releases the player.
                    Lifecycle.Event.ON_STOP -> onDismiss()
                    else -> Unit
                }
            }
        // addObserver replays the lifecycle events up to the current state. If the process is
        // already resumed, ON_RESUME arrives at once and calls play().
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keep the screen on while the stream is shown
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        // The flag is cleared when the view changes or the player leaves, so the screen can turn
        // off again after the dialog closes.
        onDispose { view.keepScreenOn = false }
    }

    // The height comes from the width and aspectRatio. For example, a width of 320 dp with a ratio
    // of 16/9 gives 180 dp.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .clip(RoundedCornerShape(VIDEO_CORNER_RADIUS))
                // Black background, to fill black side bars
                .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        ContentFrame(
            // Video output of the player
            player = player,
            modifier = Modifier.fillMaxSize(),
            surfaceType = SURFACE_TYPE_TEXTURE_VIEW,
            contentScale = ContentScale.Fit,
            shutter = {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                )
            },
        )
        // The overlay is drawn after ContentFrame in the same Box, so it covers the video frame
        // while an error is set.
        if (error.value != null) {
            StreamError(error.value!!) {
                // Retry prepares the same media item again. The overlay goes away when the player
                // reports a cleared error to the listener as null.
                player.prepare()
            }
        }
    }
}

@Composable
private fun StreamError(
    e: PlaybackException,
    onRetry: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Equal weights above and below center the message, code name and button vertically in the
        // black area.
        Box(modifier = Modifier.weight(1f))
        // Readable message, then the error code name.
        // The message of the cause (if any) is preferred over the player's own message.
        Text(
            text = streamErrorMessage(e.errorCode, e.cause?.message ?: e.message),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // The code name is shown dimmer below the message, so an error can be identified even when
        // the message is empty or generic.
        Text(
            text = e.errorCodeName,
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )
        TextButton(onClick = onRetry) { Text("Försök igen") }
        Box(modifier = Modifier.weight(1f))
    }
}
