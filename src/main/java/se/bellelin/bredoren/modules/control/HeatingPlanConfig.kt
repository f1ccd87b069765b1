/*
 * Carries one heating plan's settings and derives topic names from topic, so "h" gives
 * "h/Settings", "h/Status" and "h/Plan".
 */
package se.bellelin.bredoren.modules.control

import se.bellelin.bredoren.modules.display.ElectricityPriceConfig

data class HeatingPlanConfig(
    val topic: String,
    val priceTopic: String,
    val title: String,
    val maxHours: Int,
    val step: Float,
) {
    val settingsTopic get() = "$topic/Settings"
    val statusTopic get() = "$topic/Status"
    val planTopic get() = "$topic/Plan"
    /**
     * Each read builds a new price config from priceTopic and maxHours.
     */
    val prices get() = ElectricityPriceConfig(priceTopic, null, "Prices", null, "Total", "Level", maxHours)
}
