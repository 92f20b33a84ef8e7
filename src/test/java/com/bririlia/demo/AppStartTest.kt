/*
 * Launches MainActivity through AppTest and checks the first screen. The general chat must show
 * its status line, composer hint and starter prompts. A launch with the "mode" extra set to
 * "breathing" must show that mode's title and no "Escuchar solamente" starter. The first test also
 * prints every text in each Compose root's semantics tree and renders all window roots into a PNG
 * under target/screenshots. Each test calls launch() before waitFor, because the empty compose
 * rule has nothing to search until an activity starts.
 */
package com.bririlia.demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start, and the README's start command: prints the first screen's texts and saves a PNG of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun opensTheGeneralChatWithStatusIntroAndStarters() {
        launch()
        waitFor("Escribe o dicta lo que quieras")
        waitFor("NeuroIA · se guarda solo en este teléfono")
        waitFor("Escuchar solamente")
        waitFor("He tenido un mal día")
        println("First screen texts:")
        // Walks each root depth-first, so texts print in tree order. A node without a Text
        // property prints nothing, but its children are still visited.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        // The path is relative to the working directory. absoluteFile makes the printed path
        // complete, and mkdirs creates target/screenshots when it is missing.
        val png = File("target/screenshots/start.png").absoluteFile.apply { parentFile!!.mkdirs() }
        png.outputStream().use { drawWindows().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }

    @Test
    fun eachModeHasItsTitleAndOnlyGeneralOffersStarters() {
        launch { putExtra("mode", "breathing") }
        waitFor("Respira con NeuroIA")
        waitFor("Escribe o dicta")
        assertFalse(exists("Escuchar solamente"))
    }

    /** captureToImage() times out under Robolectric (issue 8071): draw each window's root view instead. */
    private fun drawWindows(): Bitmap {
        // Lets Compose settle so each view draws its latest state.
        rule.waitForIdle()
        val windows = WindowManagerGlobal.getInstance()
        val roots = windows.viewRootNames.map { windows.getRootView(it) }
        // The first root sets the bitmap size, and later roots are centered on it. For example, a
        // 1080×2400 first root and a 900×600 dialog give the dialog an offset of (90, 900).
        val bitmap = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { view ->
            canvas.save()
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            // restore undoes this window's translate, so offsets never add up across windows.
            canvas.restore()
        }
        return bitmap
    }
}
