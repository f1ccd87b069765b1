package se.bellelin.bredoren.gateway

/** One plugin's mirrored health, as it appears in [GatewayStatus]. */
data class GatewayPlugin(
    val name: String,
    // Lifecycle state, e.g. running, stopped or restarting
    val state: String?,
    val version: String?,
    val protocol: String?,
    val devices: Int?,
    val restarts: Int?,
    val lastPublishEpochSeconds: Long?,
    val lastError: String?,
    val lastErrorEpochSeconds: Long?,
    /** The plugin's own health report, when it ships any. Null when it reports nothing. */
    val health: String? = null,
    /** When the plugin turned unhealthy, in epoch seconds, or null. */
    val unhealthySinceEpochSeconds: Long? = null,
) {
    /**
     * Exact, case-sensitive match; any other or null state counts as not running.
     */
    val isRunning: Boolean get() = state == STATE_RUNNING

    /** Errored: an error while not running, or one newer than the last publish. */
    val isFailing: Boolean
        get() = lastError != null && (
            !isRunning ||
                (lastErrorEpochSeconds != null &&
                    (lastPublishEpochSeconds == null || lastErrorEpochSeconds > lastPublishEpochSeconds))
            )

    /** Reporting its own trouble via a [health] note. */
    val isUnhealthy: Boolean get() = !health.isNullOrBlank()

    /**
     * Shared with pluginStateLabel so both sides agree on the one running value.
     */
    companion object {
        const val STATE_RUNNING = "running"
    }
}
