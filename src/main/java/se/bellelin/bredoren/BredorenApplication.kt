package se.bellelin.bredoren

import android.app.Application
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.minutes
import se.bellelin.bredoren.dashboard.DashboardConfigRepository
import se.bellelin.bredoren.gateway.GatewayStatusMonitor
import se.bellelin.bredoren.moduleapi.ModuleRegistry
import se.bellelin.bredoren.moduleapi.buildModuleRegistry
import se.bellelin.bredoren.mqtt.BrokerSettings
import se.bellelin.bredoren.mqtt.BrokerSettingsRepository
import se.bellelin.bredoren.mqtt.MqttClientWrapper
import se.bellelin.bredoren.mqtt.MqttConnectionManager
import se.bellelin.bredoren.mqtt.MqttTopicHub
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

private const val TAG = "BredorenApplication"

/**
 * Process-wide objects: the MQTT client, the topic hub, and the module registry
 * live here, not inside a single Activity or Compose tree, so they survive navigation
 * between screens.
 *
 * [MainActivity] contributes no objects of its own.
 */
class BredorenApplication : Application() {

    /** Application-lifetime scope for coroutines that should outlive any single Activity/screen. */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Persisted broker endpoint + message-age window. Loaded once;
     *  [MqttClientWrapper]/[MqttTopicHub] below are built from this snapshot, and
     *  [applyBrokerSettings] re-tunes them live whenever the stored settings change. */
    private val settings: BrokerSettings by lazy {
        // Blocks the calling thread until the stored settings are read, which is the first access
        // to mqttClient or topicHub; onCreate triggers it on the main thread.
        runBlocking { BrokerSettingsRepository(this@BredorenApplication).load() }
    }

    /**
     * Built lazily from the startup snapshot only; later changes reach it through reconfigure,
     * never by rebuilding, so holders of this instance stay valid.
     */
    val mqttClient: MqttClientWrapper by lazy {
        MqttClientWrapper(
            host = settings.host,
            port = settings.port,
            useTls = settings.useTls,
            username = settings.username,
            password = settings.password,
        )
    }
    val topicHub: MqttTopicHub by lazy {
        // The stored window is in minutes, e.g. 30 becomes a 30-minute Duration.
        MqttTopicHub(mqttClient, initialMaxMessageAge = settings.maxMessageAgeMinutes.minutes)
    }
    val moduleRegistry: ModuleRegistry by lazy { buildModuleRegistry() }

    /** Drives the top bar's health LED. */
    val gatewayMonitor: GatewayStatusMonitor by lazy {
        // First access here also forces topicHub and mqttClient into existence.
        GatewayStatusMonitor(topicHub, mqttClient)
    }

    override fun onCreate() {
        super.onCreate()

        // Ties the MQTT connection to the process lifecycle rather than to any single Activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(MqttConnectionManager(mqttClient))

        // Start the gateway-status health monitor once the dashboard's gateway block is known;
        // without one, the health LED reports the broker link only.
        applicationScope.launch {
            // Runs on Dispatchers.Default, so reading the layout file never blocks onCreate.
            val gateway = DashboardConfigRepository(this@BredorenApplication).loadLayout().gateway
            if (gateway == null) {
                Log.d(TAG, "no \"gateway\" block in dashboard.json — health LED reports the broker link only")
            } else {
                // Passing applicationScope keeps the monitor running for the whole process, not
                // just one screen.
                gatewayMonitor.start(applicationScope, gateway)
            }
        }

        // React to newly saved broker/window values. `drop(1)` skips the first emission, the
        // values the client and hub were already built from. `distinctUntilChanged` ignores
        // repeated identical values.
        applicationScope.launch {
            // collectLatest cancels an in-flight apply when a newer value arrives, so only the
            // latest save wins.
            BrokerSettingsRepository(this@BredorenApplication).observe()
                .drop(1)
                .distinctUntilChanged()
                .collectLatest { newSettings -> applyBrokerSettings(newSettings) }
        }
    }

    /**
     * Applies a newly-saved [BrokerSettings] to the live client and hub: reconfigure endpoint/auth,
     * then update the message-age window.
     */
    private suspend fun applyBrokerSettings(newSettings: BrokerSettings) {
        Log.d(TAG, "applying new broker settings for ${newSettings.host}:${newSettings.port}")
        // Reconfigure comes first so the hub's window change applies against the new endpoint.
        mqttClient.reconfigure(
            host = newSettings.host,
            port = newSettings.port,
            useTls = newSettings.useTls,
            username = newSettings.username,
            password = newSettings.password,
        )
        // Updated in place; the hub instance held by gatewayMonitor stays the same.
        topicHub.updateMaxMessageAge(newSettings.maxMessageAgeMinutes.minutes)
    }
}
