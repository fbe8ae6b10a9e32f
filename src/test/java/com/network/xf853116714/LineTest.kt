/*
 * Robolectric tests of LineActivity, the node picker, driven through its list and dialogs against
 * the BackendTest server. setUp stamps lastGetUpdate and lastCheckToken with the current second
 * and stores fresh info, so the screen's periodic refresh and update prompt stay quiet. tearDown
 * zeroes them because they are shared globals. Helpers log in by registering an account, open the
 * screen, wait for its loading overlay to hide, read the rows of the selected tab, and tap rows or
 * confirm the latest dialog. They idle the main looper afterwards so posted work runs. Results are
 * checked through the stored key-value pairs read by kv.
 */
package com.network.xf853116714

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.LineActivity
import com.network.xf853116714.ui.LineItem
import com.network.xf853116714.ui.LoginActivity
import com.network.xf853116714.ui.VipActivity
import com.network.xf853116714.ui.lastCheckToken
import com.network.xf853116714.ui.lastGetUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LineTest : BackendTest() {
    /**
     * The 日本 group arrives open, so its two nodes follow its row, while the 美国 group arrives
     * closed and shows only its own row.
     */
    private val globalRows = listOf("日本 东京 免费", "香港 免费", "日本", "日本 东京 VIP1", "日本 大阪 免费", "美国")

    @Before
    fun setUp() {
        // keep the screen's periodic info refresh and update prompt out of these tests
        lastGetUpdate = (System.currentTimeMillis() / 1000).toInt()
        lastCheckToken = lastGetUpdate
        // Stores the backend's info response locally, as the splash screen does, before any
        // LineActivity is built.
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
    }

    @After
    fun tearDown() {
        lastGetUpdate = 0
        lastCheckToken = 0
    }

    /**
     * Registers the account with an empty second argument and the given password, then stores the
     * returned user info, leaving the app logged in.
     */
    private fun logIn(account: String) =
        CommUrlApi.updateUserInfo(app, CommUrlApi.doRegister(app, account, "", "secret01"))

    private fun open(): LineActivity = Robolectric.buildActivity(LineActivity::class.java).setup().get().also { loaded(it) }

    /** Waits until the loading overlay, shown synchronously when a load starts, is gone again. */
    private fun loaded(line: LineActivity) {
        // The overlay is the label's grandparent; since it is shown synchronously when a load
        // starts, finding it right after setup means the wait cannot miss it.
        val overlay = findText(line.window.decorView, "载入中...")!!.parent.parent as View
        waitFor("list loaded") { overlay.visibility == View.GONE }
    }

    /**
     * Only the selected tab's adapter is read, so switching tabs changes what every helper below
     * sees.
     */
    private fun items(line: LineActivity): List<LineItem> = line.lineAdapters[line.selectIndex].list

    private fun rows(line: LineActivity) = items(line).map { it.name }

    private fun item(line: LineActivity, name: String) = items(line).first { it.name == name }

    private fun tap(line: LineActivity, name: String) {
        val list = findList(line.window.decorView)!!
        // The name must be shown in the current rows, since indexOf gives -1 otherwise.
        val pos = rows(line).indexOf(name)
        // performItemClick needs a row view, so a fresh one is built from the adapter at that
        // position.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(message: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog text is asserted before its positive button is pressed, so confirming the
        // wrong dialog fails here.
        assertEquals(message, shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickingAnEnabledNodeAppliesItAndCloses() {
        logIn("linetest01")
        val line = open()
        tap(line, "日本 大阪 免费")
        waitFor("screen closed") { line.isFinishing }
        // area_id, area_name, country_id and node_config are all written before the screen
        // finishes.
        assertEquals("202", kv("area_id"))
        assertEquals("日本 大阪 免费", kv("area_name"))
        assertEquals("2", kv("country_id"))
        assertTrue(kv("node_config").contains("jp3.nodes.example"))
        assertEquals("日本 大阪 免费", getDefaultDPreference(app).getPrefString("pref_v2ray_config_name", ""))
    }

    @Test
    fun groupsFollowOpenAndTapsToggleThem() {
        logIn("linetest02")
        val line = open()
        assertEquals(globalRows, rows(line))
        tap(line, "美国")
        // Tapping a closed group inserts its nodes directly after its own row.
        assertEquals(globalRows + listOf("美国 洛杉矶 VIP1", "美国 纽约 VIP2"), rows(line))
        // collapsing keeps the group row and removes only its own nodes
        tap(line, "日本")
        assertEquals(listOf("日本 东京 免费", "香港 免费", "日本", "美国", "美国 洛杉矶 VIP1", "美国 纽约 VIP2"), rows(line))
        tap(line, "日本")
        // state 1 marks the group as open again after the second tap.
        assertEquals(1, item(line, "日本").state)
        assertEquals(listOf("日本", "日本 东京 VIP1", "日本 大阪 免费"), rows(line).subList(2, 5))

        // Switching tabs starts a new load, so the overlay is awaited again before rows are read.
        findText(line.window.decorView, "游戏专线")!!.performClick()
        loaded(line)
        assertEquals(listOf("亚服", "新加坡 游戏1", "台湾 游戏1", "欧美服"), rows(line))
        assertNotNull("the tab's tip", findText(line.window.decorView, "低延迟游戏加速，仅限VIP会员使用"))
    }

    @Test
    fun guestIsAskedToLogInAndTheListReloadsAfterwards() {
        val line = open()
        tap(line, "日本 东京 免费")
        confirm("登录后才能使用该线路")
        val login = shadowOf(line).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // 10087 is the request code used for LoginActivity, and the result below is delivered for
        // that same intent so the screen reloads.
        assertEquals(10087, login.requestCode)
        assertEquals("", kv("area_id"))

        logIn("linetest03")
        // The swapped-in list records changes made off the main thread, so the reload is shown to
        // touch the visible rows only on the main thread.
        val shown = MainThreadList<LineItem>()
        line.lineAdapters[0].list = shown
        shadowOf(line).receiveResult(login.intent, Activity.RESULT_OK, null)
        loaded(line)
        assertEquals(globalRows, rows(line))
        assertFalse("the shown rows changed off the main thread", shown.changedOffMain)
        assertEquals(1, item(line, "日本 东京 免费").enable)
    }

    @Test
    fun lockedNodeAsksForVipAndEveryTabUnlocksAfterUpgrade() {
        logIn("linetest04")
        val line = open()
        findText(line.window.decorView, "游戏专线")!!.performClick()
        loaded(line)
        // enable 0 marks the node as locked for this free account.
        assertEquals(0, item(line, "新加坡 游戏1").enable)
        findText(line.window.decorView, "全球线路")!!.performClick()

        tap(line, "日本 东京 VIP1")
        confirm("该线路仅限VIP会员使用，请升级VIP")
        val vip = shadowOf(line).nextStartedActivityForResult
        assertEquals(VipActivity::class.java.name, vip.intent.component!!.className)
        assertEquals(10087, vip.requestCode)
        assertEquals("", kv("area_id"))
        assertFalse(line.isFinishing)

        // Raises the account to level 2 for one day (86400 seconds) on the server only, so the
        // screen learns of it only through the reload after the VIP result.
        server.setLevel("linetest04", 2, System.currentTimeMillis() / 1000 + 86400)
        shadowOf(line).receiveResult(vip.intent, Activity.RESULT_OK, null)
        loaded(line)
        assertEquals(globalRows, rows(line))
        assertEquals(1, item(line, "日本 东京 VIP1").enable)
        findText(line.window.decorView, "游戏专线")!!.performClick()
        loaded(line)
        assertEquals(1, item(line, "新加坡 游戏1").enable)
    }

    @Test
    fun failedNodeFetchKeepsTheScreenOpen() {
        logIn("linetest05")
        val line = open()
        // With the server down after loading, fetching the tapped node fails; the overlay still
        // hides, the screen stays open and nothing is stored.
        server.stop()
        tap(line, "香港 免费")
        loaded(line)
        assertFalse(line.isFinishing)
        assertEquals("", kv("node_config"))
    }
}
