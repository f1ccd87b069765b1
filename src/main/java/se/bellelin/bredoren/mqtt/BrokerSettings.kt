/*
 * Holds broker connection and message-age settings, with a default for every field.
 */
package se.bellelin.bredoren.mqtt

data class BrokerSettings(
    val host: String = "",
    val port: Int = 1883,
    val useTls: Boolean = false,
    val username: String = "",
    val password: String = "",
    val maxMessageAgeMinutes: Int = 5,
) {
    /**
     * Only host is trimmed; all other fields are copied unchanged.
     */
    fun normalized(): BrokerSettings = copy(
        host = host.trim()
    )
}
