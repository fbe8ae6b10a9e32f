/*
 * Robolectric tests of MainActivity's buttons and its connect flow, run without a backend. connect
 * taps the button and answers the VPN permission activity the screen starts with RESULT_OK, as if
 * the user granted it. Robolectric records started services without running them, so the connect
 * test builds the recorded ProxyVpnService itself and then waits for the button label to change.
 * The refusal test checks that without a stored node_config no service starts and the first-use
 * string is toasted.
 */
package com.network.xf853116714

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.network.xf853116714.service.ProxyVpnService
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.LineActivity
import com.network.xf853116714.ui.MainActivity
import com.network.xf853116714.ui.SettingActivity
import com.network.xf853116714.ui.ShareActivity
import com.network.xf853116714.ui.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** Taps connect and grants the VPN permission that VpnService.prepare asks for. */
    private fun connect(main: MainActivity) {
        main.connectBtn.performClick()
        val prepare = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(prepare.intent, Activity.RESULT_OK, null)
    }

    private fun button(main: MainActivity, text: String): TextView =
        findText(main.window.decorView, text) ?: throw AssertionError("no button $text")

    @Test
    fun buttonsOpenEveryScreen() {
        CommUrlApi.setLocalKV(RuntimeEnvironment.getApplication(), "area_name", "东京 2")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The line button shows the stored area_name after a "线路: " prefix, and that same text
        // locates it below.
        assertEquals("线路: 东京 2", main.lineName.text.toString())
        val targets = arrayOf(
            "线路: 东京 2" to LineActivity::class.java, "个人中心" to UserActivity::class.java,
            "分享推广" to ShareActivity::class.java, "设置" to SettingActivity::class.java
        )
        for ((text, screen) in targets) {
            button(main, text).performClick()
            // nextStartedActivity consumes its record, so each loop pass reads only the screen
            // started by its own click.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun connectStartsAndStopsTheVpn() {
        val app = RuntimeEnvironment.getApplication()
        CommUrlApi.setLocalKV(app, "node_config", """{"protocol":"vmess","server":"jp1.nodes.example","port":443}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        connect(main)
        val start: Intent = shadowOf(app).nextStartedService
        assertEquals(ProxyVpnService::class.java.name, start.component!!.className)
        // startCommand(0, 1) passes no flags and start id 1 to the service created from the
        // recorded intent.
        val service = Robolectric.buildService(ProxyVpnService::class.java, start).create().startCommand(0, 1)
        waitFor("connected") { main.connectBtn.text == "断开" }

        main.connectBtn.performClick()
        waitFor("disconnected") { main.connectBtn.text == "连接" }
        // The second click must make the service stop itself.
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun connectWithoutNodeIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        connect(main)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.app_tile_first_use), ShadowToast.getTextOfLatestToast())
    }
}
