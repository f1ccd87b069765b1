// Stand-in for androidx.media3:media3-exoplayer-rtsp, which the package registry here does not
// serve at any version. It holds only what CameraStreamDialog uses: a MediaSource.Factory with
// setForceUseRtpTcp and setSocketFactory, and a source that cannot play. Asked to play, the source
// fails the way a real one that cannot reach its stream does: ExoPlayer gets an IOException from
// maybeThrowSourceInfoRefreshError and reports a PlaybackException (ERROR_CODE_IO_UNSPECIFIED), so
// the dialog's error overlay shows why, with its retry.
package androidx.media3.exoplayer.rtsp

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import javax.net.SocketFactory

class RtspMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {

    class Factory : MediaSource.Factory {
        /** Kept for the call's sake; the stand-in opens no connection. */
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this

        /** Kept for the call's sake; the stand-in opens no connection. */
        fun setSocketFactory(socketFactory: SocketFactory): Factory = this

        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): Factory = this

        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory = this

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_RTSP)

        override fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem)
    }

    override fun getMediaItem(): MediaItem = mediaItem

    /** No session is started, so no timeline ever arrives and the player asks for the error below. */
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) = Unit

    override fun maybeThrowSourceInfoRefreshError() {
        throw IOException(UNAVAILABLE)
    }

    /** Never reached: without a timeline the player creates no period in this source. */
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw IOException(UNAVAILABLE)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = Unit

    override fun releaseSourceInternal() = Unit
}

private const val UNAVAILABLE = "RTSP-uppspelning saknas: media3-exoplayer-rtsp ingår inte i det här bygget"
