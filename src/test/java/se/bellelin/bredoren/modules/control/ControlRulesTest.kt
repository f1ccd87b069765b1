/*
 * Checks the pure helpers behind the control cards with fixed inputs and no UI: slider stops,
 * mower status and schedule text, heating status, plan and price, and map framing. Messages are
 * built in place and time is passed as an argument. Only the schedule test reads the system zone
 * and today's date.
 */
package se.bellelin.bredoren.modules.control

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.bellelin.bredoren.modules.display.PriceInterval
import se.bellelin.bredoren.modules.display.PriceWindow
import se.bellelin.bredoren.mqtt.MqttMessage

/** The rules the control modules rest on. */
class ControlRulesTest {
    private fun message(payload: String) = MqttMessage("t", payload.toByteArray(), 0, false)

    /**
     * Each price becomes a 900 s interval starting at 1000 + 900·i, so window(1.0, 2.0) covers
     * 1000 to 2800; the fourth argument is true only when there is a price.
     */
    private fun window(vararg prices: Double) = PriceWindow(
        prices.mapIndexed { i, price -> PriceInterval(1000L + 900L * i, 900, price, null) },
        null, 900, prices.isNotEmpty(), null, null,
    )

    @Test
    fun sliderStepsCountsTheInnerStops() {
        // 100 / 10 gives 10 intervals and so 9 inner stops.
        assertEquals(9, sliderSteps(0f, 100f, 10f))
        // 1 / 0.3 ≈ 3.33 gives 3 intervals and so 2 inner stops.
        assertEquals(2, sliderSteps(0f, 1f, 0.3f))
        // A step as large as the range leaves no inner stop; no or a non-positive step is continuous.
        assertEquals(0, sliderSteps(0f, 1f, 5f))
        assertEquals(0, sliderSteps(0f, 100f, null))
        assertEquals(0, sliderSteps(0f, 100f, 0f))
        assertEquals(0, sliderSteps(0f, 100f, -5f))
    }

    @Test
    fun mowerStatusTextPrefersConnectionThenStateThenActivity() {
        // A connection value of "false" outranks state and activity.
        assertEquals("Frånkopplad", statusText("PAUSED", "MOWING", null, "false"))
        assertEquals("Vilar · schema", statusText("RESTRICTED", null, "WEEK_SCHEDULE", "true"))
        // An unknown restriction reason drops the suffix.
        assertEquals("Vilar", statusText("RESTRICTED", null, "SOMETHING_NEW", null))
        assertEquals("Pausad", statusText("PAUSED", "MOWING", null, null))
        assertEquals("Klipper", statusText("IN_OPERATION", "MOWING", null, null))
        // An unknown activity is shown as given, and so is an unknown state when there is no
        // activity.
        assertEquals("NEW_ACTIVITY", statusText("IN_OPERATION", "NEW_ACTIVITY", null, null))
        assertEquals("IN_OPERATION", statusText("IN_OPERATION", null, null, null))
        assertEquals("Ingen status", statusText(null, null, null, null))
    }

    @Test
    fun mowerScheduleTextShowsChargeTimeOrNextStart() {
        // 5430 s is 1 h 30 min 30 s; the leftover seconds are dropped, and a zero minute part is
        // left out.
        assertEquals("Fulladdad om 1 h 30 min", scheduleText("CHARGING", null, 5430))
        assertEquals("Fulladdad om 1 h", scheduleText("CHARGING", null, 3600))
        assertEquals("Fulladdad om 0 min", scheduleText("CHARGING", null, 59))
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val todayNoon = today.atTime(12, 0).atZone(zone).toEpochSecond()
        // Without time left the next start shows; today as the clock time only, else with its weekday.
        assertEquals("Nästa start 12:00", scheduleText("CHARGING", todayNoon, 0))
        val nextWeek = today.plusDays(7)
        val weekday = listOf("mån", "tis", "ons", "tors", "fre", "lör", "sön")[nextWeek.dayOfWeek.value - 1]
        // Time left shows only while CHARGING; here MOWING with 600 s left shows the start
        // instead.
        assertEquals("Nästa start $weekday 07:05", scheduleText("MOWING", nextWeek.atTime(7, 5).atZone(zone).toEpochSecond(), 600))
        // A next start of 0 counts as none.
        assertEquals("Ingen planerad start", scheduleText("MOWING", 0, null))
    }

