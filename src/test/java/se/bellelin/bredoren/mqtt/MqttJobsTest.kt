package se.bellelin.bredoren.mqtt

import androidx.compose.ui.test.onAllNodesWithText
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
class MqttJobsTest {
    @get:Rule
    val app = AppRule()

    companion object {
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    private val state get() = app.app.mqttClient.connectionState.value

    @Test
    fun connectsWhenTheAppStartsAndAgainAfterTheBrokerRestarts() {
        app.connectTo(broker)
        app.compose.onNodeWithContentDescription("System status").performClick()
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("ansluten").fetchSemanticsNodes().isNotEmpty() }

        val epoch = (state as ConnectionState.Connected).epoch
        broker.restart()
        app.compose.waitUntil(30_000) { ((state as? ConnectionState.Connected)?.epoch ?: 0) > epoch }
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("ansluten").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMessageOlderThanTheInstancesMaxAgeIsDropped() {
        app.connectTo(broker)
        app.show("""{"id":"stale","typeId":"display.gauge","maxAgeSeconds":60,"config":{"topic":"t/stale","label":"Stale","min":0,"max":100}}""")
        broker.publish("t/stale", """[{"v":42.5}]""")
        app.awaitText("42.5")
        // Two minutes old: inside the settings' 5-minute window, outside the instance's 60 s.
        broker.publish("t/stale", """[{"v":5,"t":${System.currentTimeMillis() / 1000 - 120}}]""")
        app.awaitText("no current message")
        broker.publish("t/stale", """[{"v":7.5,"t":${System.currentTimeMillis() / 1000}}]""")
        app.awaitText("7.5")
    }
}
