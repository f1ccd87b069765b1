/*
 * Checks the pure helpers behind the display cards: the forecast and price windows, the current
 * price, radar health and frame selection, camera stream URLs and error texts, weather symbols and
 * compass points. Time is passed in as hour and now instead of being read from the clock. UTC is
 * given as the zone, so hour labels do not depend on the machine. Payloads are SenML arrays in
 * which bt sets a base time and t an offset from it.
 */
package se.bellelin.bredoren.modules.display

import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import se.bellelin.bredoren.mqtt.MqttMessage

/** The rules the display modules rest on: time windows, radar health, stream URLs, symbol and compass mappings. */
class DisplayRulesTest {
    /**
     * QoS 0 and, unless asked otherwise, not retained.
     */
    private fun message(payload: String, retained: Boolean = false) =
        MqttMessage("t", payload.toByteArray(), qos = 0, retained = retained)

    private fun config(json: String) = Json.parseToJsonElement(json).jsonObject

    /** 2023-11-14 22:00 UTC; "now" in these tests is 13 min 20 s into that hour. */
    private val hour = 1_699_999_200L
    private val now = hour + 800

    @Test
    fun forecastWindowKeepsTheCurrentHourOnwardUpToHoursAcrossAllSeries() {
        val forecast = WeatherForecastDisplayModule()
        val payload = message(
            """[{"bt":$hour,"n":"Temperature","t":-3600,"v":1},{"n":"Temperature","t":0,"v":2,"u":"Cel"},""" +
                """{"n":"Temperature","t":7200,"v":4},{"n":"Temperature","t":3600,"v":3},""" +
                """{"n":"Precipitation","t":3600,"v":3.5},{"n":"WindGust","t":10800,"v":12,"u":"m/s"}]""",
        )
        // The record at -3600 is past and dropped; 0, 3600 and 7200 give 2, 3 and 4, and they are
        // resorted from the given order; the gust at 10800 adds a fourth column with no
        // temperature.
        val window = buildWindow(payload, forecast.parseConfig(config("""{"topic":"f","hours":4}""")), now, ZoneOffset.UTC)
        // The past hour is dropped, the current one kept, columns sorted; a gust-only hour gets a column.
        assertEquals(listOf("22", "23", "00", "01"), window.hours.map { it.hourLabel })
        assertEquals(listOf(2.0, 3.0, 4.0, null), window.hours.map { it.temperature })
        assertEquals(12.0, window.hours.last().windGust)
        // The unit comes from the one temperature record that has u, and Cel becomes °C.
        assertEquals("°C", window.temperatureUnit)
        assertEquals("m/s", window.windUnit)
        // The bar scale grows to the largest amount shown.
        assertEquals(3.5, window.precipScaleMm, 0.0)

        val twoHours = buildWindow(payload, forecast.parseConfig(config("""{"topic":"f","hours":2}""")), now, ZoneOffset.UTC)
        // hours 2 keeps only the first two columns.
        assertEquals(listOf("22", "23"), twoHours.hours.map { it.hourLabel })

        // Records all in the past: an empty window that still tells "stale" from "none".
        val stale = buildWindow(payload, forecast.parseConfig(config("""{"topic":"f"}""")), hour + 4 * 3600, ZoneOffset.UTC)
        assertTrue(stale.hours.isEmpty() && stale.hadRecords)
        // A null payload has no records at all.
        assertFalse(buildWindow(null, forecast.parseConfig(config("""{"topic":"f"}""")), now, ZoneOffset.UTC).hadRecords)
    }

    @Test
    fun priceWindowStartsAtTheRunningIntervalAndCutsAtMaxHours() {
        val prices = ElectricityPriceDisplayModule()
        // Gaps 3600, 900, 900, 1800: the most common, 900, is the last interval's length.
        val schedule = message(
            """[{"bt":$hour,"n":"Total","t":-3600,"v":1.0,"u":"SEK/kWh"},{"n":"Total","t":0,"v":0.5},{"n":"Level","t":0,"vs":"CHEAP"},""" +
                """{"n":"Total","t":900,"v":2.0},{"n":"Level","t":900,"vs":" expensive "},{"n":"Total","t":1800,"v":1.5},{"n":"Total","t":3600,"v":-0.2}]""",
        )
        // At hour + 600 the interval starting at hour is running; maxHours 1 keeps intervals
        // starting before hour + 3600, so the one at 3600 and the past one at -3600 drop out.
        val oneHour = buildPriceWindow(schedule, prices.parseConfig(config("""{"topic":"el","maxHours":1}""")), hour + 600)
        assertEquals(listOf(hour, hour + 900, hour + 1800), oneHour.intervals.map { it.startEpochSeconds })
        // Each duration is the gap to the next record; the third runs 1800 s up to the record at
        // 3600.
        assertEquals(listOf(900L, 900L, 1800L), oneHour.intervals.map { it.durationSeconds })
        // Level strings are trimmed and matched without regard to case; an interval with no Level
        // record gets null.
        assertEquals(listOf(PriceLevel.CHEAP, PriceLevel.EXPENSIVE, null), oneHour.intervals.map { it.level })
        assertEquals(0.5, oneHour.lowest!!.price, 0.0)
        assertEquals(2.0, oneHour.highest!!.price, 0.0)
        assertEquals("SEK/kWh", oneHour.unit)
        assertEquals(1, oneHour.spanHours)
        // minPrice is 0 while every price shown is positive; with -0.2 in the window it follows
        // that price.
        assertEquals(0.0, oneHour.minPrice, 0.0)

        val all = buildPriceWindow(schedule, prices.parseConfig(config("""{"topic":"el"}""")), hour + 600)
        // The last interval has no next record, so it takes the most common gap, 900.
        assertEquals(900L, all.intervals.last().durationSeconds)
        assertEquals(-0.2, all.minPrice, 0.0)
        // Once the last interval has ended the schedule is stale, not missing.
        val ended = buildPriceWindow(schedule, prices.parseConfig(config("""{"topic":"el"}""")), hour + 4500)
        assertTrue(ended.intervals.isEmpty() && ended.hadRecords)
    }

