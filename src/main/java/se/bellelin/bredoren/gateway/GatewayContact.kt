package se.bellelin.bredoren.gateway

/**
 * Signs of life from the gateway.
 */
data class GatewayContact(
    /** Millis when we last heard from the gateway. */
    val heardAtMillis: Long,
    /** Seconds between the gateway's heartbeats, or null if it advertises none. */
    val heartbeatSeconds: Double?,
    /** Whether the contact is a live observation. */
    val live: Boolean,
)
