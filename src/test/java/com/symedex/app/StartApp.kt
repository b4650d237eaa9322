package com.symedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity under Robolectric (the Android host here),
 * prints the texts on the first screen and writes its screenshot to target/start-screen.png.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }

    @Test
    fun start() {
        // The first screen is up once the session check's spinner has given way to text.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        println("== Texts on the first screen ==")
        compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            println(node.config[SemanticsProperties.Text].joinToString(" "))
        }
        val file = File("target/start-screen.png")
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: ${file.absolutePath} ==")
    }
}
