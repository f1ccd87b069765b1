package se.bellelin.bredoren.modules.display

import androidx.compose.ui.graphics.ImageBitmap

/** A still frame from a camera, together with its capture time. */
data class CameraSnapshot(
    val image: ImageBitmap,
    /** Capture time in epoch seconds; null when unknown. */
    val capturedAtEpochSeconds: Long?,
) {
    /**
     * A zero height is treated as 1, so an empty image yields its width rather than dividing by
     * zero.
     */
    val aspectRatio: Float get() = image.width.toFloat() / image.height.coerceAtLeast(1)
}
