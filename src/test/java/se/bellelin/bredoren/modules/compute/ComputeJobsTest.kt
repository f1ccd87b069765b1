/*
 * Publishes inputs to the class's broker and checks both the tile text and the value each compute
 * instance publishes back. The pages are opened first so the tiles are on screen. broker.clear()
 * then drops earlier recordings, so awaitMessage only matches results of these inputs.
 */
package se.bellelin.bredoren.modules.compute

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

/** The bundled dashboard's compute instances, run by the ComputeEngine of the dashboard. */
@RunWith(RobolectricTestRunner::class)
class ComputeJobsTest {
    @get:Rule
    val app = AppRule()

    companion object {
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    private fun openPage(id: String) = app.compose.onNodeWithTag("page:$id").performScrollTo().performClick()

    @Test
    fun thresholdAlertShowsAndPublishesTheAlert() {
        app.connectTo(broker)
        openPage("home")
        broker.clear()
        broker.publish("home/threshold", "30")
        app.awaitText("ALERT: 30.0 > 25.0")
        broker.awaitMessage("home/threshold/alert") { it == "true" }
        // A SenML record works as input as well as plain text; 25 is not above the 25.0 threshold,
        // so the alert clears.
        broker.publish("home/threshold", """[{"v":25}]""")
        app.awaitText("ok (25.0)")
        broker.awaitMessage("home/threshold/alert") { it == "false" }
    }

    @Test
    fun averageShowsAndPublishesTheMean() {
        app.connectTo(broker)
        openPage("home")
        openPage("controls")
        broker.clear()
        // The mean of 20 and 23 is 21.5, and the Cel unit given with one input appears in the
        // published record.
        broker.publish("home/average/a", """[{"v":20,"u":"Cel"}]""")
        broker.publish("home/average/b", "23")
        app.awaitText("avg of 2/2")
        // Formatted with the default locale, so the expected decimal separator follows the test
        // JVM's locale.
        app.awaitText("${"%.2f".format(21.5)} °C")
        broker.awaitMessage("home/average/out") { it == """[{"v":21.5,"u":"Cel"}]""" }
    }
}
