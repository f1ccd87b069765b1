/*
 * Renders each display card under Robolectric from a dashboard.json entry and checks the text and
 * descriptions it shows as messages arrive on a class-wide TestBroker. Each test connects the app,
 * shows the card and often waits first for the empty-state text. It then publishes to the card's
 * topic or its named subtopics and waits for the rendered result. Times come from the wall clock
 * and are formatted in the system zone. The price test waits in real time, then advances the
 * Compose clock to reach a stale state.
 */
package se.bellelin.bredoren.modules.display

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertNotEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

/** Each display type, as the dashboard renders it, shows what its topics carry. */
@RunWith(RobolectricTestRunner::class)
class DisplayModulesTest {
    /**
     * Each test gets its own app and Compose rule.
     */
    @get:Rule
    val app = AppRule()

    companion object {
        // A static getter, as JUnit class rules require, so one broker serves every test here.
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()

        /** A 4x3 PNG in URL-safe base64, as radar frames and camera snapshots carry it in `vd`. */
        private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGNQaDgARww4OQA6dhCB5qeGGQAAAABJRU5ErkJggg"
    }

    /**
     * Whole epoch seconds from the wall clock, as the payload time stamps use.
     */
    private val nowSeconds get() = System.currentTimeMillis() / 1000
    /**
     * Formats expected times in the device zone, so they match what the cards show.
     */
    private fun clock(epochSeconds: Long) = clockLabel(epochSeconds, ZoneId.systemDefault())