    @Test
    fun heatingModeTextChecksStalenessFirst() {
        fun status(payload: String, now: Long = 0) = readHeatingState(null, message(payload), now)
        // Stamped at 1000 with a 60 s interval and read at 1120, exactly two intervals later,
        // which is not yet stale.
        val heat = status("""[{"n":"Mode","vs":"heat","t":1000,"ut":60}]""", now = 1120)
        assertEquals("Värmer nu, medan elen är billig", modeText(heat, true))
        assertEquals("Värmer nu, medan elen är billig", modeText(heat, null))
        assertEquals("Värmer nu för att hålla lägsta temperaturen", modeText(heat, false))
        // Silence longer than two update intervals (60 s given, else 300 s) is stale.
        assertEquals("Ingen kontakt med värmestyrningen", modeText(status("""[{"n":"Mode","vs":"heat","t":1000,"ut":60}]""", now = 1121)))
        assertEquals("Ingen kontakt med värmestyrningen", modeText(status("""[{"n":"Mode","vs":"coast","t":1000}]""", now = 1601)))
        assertEquals("Väntar på billigare el", modeText(status("""[{"n":"Mode","vs":"coast","t":1000}]""", now = 1600)))
        assertEquals("Ingen status än", modeText(readHeatingState(null, null, 0)))
        // An unknown mode is shown as given.
        assertEquals("boost", modeText(status("""[{"n":"Mode","vs":"boost"}]""")))
    }

    @Test
    fun heatingPlanKeepsWhatLiesInThePriceWindow() {
        val plan = message(
            """[{"n":"Heat","vb":true,"t":100},{"n":"Heat","vb":true,"t":1000},{"n":"Heat","vb":false,"t":1900},""" +
                """{"n":"Heat","vb":true},{"n":"PredTemp","v":17,"t":100},{"n":"PredTemp","v":19.5,"t":1000},""" +
                """{"n":"PredTemp","v":18.2,"t":1900}]""",
        )
        // The Heat records at 100 and the untimed one fall outside 1000..2800, and of those inside
        // only 1000 is on; PredTemp 17 at 100 lies outside, so the minimum of 19.5 and 18.2 is
        // 18.2.
        val shown = buildHeatingPlan(plan, window(1.0, 2.0))
        assertEquals(setOf(1000L), shown.heating)
        assertEquals(18.2, shown.predictedMin!!, 1e-9)
        assertEquals(HeatingPlanView(emptySet(), null), buildHeatingPlan(null, window(1.0)))
        // The current price is cheap when at most the upper median.
        assertEquals(true, cheapNow(window(3.0, 1.0, 2.0, 4.0)))
        assertEquals(false, cheapNow(window(4.0, 1.0, 2.0, 3.0)))
        assertNull(cheapNow(window()))
    }

    @Test
    fun mapFrameEnclosesThePointsUnlessACenterIsSet() {
        val points = listOf(LatLon(60.0, 15.0), LatLon(60.004, 15.02), LatLon(60.002, 15.001))
        assertEquals(MapFrame(LatLon(1.0, 2.0), 60.0), mapFrame(LatLon(1.0, 2.0), 60.0, points))
        assertNull(mapFrame(null, 60.0, emptyList()))
        assertEquals(MapFrame(LatLon(60.0, 15.0), 60.0), mapFrame(null, 60.0, points.take(1)))
        // Midpoint of the extremes; 1.25 times the larger of the north-south and east-west spans.
        val frame = mapFrame(null, 60.0, points)!!
        assertEquals(60.002, frame.center.latitude, 1e-9)
        assertEquals(15.01, frame.center.longitude, 1e-9)
        assertEquals(1391.5, frame.spanMeters, 1.0)
        // The configured span acts as a floor: 5000 exceeds the computed 1391.5 and is kept.
        assertEquals(5000.0, mapFrame(null, 5000.0, points)!!.spanMeters, 1e-9)
    }
}
