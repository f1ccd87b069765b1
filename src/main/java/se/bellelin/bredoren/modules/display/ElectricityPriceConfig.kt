package se.bellelin.bredoren.modules.display

/**
 * Where to find and how to read the price schedule of one electricity-price source
 * over MQTT.
 *
 * Two shapes are supported, told apart by whether [pricePoint] is set.
 */
data class ElectricityPriceConfig(
    /** The base topic. */
    val topic: String,
    /** Heading override. */
    val label: String?,
    /** Sub-topic of the schedule. */
    val schedulePoint: String,
    /** Sub-topic of the price; null when not used. */
    val pricePoint: String?,
    /** Field holding the price. */
    val priceField: String,
    /** Field holding the price level, if any. */
    val levelField: String?,
    /** How many hours to show at most. */
    val maxHours: Int,
) {
    /** Topic carrying the schedule. */
    val scheduleTopic: String get() = "$topic/$schedulePoint"

    /** Topic carrying the price; null when [pricePoint] is unset. */
    val priceTopic: String? get() = pricePoint?.let { "$topic/$it" }
}