    @Test
    fun priceNowGoesStaleAfterOneIntervalAndNeedsAPricePoint() {
        val prices = ElectricityPriceDisplayModule()
        val withPrice = prices.parseConfig(config("""{"topic":"el"}"""))
        val price = message("""[{"n":"Total","v":1.23,"u":"SEK/kWh","t":$hour},{"n":"Level","vs":" cheap "}]""")
        // Stamped at hour with a 900 s interval: still fresh 899 s later, stale at 900 s.
        val current = buildPriceNow(price, withPrice, hour + 899, 900)!!
        assertEquals(1.23, current.total!!, 0.0)
        assertEquals(PriceLevel.CHEAP, current.level)
        assertFalse(current.stale)
        assertTrue(buildPriceNow(price, withPrice, hour + 900, 900)!!.stale)
        // Without a Total record there is no current price.
        assertNull(buildPriceNow(message("""[{"n":"Other","v":1}]"""), withPrice, hour, 900))
        assertNull(buildPriceNow(price, prices.parseConfig(config("""{"topic":"el","pricePoint":""}""")), hour, 900))
    }

    @Test
    fun radarHealthRanksLostContactOverStaleFrames() {
        // Frame times are in seconds and contact times in milliseconds; stale is 16 min old,
        // beyond the 900 s limit, and fresh is one minute old.
        val nowMillis = now * 1000
        val stale = now - 16 * 60
        val fresh = now - 60
        val longAgo = nowMillis - 3_600_000
        fun contact(quietSeconds: Long, live: Boolean = false, heartbeat: Double? = 60.0) =
            Contact(nowMillis - quietSeconds * 1000, heartbeat, live)

        assertEquals(RadarHealth.OK, radarHealth(nowMillis, fresh, null, longAgo, 900))
        // No frame at all counts as OK.
        assertEquals(RadarHealth.OK, radarHealth(nowMillis, null, null, longAgo, 900))
        // Stale frames with no contact information leave the cause unknown.
        assertEquals(RadarHealth.STALE_UNKNOWN, radarHealth(nowMillis, stale, null, longAgo, 900))
        // A live contact heard 10 s ago puts the staleness on the source.
        assertEquals(RadarHealth.STALE_SOURCE, radarHealth(nowMillis, stale, contact(10, live = true), longAgo, 900))
        // Quiet for more than two heartbeats, counted from when the app was listening.
        assertEquals(RadarHealth.NO_CONTACT, radarHealth(nowMillis, stale, contact(121, live = true), longAgo, 900))
        // 120 s is exactly two heartbeats, which is not yet lost.
        assertEquals(RadarHealth.OK, radarHealth(nowMillis, fresh, contact(120), longAgo, 900))
        // Listening began only 10 s ago, so only 10 s of silence count.
        assertEquals(RadarHealth.OK, radarHealth(nowMillis, fresh, contact(600), nowMillis - 10_000, 900))
        // Without a heartbeat, no silence counts as lost contact.
        assertEquals(RadarHealth.OK, radarHealth(nowMillis, fresh, contact(600, heartbeat = null), longAgo, 900))
        // A stale limit of zero turns the check off.
        assertEquals(RadarHealth.OK, radarHealth(nowMillis, stale, null, longAgo, 0))
        // 121 s of silence is shown in whole minutes as 2 min.
        assertEquals(
            "Ingen kontakt med gateway \u2013 tyst i 2 min",
            healthText(RadarHealth.NO_CONTACT, nowMillis, stale, contact(121), longAgo),
        )
    }

    @Test
    fun radarFramesAreTheNewestTimedImagesInTimeOrder() {
        val radar = WeatherRadarDisplayModule()
        // The untimed record and the one without vd are skipped; of 100, 200 and 300 the newest
        // two are kept, oldest first.
        val history = message("""[{"t":300,"vd":"c"},{"t":100,"vd":"a"},{"vd":"x"},{"t":200,"vd":"b"},{"t":400,"v":1}]""")
        val frames = readFrames(history, radar.parseConfig(config("""{"topic":"r","frames":2}""")))
        assertEquals(listOf(RadarFrame(200, "b"), RadarFrame(300, "c")), frames)
    }

