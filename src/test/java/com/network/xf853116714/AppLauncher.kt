/*
 * Runs the app end to end in one JVM. main runs launch through JUnit, prints each failure trace
 * and exits with 0 only on success. launch waits first for the splash screen to start another
 * activity and then for the line name to fill in. Only after that does it read the screen's text
 * views and draw the window.
 */
package com.network.xf853116714

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.network.xf853116714.ui.MainActivity
import com.network.xf853116714.ui.SplashActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host, not a test: starts the stand-in backend, launches the app under
 * Robolectric from SplashActivity, lets the splash chain open MainActivity, prints what the main
 * screen shows and saves a screenshot of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        // Without a backend.port property, startBackend is given 0.
        val server = startBackend(System.getProperty("backend.port", "0").toInt())
        println("backend: " + server.baseUrl)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = waitFor("MainActivity") { shadowOf(splash).nextStartedActivity }
        // MainActivity is built from the intent the splash screen started, so whatever that intent
        // carries reaches the screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // showLine in onResume never leaves the line name empty, so this wait ends once the screen
        // has resumed.
        waitFor("the line name") { main.lineName.text.isNotEmpty() }
        println("main screen:")
        val root = main.window.decorView
        allViews(root, TextView::class.java).filter { it.text.isNotEmpty() }.forEach { println("  " + it.text) }
        // coerceAtLeast(1) keeps createBitmap from throwing when the view was never laid out and
        // has 0 width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
        server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