    /** Waits until some node's whole text is [text]. */
    private fun awaitExactText(text: String) = app.compose.waitUntil(10_000) {
        // The unmerged tree lets text inside merged nodes match on its own.
        app.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun gaugeShowsItsValueWithUnit() {
        app.connectTo(broker)
        app.show("""{"id":"g","typeId":"display.gauge","config":{"topic":"t/gauge","label":"Gauge","min":0,"max":100}}""")
        app.awaitText("no current message")
        broker.publish("t/gauge", """[{"v":21.5,"u":"Cel"}]""")
        // The SenML unit Cel is shown as °C.
        app.awaitText("21.5 °C")
    }

    @Test
    fun textShowsThePlainPayload() {
        app.connectTo(broker)
        app.show("""{"id":"t","typeId":"display.text","config":{"topic":"t/text","label":"Text"}}""")
        broker.publish("t/text", "hello")
        app.awaitText("hello")
    }

    /** Active and inactive differ only in the dot's colour, which no semantics carry: the label loses its "no current message". */
    @Test
    fun ledTakesItsValue() {
        app.connectTo(broker)
        // activeValue "true" is matched against the boolean vb of the record.
        app.show("""{"id":"led","typeId":"display.led","label":"LED","config":{"topic":"home/led","label":"LED","activeValue":"true"}}""")
        app.awaitText("LED (no current message)")
        broker.publish("home/led", """[{"vb":true}]""")
        // Exact text, so "LED" alone proves the suffix is gone.
        awaitExactText("LED")
    }

    @Test
    fun averageIsTheMeanOfItsLiveSources() {
        app.connectTo(broker)
        app.show("""{"id":"average","typeId":"display.average","label":"Average","config":{"topics":["home/average/a","home/average/b"],"label":"Average","unit":"Cel"}}""")
        app.awaitText("no current message")
        broker.publish("home/average/a", """[{"v":20,"u":"Cel"}]""")
        // One live source out of two configured.
        app.awaitText("avg of 1/2")
        broker.publish("home/average/b", """[{"v":23,"u":"Cel"}]""")
        // (20 + 23) / 2 = 21.5, shown with two decimals.
        app.awaitText("21.50 °C")
        app.awaitText("avg of 2/2")
    }

    @Test
    fun weatherNowShowsTemperatureWindHumidityAndRain() {
        app.connectTo(broker)
        app.show("""{"id":"weatherNow","typeId":"display.weatherNow","label":"Weather now","config":{"topic":"home/weather","label":"Weather now"}}""")
        broker.publish("home/weather/Temperature", """[{"v":7.4,"u":"Cel"}]""")
        broker.publish("home/weather/WindDir", """[{"v":90,"u":"deg"}]""")
        broker.publish("home/weather/WindSpeed", """[{"v":3.2,"u":"m/s"}]""")
        broker.publish("home/weather/Humidity", """[{"v":81,"u":"%RH"}]""")
        broker.publish("home/weather/RainRate", """[{"v":0.4,"u":"mm/h"}]""")
        listOf("7.4 °C", "3.2 m/s", "81 %RH", "0.4 mm/h").forEach { app.awaitText(it) }
        // A wind direction of 90° shows as the compass letter O; exact text keeps it from matching
        // inside other words.
        awaitExactText("O")
    }

    @Test
    fun weatherForecastDrawsTheComingHours() {
        app.connectTo(broker)
        app.show("""{"id":"weatherForecast","typeId":"display.weatherForecast","label":"Forecast","config":{"topic":"home/forecast","label":"Forecast"}}""")
        app.awaitText("Ingen prognos")
        // Rounds up to the start of the next whole hour, so both readings lie ahead; later records
        // inherit bt and their t is an offset from it.
        val nextHour = (nowSeconds / 3600 + 1) * 3600
        broker.publish(
            "home/forecast",
            """[{"bt":$nextHour,"n":"Temperature","t":0,"v":5.5,"u":"Cel"},{"n":"WeatherSymbol","t":0,"v":1},""" +
                """{"n":"Temperature","t":3600,"v":6.5,"u":"Cel"},{"n":"WeatherSymbol","t":3600,"v":3}]""",
        )
        awaitExactText("2 h")
        app.awaitText("5.5°")
        app.awaitText("6.5°")
        val hour = Instant.ofEpochSecond(nextHour).atZone(ZoneId.systemDefault()).hour
        // The first column is labeled with the local hour of nextHour, zero-padded.
        awaitExactText("%02d".format(hour))
    }

    @Test
    fun weatherRadarShowsAndStepsThroughItsFrames() {
        app.connectTo(broker)
        app.show("""{"id":"weatherRadar","typeId":"display.weatherRadar","label":"Radar","config":{"topic":"home/radar","label":"Radar"}}""")
        app.awaitText("Ingen radarbild")
        // Rounded down to a whole minute; the two frames lie ten minutes apart.
        val newest = nowSeconds / 60 * 60
        broker.publish("home/radar/History", """[{"t":${newest - 600},"vd":"$PNG"},{"t":$newest,"vd":"$PNG"}]""")
        app.awaitText(clock(newest))
        // ‹ steps to the older frame, which shows its age with a true minus sign (U+2212) and its
        // own time.
        app.compose.onNodeWithText("‹").performScrollTo().performClick()
        app.awaitText("\u221210 min")
        app.awaitText(clock(newest - 600))
    }

    @Test
    fun cameraShowsSnapshotStateAlertsDetectionsAndOpensTheStream() {
        app.connectTo(broker)
        app.show("""{"id":"camera","typeId":"display.camera","label":"Camera","config":{"topic":"home/camera","label":"Camera"}}""")
        // Before any message, both the snapshot and the state show placeholders.
        app.awaitText("Ingen ögonblicksbild")
        app.awaitText("Okänd status")
        val captured = nowSeconds
        broker.publish("home/camera/State", """[{"vs":"CONNECTED"}]""")
        broker.publish("home/camera/Snapshot", """[{"t":$captured,"vd":"$PNG"}]""")
        broker.publish("home/camera/Motion", """[{"vb":true}]""")
        broker.publish("home/camera/Ring", """[{"vb":true}]""")
        broker.publish("home/camera/SmartDetect", """[{"n":"person","vb":true},{"n":"vehicle","vb":false}]""")
        // The stream is advertised as a record named High holding an rtsps URL.
        broker.publish("home/camera/Stream", """[{"n":"High","vs":"rtsps://camera.local:7441/door?enableSrtp"}]""")
        app.awaitText("Ansluten")
        // The snapshot image carries the card label as its content description.
        app.awaitDescription("Camera")
        app.awaitText(clock(captured))
        // The motion and ring alerts are joined on one line.
        app.awaitText("Rörelse · Ringklocka")
        app.awaitText("Person")
        // Both detection types appear, whether their vb is true or false.
        app.awaitText("Fordon")
        app.awaitDescription("Visa live")
        app.compose.onNodeWithContentDescription("Visa live").performScrollTo().performClick()
        // The live view names the chosen quality; playback does not start here, and the card shows
        // its error with a retry button.
        app.awaitText("Direkt · High")
        app.awaitText("RTSP-uppspelning saknas")
        awaitExactText("Försök igen")
    }

    @Test
    fun houseOverviewShowsHeroMetricsAndHouses() {
        app.connectTo(broker)
        // getIdentifier returns 0 for a missing resource, so this checks that the named hero
        // drawable exists.
        assertNotEquals(0, app.app.resources.getIdentifier("overview_hero", "drawable", app.app.packageName))
        app.show(
            """{"id":"houseOverview","typeId":"display.houseOverview","label":"House","config":{"topic":"home/weather","heroImage":"overview_hero",""" +
                """"forecastTopic":"home/forecast","waterTopic":"home/water","houses":[{"label":"House","topics":["home/house"]}]}}""",
        )
        broker.publish("home/weather/Temperature", """[{"v":-4.0,"u":"Cel"}]""")
        broker.publish("home/weather/WindGust10min", """[{"v":9.6,"u":"m/s"}]""")
        broker.publish("home/water", """[{"v":18.2,"u":"Cel"}]""")
        broker.publish("home/house", """[{"n":"Temp","v":21.5,"u":"Cel"},{"n":"AvgHeaterPower","v":40}]""")
        // -4.0 is shown without decimals.
        app.awaitText("-4")
        app.awaitText("9.6")
        app.awaitText("18.2")
        app.awaitText("21.5")
        // AvgHeaterPower 40 shows as a percentage, and the house shows as active.
        app.awaitText("40%")
        app.awaitText("Aktiv")
    }

    @Test
    fun electricityPriceShowsPriceLevelAndTheComingHours() {
        app.connectTo(broker)
        app.show("""{"id":"electricityPrice","typeId":"display.electricityPrice","label":"Electricity price","config":{"topic":"home/electricity","label":"Electricity price"}}""")
        app.awaitText("Inget prisschema")
        // The level is a string record; CHEAP shows as billigt.
        broker.publish("home/electricity/Price", """[{"n":"Total","v":1.23,"u":"SEK/kWh"},{"n":"Level","vs":"CHEAP"}]""")
        app.awaitText("1.23")
        app.awaitText("SEK/kWh")
        app.awaitText("billigt")
        // Start of the current hour, so the three hourly prices are current or ahead.
        val hour = nowSeconds / 3600 * 3600
        broker.publish(
            "home/electricity/Prices",
            """[{"bt":$hour,"n":"Total","t":0,"v":1.0,"u":"SEK/kWh"},{"n":"Total","t":3600,"v":2.0},{"n":"Total","t":7200,"v":0.5}]""",
        )
        // The lowest, 0.5, lies at +7200 and the highest, 2.0, at +3600.
        app.awaitText("Lägst 0.50 kl ${clock(hour + 7200)} · Högst 2.00 kl ${clock(hour + 3600)}")
    }

    @Test
    fun electricityPriceDropsPastIntervalsAndMarksAnOldPriceStaleWithNoNewPayload() {
        app.connectTo(broker)
        app.show("""{"id":"el2","typeId":"display.electricityPrice","config":{"topic":"t/el"}}""")
        // One second in the past, so the first 5 s interval is already running.
        val start = nowSeconds - 1
        broker.publish("t/el/Prices", """[{"bt":$start,"n":"Total","t":0,"v":1.0},{"n":"Total","t":5,"v":2.0}]""")
        // The current price is stamped at the same start.
        broker.publish("t/el/Price", """[{"n":"Total","t":$start,"v":1.23}]""")
        app.awaitText("Lägst 1.00")
        app.awaitText("1.23")
        // Past the first 5 s interval, then on to the card's next minute tick.
        Thread.sleep(((start + 6) * 1000 - System.currentTimeMillis()).coerceAtLeast(0))
        app.compose.mainClock.advanceTimeBy(60_000)
        // Only the 2.0 interval remains, and the price, now older than one interval, is stale.
        app.awaitText("Oförändrat 2.00")
        app.awaitText("Priset är inaktuellt")
    }
}
