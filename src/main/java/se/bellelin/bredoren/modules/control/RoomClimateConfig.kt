package se.bellelin.bredoren.modules.control

/**
 * heatingTopic defaults to null, which also makes heatingSettingsTopic null; "a/b" gives
 * "a/b/Settings".
 */
data class RoomClimateConfig(
    val title: String,
    val rooms: List<RoomEntry>,
    val min: Float,
    val max: Float,
    val step: Float,
    val defaultTarget: Float?,
    val tempField: String,
    val setpointField: String,
    val powerField: String,
    val retain: Boolean,
    val heatingTopic: String? = null,
) {
    /** The "/Settings" subtopic of [heatingTopic], or null when there is none. */
    val heatingSettingsTopic: String? get() = heatingTopic?.let { "$it/Settings" }
}
