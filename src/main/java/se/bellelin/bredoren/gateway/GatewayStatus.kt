package se.bellelin.bredoren.gateway

/**
 * The gateway's published self-report, assembled across its four topics
 * (see [decodeGatewayStatus]).
 *
 * [version] is null when the gateway has reported no version fields.
 */
data class GatewayStatus(
    val availability: String?,
    val startTimeEpochSeconds: Long?,
    val pluginCount: Int?,
    val pluginsRunning: Int?,
    val deviceCount: Int?,
    val version: GatewayVersion?,
    val plugins: List<GatewayPlugin>,
    val contact: GatewayContact?,
) {
    /**
     * Only the exact string "offline" counts; a null availability (topic not heard yet) is not
     * offline.
     */
    val isOffline: Boolean get() = availability == AVAILABILITY_OFFLINE

    /**
     * Plugins that are not plainly running and healthy: anything not running, failing
     * or unhealthy.
     */
    val troubledPlugins: List<GatewayPlugin>
        get() = plugins.filterNot { it.isRunning && !it.isFailing && !it.isUnhealthy }

    /**
     * These match the availability payload text verbatim, so the comparison is case-sensitive.
     */
    companion object {
        const val AVAILABILITY_ONLINE = "online"
        const val AVAILABILITY_OFFLINE = "offline"
    }
}
