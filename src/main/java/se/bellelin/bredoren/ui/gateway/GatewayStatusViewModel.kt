/*
 * Passes the application-wide MQTT connection state and the gateway monitor's flows through to the
 * status screen. It holds no state of its own: each property takes its reference once, at
 * construction, from the shared application object.
 */
package se.bellelin.bredoren.ui.gateway

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.StateFlow
import se.bellelin.bredoren.BredorenApplication
import se.bellelin.bredoren.dashboard.GatewayConfig
import se.bellelin.bredoren.gateway.GatewayStatus
import se.bellelin.bredoren.mqtt.ConnectionState

class GatewayStatusViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException unless the running Application is a BredorenApplication.
     */
    private val app = application as BredorenApplication

    val connectionState: StateFlow<ConnectionState> = app.mqttClient.connectionState
    val status: StateFlow<GatewayStatus?> = app.gatewayMonitor.status
    val observingSinceMillis: StateFlow<Long> = app.gatewayMonitor.observingSinceMillis
    /**
     * This is the only flow taken from topicHub, and it stays null until a timestamp is set.
     */
    val lastMessageAt: StateFlow<Long?> = app.topicHub.lastMessageAt
    val gatewayConfig: StateFlow<GatewayConfig?> = app.gatewayMonitor.config
}
