/*
 * Robolectric tests of the splash screen's launch path, run against the server inherited from
 * BackendTest. Each test builds SplashActivity and then checks two things: which activity it
 * starts next, and which local key-value flags it leaves behind. With a reachable server all three
 * init flags become "1". After the server is stopped they become "0". While MainActivity is
 * already running they stay untouched. The last test depends on the global isRunningMain following
 * MainActivity's lifecycle, so it destroys its activity to leave that flag false for later tests.
 */
package com.network.xf853116714

import android.view.KeyEvent
import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.MainActivity
import com.network.xf853116714.ui.SplashActivity
import com.network.xf853116714.ui.isRunningMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : BackendTest() {
    @Test
    fun splashLoadsInfoUpdateAndNodeThenOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // back is ignored while loading
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // onBackPressed is called as well as onKeyDown, so neither back path is allowed to finish
        // the screen during loading.
        splash.onBackPressed()
        assertFalse(splash.isFinishing)

        // MainActivity starts only after loading finishes, so it is awaited rather than read at
        // once, and by then the splash must be finishing.
        val next = waitFor("MainActivity") { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        for (flag in arrayOf("init_info", "init_update", "init_node")) {
            assertEquals(flag, "1", CommUrlApi.getLocalKV(splash, flag))
        }
        // The info response stores a share code of exactly six characters.
        assertEquals(6, CommUrlApi.getLocalKV(splash, "code").length)
        assertTrue(CommUrlApi.getLocalKV(splash, "node_config").contains("nodes.example"))
        assertEquals("日本 东京 免费", getDefaultDPreference(splash).getPrefString("pref_v2ray_config_name", ""))
    }

    @Test
    fun deadBackendStillOpensMainWithFlagsUnset() {
        // Stopping the server first makes every load request fail, and the splash must still move
        // on to MainActivity.
        server.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("MainActivity") { shadowOf(splash).nextStartedActivity }
        for (flag in arrayOf("init_info", "init_update", "init_node")) {
            assertEquals(flag, "0", CommUrlApi.getLocalKV(splash, flag))
        }
    }

    @Test
    fun splashSkipsLoadingWhileMainRuns() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(isRunningMain)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // An empty string, rather than "0", shows that loading never started at all.
        assertEquals("", CommUrlApi.getLocalKV(splash, "init_info"))
        // Destroying MainActivity clears isRunningMain, and the next assertion checks it, so later
        // splash tests do not skip loading.
        main.destroy()
        assertFalse(isRunningMain)
    }
}
