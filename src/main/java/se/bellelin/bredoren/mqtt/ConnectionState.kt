/*
 * Closed set of MQTT connection states; Connected carries an epoch and Error a message.
 */
package se.bellelin.bredoren.mqtt

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data class Connected(val epoch: Int) : ConnectionState
    data class Error(val message: String) : ConnectionState
}
