/*
 * Holds settings for a house overview display and builds each full station topic by joining the
 * base topic and a set point with a slash; a point left null yields a null topic.
 */
package se.bellelin.bredoren.modules.display

data class HouseOverviewConfig(
    val topic: String,
    val temperaturePoint: String?,
    val windDirPoint: String?,
    val windSpeedPoint: String?,
    val windGustPoint: String?,
    val rainRatePoint: String?,
    val rainDayPoint: String?,
    val forecastTopic: String?,
    val symbolField: String,
    val waterTopic: String?,
    val heroImage: String?,
    val showAge: Boolean,
    val houses: List<OverviewHouse>,
) {
    val temperatureTopic get() = temperaturePoint?.let { "$topic/$it" }
    val windDirTopic get() = windDirPoint?.let { "$topic/$it" }
    val windSpeedTopic get() = windSpeedPoint?.let { "$topic/$it" }
    val windGustTopic get() = windGustPoint?.let { "$topic/$it" }
    val rainRateTopic get() = rainRatePoint?.let { "$topic/$it" }
    val rainDayTopic get() = rainDayPoint?.let { "$topic/$it" }

    /**
     * Keeps the order temperature, wind direction, speed, gust, rain rate, rain day and drops
     * unset points; e.g. topic "w" with only rainDayPoint "d" gives ["w/d"].
     */
    val stationTopics: List<String>
        get() = listOfNotNull(temperatureTopic, windDirTopic, windSpeedTopic, windGustTopic, rainRateTopic, rainDayTopic)
}
