/*
 * Drives each control card end to end under Robolectric. AppRule renders a dashboard.json entry
 * and connects the app to a TestBroker, which one class rule starts for all tests. Each test
 * connects, shows the card, publishes state to the broker and waits for Compose to render it. It
 * then clears the broker's record and acts on a node, so that awaitMessage and received see only
 * the command the action caused. Waits poll the semantics tree for up to ten seconds; one test
 * also sleeps in wall-clock time and steps the Compose clock to reach staleness.
 */
package se.bellelin.bredoren.modules.control

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker
import java.util.concurrent.TimeUnit

/**
 * Each control type, given as a dashboard.json instance and rendered through [AppRule.show] as the
 * dashboard does, shows the state its topics carry and publishes its command to `<topic>/set`.
 */
@RunWith(RobolectricTestRunner::class)
class ControlModulesTest {
    /**
     * A new AppRule per test gives each test its own app and Compose rule.
     */
    @get:Rule
    val app = AppRule()

    companion object {
        // @get together with @JvmStatic exposes the broker as a static getter, the form JUnit
        // requires of a class rule, so one broker serves every test of the class.
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    private val compose get() = app.compose

    /** Waits until some node's text is exactly [text]. */
    private fun awaitExactText(text: String) = compose.waitUntil(10_000) {
        // The unmerged tree lets text inside a merged node, such as a button, match on its own;
        // matching is on the whole text, so "5" does not match "15".
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Takes the first match and scrolls it into view before clicking, so a card further down the
     * dashboard can still be used.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /**
     * Finds the first node offering SetProgress and invokes that action with value.
     */
    private fun setSlider(value: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** The payload a new subscriber gets as retained on [topic], as `mosquitto_sub --retained-only` shows it. */
    private fun retainedPayload(topic: String): String {
        // --retained-only skips live messages, -C 1 exits after one message and -W 5 gives up
        // after five seconds, so the output is empty when nothing is retained.
        val sub = ProcessBuilder(
            "mosquitto_sub", "-p", broker.port.toString(), "-t", topic, "--retained-only", "-C", "1", "-W", "5",
        ).start()
        // The ten-second wait outlasts -W 5, so the process has normally ended before its output
        // is read.
        sub.waitFor(10, TimeUnit.SECONDS)
        return sub.inputStream.bufferedReader().readText().trim()
    }

    @Test
    fun switchFlipsToOffAndSendsTheRetainedOffPayload() {
        app.connectTo(broker)
        app.show("""{"id":"switch","typeId":"control.switch","label":"Switch","config":{"topic":"home/switch","label":"Switch"}}""")
        broker.publish("home/switch", "ON")
        // Waits for the switch to show on before clicking, so the click turns it off.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        // Clearing here drops the earlier traffic, so the awaited command comes from the click.
        broker.clear()
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        broker.awaitMessage("home/switch/set") { it == "OFF" }
        // Reading the payload back as retained shows that the command was published with retain
        // set.
        assertEquals("OFF", retainedPayload("home/switch/set"))
    }

    @Test
    fun sliderShowsItsStateAndSendsTheReleasedNumber() {
        app.connectTo(broker)
        app.show("""{"id":"slider","typeId":"control.slider","label":"Slider","config":{"topic":"home/slider","label":"Slider","min":0,"max":100}}""")
        broker.publish("home/slider", "42")
        app.awaitText("Slider: 42.0")
        broker.clear()
        setSlider(60f)
        // The released value goes out as "60", without the decimal the label shows.
        broker.awaitMessage("home/slider/set") { it == "60" }
    }

    @Test
    fun multiSliderShowsTheFirstTopicAndSendsToEveryTopic() {
        app.connectTo(broker)
        app.show("""{"id":"multiSlider","typeId":"control.multiSlider","label":"Multi slider","config":{"topics":["home/multi/a","home/multi/b"],"label":"Multi slider"}}""")
        broker.publish("home/multi/a", "30")
        // The label follows only the first topic.
        app.awaitText("Multi slider: 30.0")
        broker.clear()
        setSlider(70f)
        // The one slider value goes to the /set of each topic.
        broker.awaitMessage("home/multi/a/set") { it == "70" }
        broker.awaitMessage("home/multi/b/set") { it == "70" }
    }

    /**
     * Shared by two tests: range 0..10 in steps of 1.
     */
    private val numberPicker =
        """{"id":"numberPicker","typeId":"control.numberPicker","label":"Number picker","config":{"topic":"home/number","label":"Number picker","min":0,"max":10,"step":1}}"""

    @Test
    fun numberPickerStepsUpFromItsState() {
        app.connectTo(broker)
        app.show(numberPicker)
        broker.publish("home/number", "5")
        awaitExactText("5")
        broker.clear()
        click("+")
        broker.awaitMessage("home/number/set") { it == "6" }
    }

    /** NumberStepper clamps every commit path (buttons and typed text) to min and max. */
    @Test
    fun numberStepperClampsEveryCommitToItsBounds() {
        app.connectTo(broker)
        app.show(numberPicker)
        broker.publish("home/number", "10")
        awaitExactText("10")
        broker.clear()
        // At the maximum, + still sends, but the clamped 10 rather than 11.
        click("+")
        broker.awaitMessage("home/number/set") { it == "10" }
        // onNode requires exactly one match, so the stepper's text field is the only node with a
        // set-text action.
        val field = compose.onNode(hasSetTextAction())
        broker.clear()
        // 150 is clamped to the maximum 10 once the IME action commits it.
        field.performTextReplacement("150")
        field.performImeAction()
        broker.awaitMessage("home/number/set") { it == "10" }
        broker.clear()
        // -3 is clamped to the minimum 0.
        field.performTextReplacement("-3")
        field.performImeAction()
        broker.awaitMessage("home/number/set") { it == "0" }
        // Text that is no number restores the reported value and sends nothing.
        broker.clear()
        field.performTextReplacement("abc")
        field.performImeAction()
        // The field shows 10 again because the state topic still carries 10; the commands went
        // only to /set.
        awaitExactText("10")
        // received holds (topic, payload) pairs; the rejected text must leave no set command
        // behind.
        assertEquals(emptyList<Pair<String, String>>(), broker.received.filter { it.first == "home/number/set" })
    }

    @Test
    fun roomClimateAppliesTheCommonSetpointToEveryRoom() {
        app.connectTo(broker)
        app.show("""{"id":"roomClimate","typeId":"control.roomClimate","label":"Climate","config":{"title":"Climate","rooms":[{"id":"living","label":"Living room","topic":"home/climate/living"}]}}""")
        // One SenML message carries the room's temperature, setpoint and heater power.
        broker.publish("home/climate/living", """[{"n":"Temp","v":21.5,"u":"Cel"},{"n":"Setpoint","v":21},{"n":"AvgHeaterPower","v":40}]""")
        app.awaitText("21.5 °C")
        // Both the "set every room" stepper and the room's own show the reported setpoint.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("21").fetchSemanticsNodes().size == 2 }
        broker.clear()
        click("Apply to all")
        // The common setpoint goes out as a single Setpoint record to the room's /set.
        broker.awaitMessage("home/climate/living/set") { it == """[{"n":"Setpoint","v":21}]""" }
    }

    @Test
    fun roomLightsMasterSwitchTurnsEveryLightOn() {
        app.connectTo(broker)
        app.show("""{"id":"roomLights","typeId":"control.roomLights","label":"Lights","config":{"title":"Lights","lights":[{"id":"ceiling","label":"Ceiling","topic":"home/lights/ceiling"}]}}""")
        // A light's state lives on its topic plus /State as a boolean record.
        broker.publish("home/lights/ceiling/State", """[{"vb":false}]""")
        app.awaitText("0 av 1")
        // The first toggle is the master switch, which is off while the only light is off.
        compose.onAllNodes(isToggleable()).onFirst().assert(isOff())
        broker.clear()
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // Turning the master on sends vb true to the light's State/set.
        broker.awaitMessage("home/lights/ceiling/State/set") { it == """[{"vb":true}]""" }
    }

    @Test
    fun coverShowsItsPositionAndSendsOpen() {
        app.connectTo(broker)
        app.show("""{"id":"cover","typeId":"control.cover","label":"Cover","config":{"topic":"home/cover","label":"Cover"}}""")
        // The position is read from the v of a SenML record.
        broker.publish("home/cover/Position", """[{"v":50,"u":"/100"}]""")
        app.awaitText("50 %")
        broker.clear()
        click("▲")
        // Commands go to Command/set as a string record.
        broker.awaitMessage("home/cover/Command/set") { it == """[{"vs":"open"}]""" }
        // After the command the card shows the pending motion beside the unchanged position.
        app.awaitText("50 % · öppnar…")
    }

    /** The cover's status word: moving first, then the end labels, nothing between the ends, else the reported state. */
    @Test
    fun coverStatusWordFollowsMovingEndsAndState() {
        app.connectTo(broker)
        // Custom end labels; position 0 counts as the open end and 100 as the closed end.
        app.show("""{"id":"c2","typeId":"control.cover","config":{"topic":"t/cover","label":"C2","openLabel":"Öppen","closedLabel":"Stängd"}}""")
        broker.publish("t/cover/State", "open")
        broker.publish("t/cover/Position", "0")
        awaitExactText("0 % · Öppen")
        // Moving overrides the end label.
        broker.publish("t/cover/Moving", "true")
        awaitExactText("0 % · rör sig…")
        broker.publish("t/cover/Moving", "false")
        broker.publish("t/cover/Position", "100")
        awaitExactText("100 % · Stängd")
        broker.publish("t/cover/Position", "40")
        // Between the ends no status word is shown.
        awaitExactText("40 %")
        app.show("""{"id":"c3","typeId":"control.cover","config":{"topic":"t/cover","label":"C3"}}""")
        // This card has no end labels, so at an end the reported State word appears.
        broker.publish("t/cover/Position", "100")
        awaitExactText("100 % · open")
    }

    @Test
    fun mowerShowsItsStatusAndPausesUntilTheNextState() {
        app.connectTo(broker)
        app.show("""{"id":"mower","typeId":"control.mower","label":"Mower","config":{"topic":"home/mower","label":"Mower"}}""")
        // The restriction reason is published before the state, so the card can choose the
        // schedule wording.
        broker.publish("home/mower/RestrictedReason", """[{"vs":"WEEK_SCHEDULE"}]""")
        broker.publish("home/mower/State", """[{"vs":"RESTRICTED"}]""")
        app.awaitText("Vilar · schema")
        broker.clear()
        click("‖ Paus")
        broker.awaitMessage("home/mower/Command/set") { it == """[{"vs":"pause"}]""" }
        // The pending text lasts until a new State arrives.
        app.awaitText("pausar…")
        broker.publish("home/mower/State", """[{"vs":"PAUSED"}]""")
        app.awaitText("Pausad")
    }

    @Test
    fun heatingPlanShowsItsModeAndLowersMin() {
        app.connectTo(broker)
        app.show("""{"id":"heatingPlan","typeId":"control.heatingPlan","label":"Heating plan","config":{"topic":"home/heating","priceTopic":"home/electricity","title":"Heating plan"}}""")
        // Settings and Status are separate SenML topics under the heating topic.
        broker.publish("home/heating/Settings", """[{"n":"Min","v":19},{"n":"Comfort","v":21},{"n":"Enabled","vb":true}]""")
        broker.publish("home/heating/Status", """[{"n":"Mode","vs":"coast"},{"n":"Temp","v":20.4},{"n":"Samples","v":48}]""")
        app.awaitText("Väntar på billigare el")
        awaitExactText("19")
        broker.clear()
        click("−")
        // One press of − lowers Min from 19 by 0.5.
        broker.awaitMessage("home/heating/Settings/set") { it == """[{"n":"Min","v":18.5}]""" }
    }

    @Test
    fun heatingPlanMarksAStatusStaleWithNoNewMessage() {
        app.connectTo(broker)
        app.show("""{"id":"hp2","typeId":"control.heatingPlan","config":{"topic":"t/heat","priceTopic":"t/el"}}""")
        // Status stamps are epoch seconds, so this one comes from the wall clock.
        val stamped = System.currentTimeMillis() / 1000
        // ut declares the status update interval in seconds.
        broker.publish("t/heat/Status", """[{"n":"Mode","t":$stamped,"ut":2,"vs":"coast"}]""")
        app.awaitText("Väntar på billigare el")
        // Past twice the 2 s update time, then on to the card's next minute tick.
        Thread.sleep(((stamped + 5) * 1000 - System.currentTimeMillis()).coerceAtLeast(0))
        compose.mainClock.advanceTimeBy(60_000)
        app.awaitText("Ingen kontakt med värmestyrningen")
    }
}
