/*
 * Drives the gateway status screen from end to end. Retained messages go to the class's mosquitto
 * broker on the home/gateway topics, then the System status LED is tapped. The test waits for the
 * plugin summary, uptime, device count, last error and version lines, and a later offline
 * availability must turn the headline to offline.
 */
package se.bellelin.bredoren.gateway

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

@RunWith(RobolectricTestRunner::class)
class GatewayStatusScreenTest {
    @get:Rule
    val app = AppRule()

    companion object {
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    @Test
    fun statusScreenShowsTheGatewaysPacksAndItsOfflineNotice() {
        app.connectTo(broker)
        // StartTime is in epoch seconds, set 7 200 s back so the uptime reads "2 h".
        val now = System.currentTimeMillis() / 1000
        broker.publish("home/gateway/Availability", "online")
        broker.publish("home/gateway/Status", """[{"n":"StartTime","v":${now - 7200}},{"n":"Plugins","v":2},{"n":"PluginsRunning","v":1},{"n":"Devices","v":5}]""")
        broker.publish(
            "home/gateway/Plugins",
            """[{"bn":"zigbee/","n":"State","vs":"running"},{"n":"Devices","v":4},{"bn":"modbus/","n":"State","vs":"stopped"},{"n":"LastError","vs":"port busy"}]""",
        )
        broker.publish("home/gateway/Version", """[{"n":"Version","vs":"1.4.2"},{"n":"Commit","vs":"abc123"}]""")
        app.compose.onNodeWithContentDescription("System status").performClick()

        // "1 of 2" comes from the Status payload's PluginsRunning and Plugins, not from counting
        // the decoded plugins.
        app.awaitText("1 av 2 plugins körs")
        app.awaitText("modbus stoppad")
        app.awaitText("2 h")
        app.awaitText("4 enheter")
        app.awaitText("⚠ port busy")
        app.awaitText("1.4.2")
        app.awaitText("abc123")

        broker.publish("home/gateway/Availability", "offline")
        app.awaitText("Gateway är offline")
    }
}
