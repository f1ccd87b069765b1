package se.bellelin.bredoren.modules.display

import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

/** Each display type, as the dashboard renders it, shows what its topics carry. */
@RunWith(RobolectricTestRunner::class)
class DisplayModulesTest {
    @get:Rule
    val app = AppRule()

    companion object {
        private val broker = TestBroker()

        @JvmStatic
        @AfterClass
        fun stopBroker() = broker.close()
    }

    @Test
    fun gaugeShowsItsValueWithUnit() {
        app.connectTo(broker)
        app.show("""{"id":"g","typeId":"display.gauge","config":{"topic":"t/gauge","label":"Gauge","min":0,"max":100}}""")
        app.awaitText("no current message")
        broker.publish("t/gauge", """[{"v":21.5,"u":"Cel"}]""")
        app.awaitText("21.5 °C")
    }

    @Test
    fun textShowsThePlainPayload() {
        app.connectTo(broker)
        app.show("""{"id":"t","typeId":"display.text","config":{"topic":"t/text","label":"Text"}}""")
        broker.publish("t/text", "hello")
        app.awaitText("hello")
    }
}
