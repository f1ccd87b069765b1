/*
 * Holds the settings for a current-weather display: one base topic plus a point name per reading,
 * each joined to the topic as "topic/point" to give that reading's full topic.
 */
package se.bellelin.bredoren.modules.display

data class WeatherNowConfig(
    val topic: String,
    val label: String?,
    val showAge: Boolean,

    val temperaturePoint: String,
    val windChillPoint: String?,
    val humidityPoint: String?,
    val windSpeedPoint: String?,
    val windDirPoint: String?,
    val windGustPoint: String?,
    val rainRatePoint: String?,
    val rainDayPoint: String?,

    val extras: List<ExtraReading>,
) {
    /**
     * Temperature is the only required point, so this topic is always built.
     */
    val temperatureTopic: String get() = "$topic/$temperaturePoint"
    /**
     * A null point yields a null topic, not a partial string; topic "w" with point "chill" gives
     * "w/chill".
     */
    val windChillTopic: String? get() = windChillPoint?.let { "$topic/$it" }
    val humidityTopic: String? get() = humidityPoint?.let { "$topic/$it" }
    val windSpeedTopic: String? get() = windSpeedPoint?.let { "$topic/$it" }
    val windDirTopic: String? get() = windDirPoint?.let { "$topic/$it" }
    val windGustTopic: String? get() = windGustPoint?.let { "$topic/$it" }
    val rainRateTopic: String? get() = rainRatePoint?.let { "$topic/$it" }
    val rainDayTopic: String? get() = rainDayPoint?.let { "$topic/$it" }
}
