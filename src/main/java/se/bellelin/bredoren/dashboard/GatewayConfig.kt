package se.bellelin.bredoren.dashboard

import kotlinx.serialization.Serializable

/**
 * Which gateway topics feed the dashboard's monitoring panels.
 *
 * [topic] is the gateway's base topic node; the four point names (default `Status`,
 * `Availability`, `Plugins`, `Version`) are appended to it to form the full topic of
 * that panel's payload. A blank point name yields no topic.
 */
@Serializable
data class GatewayConfig(
    val topic: String,
    val availabilityPoint: String = "Availability",
    val statusPoint: String = "Status",
    val pluginsPoint: String = "Plugins",
    val versionPoint: String = "Version",
) {
    /**
     * Trailing slashes on the base are dropped, so "home/gw/" with "Status" gives
     * "home/gw/Status", not "home/gw//Status". An empty base gives "/Status".
     */
    private fun point(name: String): String? = name.takeIf { it.isNotBlank() }?.let { "${topic.trimEnd('/')}/$it" }

    val availabilityTopic: String? get() = point(availabilityPoint)
    val statusTopic: String? get() = point(statusPoint)
    val pluginsTopic: String? get() = point(pluginsPoint)
    val versionTopic: String? get() = point(versionPoint)

    /** All distinct payload topics. */
    val topics: List<String> get() = listOfNotNull(availabilityTopic, statusTopic, pluginsTopic, versionTopic).distinct()
}