    @Test
    fun cameraStreamUrlsArePlainRtspAtTheBestAvailableQuality() {
        // rtsps becomes rtsp, port 7441 becomes 7447 and the query is dropped.
        assertEquals("rtsp://cam.local:7447/door", plainRtspUrl("rtsps://cam.local:7441/door?enableSrtp"))
        // Whitespace is trimmed; credentials and other ports stay.
        assertEquals("rtsp://user:pw@cam.local:8554/door", plainRtspUrl(" rtsp://user:pw@cam.local:8554/door "))
        // The scheme matches without regard to case and is written in lower case.
        assertEquals("rtsp://cam.local/door", plainRtspUrl("RTSP://cam.local/door"))
        // A URL with nothing beyond the root path gives null, as do other schemes and text that is
        // not a URL.
        assertNull(plainRtspUrl("rtsp://cam.local/"))
        assertNull(plainRtspUrl("http://cam.local/door"))
        assertNull(plainRtspUrl("not a url"))

        val advertised = message("""[{"n":"High","vs":"http://cam.local/h"},{"n":"Medium","vs":""},{"n":"Low","vs":"rtsp://cam.local/low"}]""")
        // High is http and Medium is empty, so the search moves down to Low.
        assertEquals(CameraStream("Low", "rtsp://cam.local/low"), resolveCameraStream(advertised, "High"))
        val all = message("""[{"n":"High","vs":"rtsp://cam.local/h"},{"n":"Medium","vs":"rtsp://cam.local/m"}]""")
        // Lower qualities come before higher ones; an unknown quality is tried alone.
        assertEquals("Medium", resolveCameraStream(all, "Medium")?.quality)
        // "low" matches Low without regard to case; Low is not advertised, so the next higher
        // quality, Medium, is used.
        assertEquals("Medium", resolveCameraStream(all, "low")?.quality)
        assertNull(resolveCameraStream(all, "Ultra"))
        assertNull(resolveCameraStream(null, "High"))

        // For code 2000, a 404 or 401 in the message picks a specific text, a message holding the
        // URL is replaced by a generic one, and any other message is shown as is.
        assertEquals("Kameran känner inte igen strömadressen.", streamErrorMessage(2000, "RTSP DESCRIBE 404"))
        assertEquals("Kameran nekade åtkomst — strömadressen gäller inte längre.", streamErrorMessage(2000, "status 401 "))
        assertEquals("Strömmen kunde inte öppnas.", streamErrorMessage(2000, "rtsp://cam.local/door"))
        assertEquals("cannot reach it", streamErrorMessage(2000, "cannot reach it"))
        assertEquals("Kameran svarar inte på port 7447 — är RTSP påslaget i Protect?", streamErrorMessage(2001, null))
        // Any other code gets the generic playback text.
        assertEquals("Strömmen kunde inte spelas upp.", streamErrorMessage(9999, "x"))
    }

    @Test
    fun weatherSymbolMapsSmhiCodesToConditions() {
        // Codes 1 to 27 map to conditions; 0, 28 and null map to none.
        assertEquals(WeatherCondition.SUNNY, wsymb2Condition(1))
        assertEquals(WeatherCondition.PARTLY_CLOUDY, wsymb2Condition(4))
        assertEquals(WeatherCondition.CLOUDY, wsymb2Condition(6))
        assertEquals(WeatherCondition.FOG, wsymb2Condition(7))
        assertEquals(WeatherCondition.RAIN, wsymb2Condition(18))
        assertEquals(WeatherCondition.HEAVY_RAIN, wsymb2Condition(20))
        assertEquals(WeatherCondition.THUNDER, wsymb2Condition(21))
        assertEquals(WeatherCondition.SNOW, wsymb2Condition(27))
        assertNull(wsymb2Condition(0))
        assertNull(wsymb2Condition(28))
        assertNull(wsymb2Condition(null))
        // The house overview takes the symbol of the earliest reading in the current hour or later.
        val forecast = message("""[{"bt":$hour,"n":"WeatherSymbol","t":-3600,"v":1},{"n":"WeatherSymbol","t":3600,"v":11},{"n":"WeatherSymbol","t":0,"v":6}]""")
        // The record at -3600 is past; of 0 and 3600 the earlier, 0 with symbol 6, wins even
        // though it comes last in the array.
        assertEquals(6.0, currentHourReading(forecast, "WeatherSymbol", now, ZoneOffset.UTC)?.number)
    }

    @Test
    fun compassPointUsesSixteenSwedishSectorsAndWraps() {
        // Sixteen sectors of 22.5° are centered on each point, so 348.74 still falls in NNV and N
        // begins at 348.75; -10 and 370 wrap to 350 and 10, both N. O stands for east and V for
        // west.
        assertEquals(
            listOf("N", "NNO", "O", "SSO", "S", "V", "NNV", "N", "N", "N"),
            listOf(0.0, 22.5, 90.0, 157.5, 180.0, 270.0, 348.74, 348.75, -10.0, 370.0).map(::compassPoint),
        )
    }
}
