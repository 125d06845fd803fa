package com.lantero.held

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (the README's start command runs it): MainActivity under Robolectric against
 * the stand-in server, with a device record as the on-phone agent leaves it. Prints what each tab
 * shows and saves a screenshot of each to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeldStart : AppTest() {
    @Test
    fun start() {
        val code = record(400_000, 700_000, 300_000)
        server.device(code, usedBytes = 1_400_000, capacityBytes = 1L shl 30)
        println("stand-in server at ${server.url}; claim code $code")
        launch()
        waitFor("Connected")
        show("Storage")
        rule.onNodeWithText("Publish").performClick()
        rule.waitForIdle()
        show("Publish")
    }

    private fun show(tab: String) {
        println("── $tab tab ──")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .forEach { println("  " + it.text) }
        val png = File("target/held-${tab.lowercase()}.png")
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $png")
    }
}
