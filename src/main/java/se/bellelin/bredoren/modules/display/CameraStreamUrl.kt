package se.bellelin.bredoren.modules.display

import java.net.URI

import se.bellelin.bredoren.mqtt.MqttMessage

/*
 * Resolves the RTSP URL to play from a camera's payload, and turns player errors into
 * messages for the user.
 */

private const val ERROR_CODE_TIMEOUT = 1003

private const val ERROR_CODE_IO_UNSPECIFIED = 2000

private const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001

private const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002

private const val ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED = 2007

private const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003

private const val ERROR_CODE_DECODER_INIT_FAILED = 4001

private const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005

/** Highest resolution first. */
private val STREAM_QUALITY_LADDER = listOf("High", "Medium", "Low")

/** Secure-RTSP port, played through the plain RTSP port instead. */
private const val RTSPS_PORT = 7441

private const val RTSP_PORT = 7447

/** The RTSP status code at the end of [causeMessage], if there is one. */
private fun rtspStatusOf(causeMessage: String?): Int? {
    // Only the last three characters count, so "... 404" gives 404, while a cause ending in a
    // non-number or outside 100..599 gives null.
    val tail = causeMessage?.trimEnd()?.takeLast(3) ?: return null
    return tail.toIntOrNull()?.takeIf { it in 100..599 }
}

private fun String.looksLikeUrl(): Boolean =
    !contains(' ') && (startsWith("rtsp://") || startsWith("rtsps://") || "://" in this)

/**
 * Converts a published RTSP(S) URI to the plain `rtsp://` URL the app plays: the
 * `rtsps://` scheme becomes `rtsp://` and the secure-RTSP port 7441 becomes 7447.
 *
 * Returns null when the URI is not recognisably an RTSP(S) stream.
 */
fun plainRtspUrl(published: String): String? {
    // A URI that fails to parse yields null instead of throwing.
    val uri = runCatching { URI(published.trim()) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "rtsp" && scheme != "rtsps") return null

    val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
    // A stream path is mandatory; a bare "/" names no stream.
    val path = uri.rawPath?.takeIf { it.length > 1 } ?: return null
    // URI reports -1 when no port is given, and then no port is written, leaving the rtsp default.
    val port = when (uri.port) {
        -1 -> ""
        // Only the port is rewritten; any other explicit port is kept as published.
        RTSPS_PORT -> ":$RTSP_PORT"
        else -> ":${uri.port}"
    }
    // Keep any credentials intact.
    val auth = uri.rawUserInfo?.let { "$it@" } ?: ""
    return "rtsp://$auth$host$port$path"
}

/**
 * The best stream to play: tries the qualities in [candidateQualities] order and returns
 * the first whose field holds a playable URL. Null when [message] is null or no quality
 * advertises anything playable.
 */
fun resolveCameraStream(message: MqttMessage?, preferred: String): CameraStream? {
    message ?: return null
    val candidates = candidateQualities(preferred)
    for (quality in candidates) {
        // A blank field, or one that is not an RTSP(S) URL, moves on to the next quality.
        val url = message.senmlField(quality)?.takeIf { it.isNotBlank() }?.let(::plainRtspUrl)
        if (url != null) return CameraStream(quality, url)
    }
    return null
}

/**
 * [preferred] first, then lower qualities, then — only as a last resort — qualities
 * ABOVE it. An unrecognised [preferred] is offered alone.
 */
private fun candidateQualities(preferred: String): List<String> {
    val index = STREAM_QUALITY_LADDER.indexOfFirst { it.equals(preferred, ignoreCase = true) }
    // The unknown name is still looked up as a field, with no fallback to the known qualities.
    if (index < 0) return listOf(preferred)
    return buildList {
        add(STREAM_QUALITY_LADDER[index])
        addAll(STREAM_QUALITY_LADDER.drop(index + 1))
        // Higher qualities are tried nearest first, so for "Low" the order is Low, Medium, High.
        addAll(STREAM_QUALITY_LADDER.take(index).asReversed())
    }
}

/**
 * Player error → human message. The codes are `PlaybackException` error codes:
 *
 * - 1xxx: general timeout;
 * - 2xxx IO: the RTSP session and the network;
 * - 3xxx Parsing: the demuxer;
 * - 4xxx Decoding: this phone cannot render the stream.
 */
fun streamErrorMessage(errorCode: Int, causeMessage: String?): String = when (errorCode) {
    ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
        "Kameran svarar inte på port $RTSP_PORT — är RTSP påslaget i Protect?"

    ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    ERROR_CODE_TIMEOUT,
    -> "Ingen kontakt med kameran. Videon går direkt till konsolen, så du måste vara på samma nätverk."

    // Unspecified IO errors are split by the RTSP status in the cause text.
    ERROR_CODE_IO_UNSPECIFIED -> when (rtspStatusOf(causeMessage)) {
        401, 403 -> "Kameran nekade åtkomst — strömadressen gäller inte längre."
        404 -> "Kameran känner inte igen strömadressen."
        // A blank cause or a bare URL tells the user nothing.
        else -> when {
            // Strings with "://" are replaced by the generic text so the stream URL is never shown
            // as the error.
            causeMessage.isNullOrBlank() || causeMessage.looksLikeUrl() -> "Strömmen kunde inte öppnas."
            else -> causeMessage
        }
    }

    ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ->
        "Okrypterad anslutning blockerad av appens nätverkspolicy."

    ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    ERROR_CODE_DECODER_INIT_FAILED,
    ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    -> "Enheten kan inte spela upp videoformatet."
    else -> "Strömmen kunde inte spelas upp."
}
