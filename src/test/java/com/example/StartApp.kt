/*
 * Launches MainActivity in a native-graphics Robolectric sandbox on a phone-sized screen and waits
 * for the app's server to come up. It then reports what a person would see: every text and content
 * description in the semantics tree, a PNG of all open windows, and the portal address. Finally it
 * keeps the test alive for a configurable number of seconds, so the portal can be opened from a
 * browser on the same machine.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.AllShareViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here (README: "Start the app"). Its name matches no
 * Surefire test pattern, so only `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Reads the activity's own view model, so the state watched is the one the screen is bound
        // to.
        val state = ViewModelProvider(rule.activity)[AllShareViewModel::class.java].uiState
        // Fails after 15 seconds if the server never reports itself running.
        rule.waitUntil(15_000) { state.value.isServerRunning }
        rule.waitForIdle()
        println("== Texts on screen ==")
        // The unmerged tree keeps each text as its own node, so merged rows print as separate
        // lines. Content descriptions are bracketed to tell them apart from texts.
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val png = File("target/allshare-start.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { captureAllWindows(rule.activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        // Passing -Dstart.seconds sets how long the portal stays up; the default is 30 seconds.
        val seconds = System.getProperty("start.seconds", "30").toLong()
        println("Portal: http://127.0.0.1:${state.value.serverPort}/ for $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        // Each pass lets work posted to the main thread run and then sleeps 200 ms, until the
        // deadline passes.
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            Thread.sleep(200)
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        // Depth first: a node's own texts print before any of its children's.
        node.children.forEach { printTexts(it) }
    }

    // Robolectric never fires the draw callbacks captureToImage() waits for, so every window root
    // (the activity's and any dialog or sheet) is drawn into one bitmap by hand.
    private fun captureAllWindows(activityRoot: View): Bitmap {
        // The bitmap takes the activity root's size, so any window reaching past it is clipped.
        val bitmap = Bitmap.createBitmap(activityRoot.width, activityRoot.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // WindowManagerGlobal keeps every attached window root in its private mViews list.
        // Reflection reads it because no public accessor returns all of them.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        for (root in (field.get(global) as List<View>).toList()) {
            // A root that has not been laid out has zero size and nothing to draw.
            if (root.width == 0 || root.height == 0) continue
            val location = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            // Each root is shifted to its on-screen position. Save and restore keep one root's
            // shift from adding to the next.
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
