/*
 * Holds one labelled forecast hour, in which any of the readings, from symbol to wind direction,
 * may be absent.
 */
package se.bellelin.bredoren.modules.display

internal data class ForecastHour(
    val hourLabel: String,
    val symbol: Int?,
    val temperature: Double?,
    val probability: Double?,
    val precipitationMm: Double?,
    val windSpeed: Double?,
    val windGust: Double?,
    val windDirFromDeg: Double?,
)
