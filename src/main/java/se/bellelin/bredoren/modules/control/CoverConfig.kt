/*
 * Holds the settings for one cover control and derives its MQTT topics by joining the base topic
 * and each point name with "/". The state and moving topics exist only when their points are set.
 */
package se.bellelin.bredoren.modules.control

data class CoverConfig(
    val topic: String,
    val label: String?,
    val positionPoint: String,
    val commandPoint: String,
    val statePoint: String?,
    val movingPoint: String?,
    val openPayload: String,
    val stopPayload: String,
    val closePayload: String,
    val myPayload: String?,
    val openLabel: String?,
    val closedLabel: String?,
    val min: Float,
    val max: Float,
    val step: Float?,
    val unit: String,
    val retain: Boolean,
) {
    /**
     * For example, topic "house/blind" and positionPoint "Position" give "house/blind/Position".
     */
    val positionTopic get() = "$topic/$positionPoint"
    val commandTopicPath get() = "$topic/$commandPoint"
    /** Null when no state point is configured. */
    val stateTopic: String? get() = statePoint?.let { "$topic/$it" }
    /** Null when no moving point is configured. */
    val movingTopic: String? get() = movingPoint?.let { "$topic/$it" }
}
