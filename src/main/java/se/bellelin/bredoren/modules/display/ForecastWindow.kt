/*
 * Bundles forecast hours with optional unit names, a precipitation scale and a records flag.
 */
package se.bellelin.bredoren.modules.display

internal data class ForecastWindow(
    val hours: List<ForecastHour>,
    val temperatureUnit: String?,
    val windUnit: String?,
    val precipitationUnit: String?,
    val precipScaleMm: Double,
    val hadRecords: Boolean,
)
