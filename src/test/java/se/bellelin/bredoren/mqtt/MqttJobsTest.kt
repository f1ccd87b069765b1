/*
 * Drives the whole app against a local test broker and checks its connection lifecycle: it
 * connects at start, reconnects with a higher epoch after the broker restarts, disconnects when
 * the activity leaves the foreground and connects again when it returns. The status screen's
 * "ansluten" text is the visible sign, and `state` rereads the client's current state on every
 * access.
 */
package se.bellelin.bredoren.mqtt

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

@RunWith(RobolectricTestRunner::class)
class MqttJobsTest {
    @get:Rule
    val app = AppRule()

    companion object {
        // JUnit finds a class rule only through a static getter, hence @get and @JvmStatic; one
        // broker serves every test in the class.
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

        // The wait above makes this cast hold, and the epoch is kept so a new session can be told
        // from the old one.
        val epoch = (state as ConnectionState.Connected).epoch
        broker.restart()
        // A non-connected state counts as epoch 0, so the wait ends only on a newer session: with
        // epoch 1 before the restart it needs 2 or more.
        app.compose.waitUntil(30_000) { ((state as? ConnectionState.Connected)?.epoch ?: 0) > epoch }
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("ansluten").fetchSemanticsNodes().isNotEmpty() }

        // The app goes to the background: ProcessLifecycleOwner stops after its delay, and the
        // client disconnects; back in the foreground it connects again.
        val scenario = app.compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        // Robolectric does not run delayed main-looper work by itself, so the clock is advanced
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.compose.waitUntil(10_000) { state is ConnectionState.Disconnected }
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.compose.waitUntil(20_000) { state is ConnectionState.Connected }
    }
}
