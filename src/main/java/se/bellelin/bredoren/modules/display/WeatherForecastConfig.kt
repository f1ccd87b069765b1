package se.bellelin.bredoren.modules.display

/**
 * Forecast settings: the topic carrying the hour records, how many hours to show, and the SenML
 * field names per reading; a null field is not available and is left out of the columns.
 */
data class WeatherForecastConfig(
    val topic: String,
    val label: String?,
    val hours: Int,
    val temperatureField: String,
    val symbolField: String,
    val precipitationField: String?,
    val precipProbabilityField: String?,
    val windSpeedField: String?,
    val windGustField: String?,
    val windDirField: String?,
    val precipScaleMm: Double,
)
