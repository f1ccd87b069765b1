package se.bellelin.bredoren.modules.display

/**
 * Config for `display.camera`. Every point is a path relative to [topic];
 * only [topic] is required, and each derived topic is null when its point
 * isn't set. [showAge] enables the "<n>s old" freshness suffix.
 */
data class CameraConfig(
    val topic: String,
    val label: String?,
    val showAge: Boolean,
    val statePoint: String?,
    val snapshotPoint: String?,
    val motionPoint: String?,
    val ringPoint: String?,
    val smartDetectPoint: String?,
    val lastMotionPoint: String?,
    val streamPoint: String?,
    // Which stream quality the tile requests.
    val streamQuality: String,
    /** URL of the live stream, if known. */
    val streamUrl: String?,
    /** Longest-edge cap, in pixels, for snapshot images. */
    val maxImageEdgePx: Int,
) {
    /**
     * Each point is appended below the base topic, so "cams/door" with point "motion" gives
     * "cams/door/motion".
     */
    val stateTopic: String? get() = statePoint?.let { "$topic/$it" }
    val snapshotTopic: String? get() = snapshotPoint?.let { "$topic/$it" }
    val motionTopic: String? get() = motionPoint?.let { "$topic/$it" }
    val ringTopic: String? get() = ringPoint?.let { "$topic/$it" }
    val smartDetectTopic: String? get() = smartDetectPoint?.let { "$topic/$it" }
    val lastMotionTopic: String? get() = lastMotionPoint?.let { "$topic/$it" }
    val streamTopic: String? get() = streamPoint?.let { "$topic/$it" }
    /**
     * Without a label, the last topic segment is used, so "cams/door" shows as "door".
     */
    val displayLabel: String get() = label ?: topic.substringAfterLast('/')
}
