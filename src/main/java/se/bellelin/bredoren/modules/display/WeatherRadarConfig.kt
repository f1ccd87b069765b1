package se.bellelin.bredoren.modules.display

/**
 * Topics are built as topic plus slash plus point, so "radar" and "history" give "radar/history".
 */
data class WeatherRadarConfig(
    val topic: String,
    val label: String?,
    val showAge: Boolean,
    val historyPoint: String,
    /** Null when there is no basemap point. */
    val basemapPoint: String?,
    /** Null when there is no bounds point. */
    val boundsPoint: String?,
    val staleAfterSeconds: Long,
    val frames: Int,
    /** Duration of each frame, in milliseconds. */
    val frameMillis: Int,
) {
    val historyTopic: String get() = "$topic/$historyPoint"
    val basemapTopic: String? get() = basemapPoint?.let { "$topic/$it" }
    /**
     * Null whenever boundsPoint is null, the same as basemapTopic.
     */
    val boundsTopic: String? get() = boundsPoint?.let { "$topic/$it" }
}
