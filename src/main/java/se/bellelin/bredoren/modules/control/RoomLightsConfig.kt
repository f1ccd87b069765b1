/*
 * Immutable settings for a list of lights, whose helpers build per-light topics by appending a
 * configured suffix to each light's topic.
 */
package se.bellelin.bredoren.modules.control

data class RoomLightsConfig(
    val title: String,
    val lights: List<LightEntry>,
    val statePoint: String,
    val brightnessPoint: String,
    val min: Float,
    val max: Float,
    val step: Float?,
    val showAge: Boolean,
    val retain: Boolean
) {
    /**
     * Example: topic "hall/lamp" with statePoint "state" gives "hall/lamp/state", with no slash
     * trimming.
     */
    fun stateTopic(light: LightEntry): String = "${light.topic}/$statePoint"
    fun brightnessTopic(light: LightEntry): String = "${light.topic}/$brightnessPoint"
}
