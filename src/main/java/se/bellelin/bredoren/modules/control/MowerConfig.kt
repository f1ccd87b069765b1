package se.bellelin.bredoren.modules.control

/**
 * Layout + topic config for a mower. All MQTT field names live here so a single file covers the
 * device-specific bits — activity/state/battery topics, command topic + payloads, map options.
 *
 * Topic paths are composed as `topic/field`. A `null` field name gives a `null` topic.
 */
data class MowerConfig(
    val topic: String,
    val label: String?,
    val showAge: Boolean,
    val activityPoint: String?,
    val statePoint: String?,
    val batteryPoint: String?,
    val connectedPoint: String?,
    val errorCodePoint: String?,
    val errorConfirmablePoint: String?,
    val positionPoint: String?,
    val nextStartPoint: String?,
    val restrictedReasonPoint: String?,
    val chargingTimeLeftPoint: String?,
    val commandPoint: String,
    val pausePayload: String,
    val homePayload: String,
    val startPayload: String,
    val confirmErrorPayload: String,
    val centerLat: Double?,
    val centerLon: Double?,
    val spanMeters: Double,
    val homeLat: Double?,
    val homeLon: Double?,
    val trailPoints: Int,
    val mapHeightDp: Int,
    val retain: Boolean,
) {
    /**
     * These getters rebuild the string on each read, so they always follow the current topic. An
     * empty field name still yields "topic/" rather than null.
     */
    val activityTopic: String? get() = activityPoint?.let { "$topic/$it" }
    val stateTopic: String? get() = statePoint?.let { "$topic/$it" }
    val batteryTopic: String? get() = batteryPoint?.let { "$topic/$it" }
    val connectedTopic: String? get() = connectedPoint?.let { "$topic/$it" }
    val errorCodeTopic: String? get() = errorCodePoint?.let { "$topic/$it" }
    val errorConfirmableTopic: String? get() = errorConfirmablePoint?.let { "$topic/$it" }
    val positionTopic: String? get() = positionPoint?.let { "$topic/$it" }
    val nextStartTopic: String? get() = nextStartPoint?.let { "$topic/$it" }
    val restrictedReasonTopic: String? get() = restrictedReasonPoint?.let { "$topic/$it" }
    val chargingTimeLeftTopic: String? get() = chargingTimeLeftPoint?.let { "$topic/$it" }
    /**
     * The command topic is never null, unlike the status topics, because commandPoint is required;
     * with topic "mower" and commandPoint "cmd" this gives "mower/cmd".
     */
    val commandTopicPath: String get() = "$topic/$commandPoint"
    /**
     * Both halves must be set to get a point; if either latitude or longitude is null the whole
     * value is null, so a half-filled config never yields a coordinate.
     */
    internal val center: LatLon? get() = centerLat?.let { la -> centerLon?.let { LatLon(la, it) } }
    internal val home: LatLon? get() = homeLat?.let { la -> homeLon?.let { LatLon(la, it) } }
}
