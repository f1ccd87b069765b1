package se.bellelin.bredoren

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command (see README), not a test: runs the app as Android would under Robolectric for
 * `-Dlaunch.seconds` seconds, printing the texts on screen every few seconds and saving the last
 * screen to target/launch.png. With `-Dlaunch.broker=host:port` it first enters the broker on the
 * app's Settings screen and presses Save.
 */
@RunWith(RobolectricTestRunner::class)

class AppLauncher {
    @get:Rule
    val app = AppRule()

    @Test
    fun run() {
        val ui = app.compose
        val seconds = System.getProperty("launch.seconds")?.toLongOrNull() ?: 30
        System.getProperty("launch.broker")?.takeIf { it.isNotBlank() }?.let { broker ->
            val (host, port) = broker.split(":").let { it[0] to (it.getOrNull(1) ?: "1883") }
            ui.onNodeWithContentDescription("Settings").performClick()
            val portField = hasSetTextAction() and hasText("Port", substring = true)
            // As a user would, wait until the screen shows the stored values before typing.
            ui.waitUntil(10_000) {
                ui.onAllNodes(portField and SemanticsMatcher("loaded") {
                    it.config.getOrNull(SemanticsProperties.EditableText)?.text?.isNotEmpty() == true
                }).fetchSemanticsNodes().isNotEmpty()
            }
            ui.onNode(hasSetTextAction() and hasText("Host", substring = true)).performTextReplacement(host)
            ui.onNode(portField).performTextReplacement(port)
            ui.onNodeWithText("Save").performScrollTo().performClick()
        }
        val end = System.currentTimeMillis() + seconds * 1000
        var nextPrint = 0L
        while (System.currentTimeMillis() < end) {
            ui.waitForIdle()
            if (System.currentTimeMillis() >= nextPrint) {
                println("---- screen at ${seconds - (end - System.currentTimeMillis()) / 1000} s ----")
                println(texts(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
                nextPrint = System.currentTimeMillis() + 5_000
            }
            Thread.sleep(200)
        }
        val png = File("target/launch.png")
        // Drawing the screen needs Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE),
        // which it has for x86_64 Linux but not for Arm Linux.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            png.outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("last screen saved to ${png.absolutePath}")
        } else {
            println("no PNG saved: drawing the screen needs -Drobolectric.graphicsMode=NATIVE")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.StateDescription)?.let { "($it)" },
        ) + node.children.flatMap { texts(it) }
}
