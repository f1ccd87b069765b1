/*
 * Runs the Settings screen end to end: it enters a broker host, port and message age, saves, and
 * expects the client to connect. It then reopens Settings to see the saved values reloaded, blanks
 * the host, and checks that the client settles in a no-broker error that the status indicator
 * shows as DOWN. Fields are found by label text on editable nodes, and each save waits for the
 * main screen's status control.
 */
package se.bellelin.bredoren.ui.settings

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker
import se.bellelin.bredoren.mqtt.ConnectionState

/** The Settings screen stores the broker, the client follows it live, and it reloads. */
@RunWith(RobolectricTestRunner::class)
class BrokerSettingsTest {
    @get:Rule
    val app = AppRule()

    companion object {
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    /**
     * Matches an editable node showing label; adding hasText(value) below requires that same node
     * to show the value too.
     */
    private fun field(label: String) = hasSetTextAction() and hasText(label)

    /** Opens Settings and waits until its fields show the stored values. */
    private fun openSettingsShowing(vararg stored: Pair<String, String>) {
        app.compose.onNodeWithContentDescription("Settings").performClick()
        stored.forEach { (label, value) ->
            app.compose.waitUntil(10_000) {
                app.compose.onAllNodes(field(label) and hasText(value)).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    /**
     * Scrolls first because the form can extend past the screen, then replaces the field's whole
     * content.
     */
    private fun enter(label: String, value: String) =
        app.compose.onNode(field(label)).performScrollTo().performTextReplacement(value)

    private fun save() {
        app.compose.onNodeWithText("Save").performScrollTo().performClick()
        app.awaitDescription("System status")
    }

    @Test
    fun savesAppliesLiveAndReloadsTheBroker() {
        // Before any save the form shows port 1883 and an age of 5.
        openSettingsShowing("Port" to "1883", "Max message age (min)" to "5")
        app.awaitText("Version")
        enter("Host", "127.0.0.1")
        enter("Port", broker.port.toString())
        enter("Max message age (min)", "7")
        save()
        app.awaitConnected()

        openSettingsShowing("Host" to "127.0.0.1", "Port" to broker.port.toString(), "Max message age (min)" to "7")
        enter("Host", "")
        save()
        val noBroker = ConnectionState.Error("No broker configured — set one in Settings.")
        // Waits up to 20 s for a state equal to the expected error.
        app.compose.waitUntil(20_000) { app.app.mqttClient.connectionState.value == noBroker }
        // The old client must stay stopped past the 1 s reconnect backoff.
        Thread.sleep(4_000)
        assertEquals(noBroker, app.app.mqttClient.connectionState.value)
        // Only a status node marked DOWN matches, so the click also checks that the indicator
        // reflects the error.
        app.compose.onNode(hasContentDescription("System status") and hasStateDescription("DOWN")).performClick()
        app.awaitText("No broker configured — set one in Settings.")
    }
}
