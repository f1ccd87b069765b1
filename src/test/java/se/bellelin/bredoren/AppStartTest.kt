/*
 * Starts the app through AppRule with no broker saved and checks its first screen: the bundled
 * dashboard's title, the Settings button, and a System status LED that turns DOWN and, when
 * tapped, tells the user to set a broker.
 */
package se.bellelin.bredoren

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun startsFromTheManifestWithTheBundledDashboardAndNoBroker() {
        app.awaitText("Home dashboard")
        app.compose.onNodeWithContentDescription("Settings").assertIsDisplayed()
        // Matching on both description and state makes the wait below pass only once the verdict
        // has reached DOWN, not while the LED still shows another state.
        val redLed = hasContentDescription("System status") and hasStateDescription("DOWN")
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(redLed).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(redLed).performClick()
        app.awaitText("No broker configured — set one in Settings.")
    }
}
