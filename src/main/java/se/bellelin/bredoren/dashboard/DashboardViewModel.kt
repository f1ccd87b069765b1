package se.bellelin.bredoren.dashboard

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import se.bellelin.bredoren.BredorenApplication
import se.bellelin.bredoren.gateway.GatewayStatus
import se.bellelin.bredoren.moduleapi.ModuleRegistry
import se.bellelin.bredoren.mqtt.ConnectionState
import se.bellelin.bredoren.mqtt.MqttClientWrapper
import se.bellelin.bredoren.mqtt.MqttTopicHub

private const val TAG = "DashboardViewModel"

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException at construction unless the application class is
     * BredorenApplication.
     */
    private val app = application as BredorenApplication

    val connectionState: StateFlow<ConnectionState> = app.mqttClient.connectionState
    val gatewayStatus: StateFlow<GatewayStatus?> = app.gatewayMonitor.status
    val observingSinceMillis: StateFlow<Long> = app.gatewayMonitor.observingSinceMillis
    /**
     * Until the stored layout loads, observers see an empty widget list rather than a missing
     * value.
     */
    private val _layout = MutableStateFlow(DashboardLayout(modules = emptyList()))
    val layout: StateFlow<DashboardLayout> = _layout.asStateFlow()
    val gatewayConfig: StateFlow<GatewayConfig?> = app.gatewayMonitor.config

    /**
     * Drives `computeInstances` — see [ComputeEngine]. Seeded from the persisted
     * [DashboardLayout] at startup.
     */
    val computeEngine: ComputeEngine = ComputeEngine(app.moduleRegistry, app.topicHub, app.mqttClient)
    val computeResults: StateFlow<Map<String, ComputeDisplay>> = computeEngine.results

    init {
        viewModelScope.launch {
            val loadedLayout = DashboardConfigRepository(application).loadLayout()
            // The layout is published before the engine starts, so widgets appear even while
            // computations are still being set up.
            _layout.value = loadedLayout
            // Computations are scoped to this screen (dropped once viewModelScope
            // cancels) — see ComputeEngine.
            computeEngine.start(viewModelScope, loadedLayout.computeInstances)
        }
    }

    val mqttClient: MqttClientWrapper get() = app.mqttClient
    val topicHub: MqttTopicHub get() = app.topicHub
    val registry: ModuleRegistry get() = app.moduleRegistry

    /**
     * Publish [payload] on [topic] (QoS / retain as given). The publish is launched on the
     * view-model scope; a failure is caught and logged instead of crashing the dashboard,
     * while cancellation is passed on.
     */
    fun publish(topic: String, payload: ByteArray, qos: Int, retain: Boolean) {
        // The call returns at once and the caller gets no result. Publishes still pending when the
        // view model is cleared are cancelled along with viewModelScope.
        viewModelScope.launch {
            try {
                app.mqttClient.publish(topic, payload, qos, retain)
            } catch (e: CancellationException) {
                throw e // honour structured cancellation; swallow only real failures
            } catch (e: Exception) {
                Log.w(TAG, "publish to \"$topic\" failed", e)
            }
        }
    }
}
