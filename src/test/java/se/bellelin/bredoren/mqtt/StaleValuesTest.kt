/*
 * Shows a gauge whose own 60 s maxAgeSeconds is stricter than the settings' window, and checks
 * that a stale message replaces the value with a notice until a current one arrives.
 */
package se.bellelin.bredoren.mqtt

import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

/** A message older than an instance's maxAgeSeconds is not shown. */
@RunWith(RobolectricTestRunner::class)
class StaleValuesTest {
    @get:Rule
    val app = AppRule()

    companion object {
        @get:ClassRule
        @JvmStatic
        val broker = TestBroker()
    }

    @Test
    fun aMessageOlderThanTheInstancesMaxAgeIsDropped() {
        app.connectTo(broker)
        // maxAgeSeconds sits on the instance, beside config, not inside it.
        app.show("""{"id":"stale","typeId":"display.gauge","maxAgeSeconds":60,"config":{"topic":"t/stale","label":"Stale","min":0,"max":100}}""")
        broker.publish("t/stale", """[{"v":42.5}]""")
        app.awaitText("42.5")
        // Two minutes old: inside the settings' 5-minute window, outside the instance's 60 s.
        broker.publish("t/stale", """[{"v":5,"t":${System.currentTimeMillis() / 1000 - 120}}]""")
        app.awaitText("no current message")
        // A time of now passes the 60 s limit, so the gauge shows a value again.
        broker.publish("t/stale", """[{"v":7.5,"t":${System.currentTimeMillis() / 1000}}]""")
        app.awaitText("7.5")
    }
}
