/*
 * Robolectric UI tests of page navigation and of per-tile error handling. Each test starts the app
 * through AppRule, and one mosquitto TestBroker serves the whole class. Pages and modules are
 * found by test tags such as "page:home" and "module:average", searched in the unmerged semantics
 * tree.
 */
package se.bellelin.bredoren.dashboard

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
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

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val app = AppRule()

    companion object {
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    /**
     * Polls for up to 10 s, since tiles appear some time after a navigation or a message.
     */
    private fun awaitTag(tag: String) = app.compose.waitUntil(10_000) {
        app.compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks absence at once, so it is only called after an awaitTag has shown that the screen
     * changed.
     */
    private fun assertNoTag(tag: String) = app.compose.onNodeWithTag(tag, useUnmergedTree = true).assertDoesNotExist()

    /** Summary tiles on the parent page; a page opens its detail, nested too; back returns. */
    @Test
    fun pagesOpenTheirDetailAndBackReturns() {
        awaitTag("page:home")
        listOf("text", "gauge", "led").forEach {
            // Requiring the home page tile as an ancestor shows these are that page's summary
            // tiles, not modules of an opened detail.
            app.compose.onNode(hasTestTag("module:$it") and hasAnyAncestor(hasTestTag("page:home")), useUnmergedTree = true)
                .assertExists()
        }
        assertNoTag("module:average")

        // Opening home shows its detail: the average module and the tile of its nested controls
        // page.
        app.compose.onNodeWithTag("page:home").performClick()
        awaitTag("module:average")
        awaitTag("page:controls")
        assertNoTag("page:home")

        // The controls tile may lie below the fold, so it is scrolled into view before the click.
        app.compose.onNodeWithTag("page:controls").performScrollTo().performClick()
        awaitTag("module:switch")
        assertNoTag("module:average")

        app.compose.onNodeWithContentDescription("Back").performClick()
        awaitTag("module:average")
        assertNoTag("module:switch")

        // The second step back goes through the activity's dispatcher, as the system back gesture
        // would, instead of the toolbar button used above.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        awaitTag("page:home")
        assertNoTag("module:average")
    }

    /** Unknown types and invalid configs show error tiles; the others still work. */
    @Test
    fun badInstancesShowErrorTilesWhileTheRestWorks() {
        // Connecting first lets the valid text tile subscribe to bad/text before the publish
        // below.
        app.connectTo(broker)
        // The four instances replace the bundled layout: one unknown type, two with invalid
        // configs and one valid tile.
        app.show(
            """{"id":"u","typeId":"display.nope"}""",
            """{"id":"g","typeId":"display.gauge","config":{"label":"Gauge"}}""",
            """{"id":"c","typeId":"compute.average","config":{"topics":[]}}""",
            """{"id":"t","typeId":"display.text","config":{"topic":"bad/text","label":"Text"}}""",
        )
        app.awaitText("Unknown module type: display.nope")
        // Each error text names the type and the config field that is missing or empty.
        app.awaitText("Invalid config for display.gauge: display.gauge requires a \"topic\" string")
        app.awaitText("Invalid config for compute.average: compute.average requires a non-empty \"topics\" array")
        // The text tile still receives its message after its neighbours failed to resolve, so one
        // bad instance leaves the rest working.
        broker.publish("bad/text", "still works")
        app.awaitText("still works")
    }
}
