package se.bellelin.bredoren.modules.control

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.bellelin.bredoren.AppRule
import se.bellelin.bredoren.TestBroker

@RunWith(RobolectricTestRunner::class)
class ControlDebugTest {
    @get:Rule
    val app = AppRule()

    companion object {
        private val broker = TestBroker()
        @JvmStatic
        @AfterClass
        fun stopBroker() = broker.close()
    }

    private fun run(n: Int) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        println("DEBUG start $n")
        app.connectTo(broker)
        println("DEBUG connected $n")
        app.show("""{"id":"slider","typeId":"control.slider","config":{"topic":"dbg/slider$n","label":"Slider"}}""")
        broker.publish("dbg/slider$n", "42")
        val t0 = System.currentTimeMillis(); try { app.awaitText("Slider: 42.0", 60_000); println("DEBUG took " + (System.currentTimeMillis() - t0)) } catch (e: Throwable) {
            println("DEBUG tree " + app.compose.onRoot(useUnmergedTree = true).printToString())
            throw e
        }
        println("DEBUG ok $n")
    }
    @Test fun a() = run(1)
    @Test fun b() = run(2)
}
