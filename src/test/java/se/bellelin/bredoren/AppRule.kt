package se.bellelin.bredoren

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import se.bellelin.bredoren.dashboard.DashboardViewModel
import se.bellelin.bredoren.dashboard.ModuleInstanceConfig
import se.bellelin.bredoren.dashboard.ModuleTile
import se.bellelin.bredoren.ui.theme.BredorenTheme
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import se.bellelin.bredoren.mqtt.BrokerSettings
import se.bellelin.bredoren.mqtt.BrokerSettingsRepository
import se.bellelin.bredoren.mqtt.ConnectionState

/**
 * Starts the app as its host does: BredorenApplication from the manifest (Robolectric), the
 * androidx.startup provider that attaches ProcessLifecycleOwner (BUILD-NOTES pitfall 3), then
 * MainActivity. [compose] drives the screen.
 */
class AppRule : TestRule {
    private val startupProvider = object : ExternalResource() {
        override fun before() {
            // DataStore keeps one store per process: forget what an earlier test saved.
            runBlocking { BrokerSettingsRepository(ApplicationProvider.getApplicationContext()).save(BrokerSettings()) }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "se.bellelin.bredoren.androidx-startup")
        }
    }

    /**
     * Forgets the broker while the activity still runs, so its tiles release their topics on a
     * client already gone. Without it, the tiles of later tests in a class (a new application
     * each, which reads the saved settings in its onCreate, before [startupProvider] runs) never
     * subscribed their topics and no message reached them.
     */
    private val forgetBroker = object : ExternalResource() {
        override fun after() {
            runBlocking { BrokerSettingsRepository(app).save(BrokerSettings()) }
            compose.waitUntil(10_000) { app.mqttClient.connectionState.value !is ConnectionState.Connected }
        }
    }

    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    private val chain: RuleChain = RuleChain.outerRule(startupProvider).around(compose).around(forgetBroker)

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)

    val app: BredorenApplication get() = compose.activity.application as BredorenApplication

    /** Saves [broker] as the broker, the way the Settings screen does, and waits for the connection. */
    fun connectTo(broker: TestBroker) {
        runBlocking { BrokerSettingsRepository(app).save(BrokerSettings(host = "127.0.0.1", port = broker.port)) }
        awaitConnected()
    }

    fun awaitConnected(timeoutMs: Long = 20_000) {
        compose.waitUntil(timeoutMs) { app.mqttClient.connectionState.value is ConnectionState.Connected }
    }

    /**
     * Shows the module instances given as dashboard.json instance objects, each as the dashboard
     * renders it (ModuleTile with the app's DashboardViewModel), in place of the bundled layout.
     */
    fun show(vararg instancesJson: String) {
        val instances = instancesJson.map { Json.decodeFromString<ModuleInstanceConfig>(it) }
        compose.runOnUiThread {
            compose.activity.setContent {
                BredorenTheme {
                    val vm: DashboardViewModel = viewModel()
                    val results by vm.computeResults.collectAsState()
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        instances.forEach { ModuleTile(it, vm, results) }
                    }
                }
            }
        }
    }

    /** Waits until some node shows [text] (a substring of it). */
    fun awaitText(text: String, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun awaitDescription(description: String, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithContentDescription(description, substring = true, useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
