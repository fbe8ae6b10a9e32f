/*
 * Robolectric tests of SettingActivity's two filter switches and of how ListAdapter applies them.
 * Row 0 toggles the ng_sensitive key and row 1 toggles ng_ad. A VIP account flips the stored value
 * between "1" and "0" and the row image follows, while a free account only gets an upgrade dialog
 * leading to VipActivity. The last test passes hand-built ListItems through ListAdapter.setList to
 * show that each flag drops rows whose matching field is 1, independently of the other. Only the
 * VIP test starts a backend, and it stops it in finally.
 */
package com.network.xf853116714

import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.ListAdapter
import com.network.xf853116714.ui.ListItem
import com.network.xf853116714.ui.SettingActivity
import com.network.xf853116714.ui.SettingAdapter
import com.network.xf853116714.ui.UserActivity
import com.network.xf853116714.ui.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openSettings(): ListView {
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Idling lets the list lay out its rows so that getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle()
        return findList(screen.window.decorView)!!
    }

    private fun tap(list: ListView, pos: Int) {
        // Uses the laid-out child view, so only rows already on screen can be tapped.
        list.performItemClick(list.getChildAt(pos), pos, pos.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun switchImage(list: ListView, pos: Int): Int {
        val holder = list.getChildAt(pos).tag as SettingAdapter.ViewHolder
        // Reads the resource id the switch image was created from, to tell switch_on from
        // switch_off.
        return shadowOf(holder.mImageView.drawable).createdFromResId
    }

    /**
     * Builds rows named row0, row1 and so on, taking ad and sensitive from each pair in order.
     */
    private fun links(vararg flags: Pair<Int, Int>): ArrayList<ListItem> = flags.mapIndexedTo(ArrayList()) { i, (ad, sensitive) ->
        ListItem().also { it.name = "row$i"; it.ad = ad; it.sensitive = sensitive }
    }

    private fun kept(list: ArrayList<ListItem>): List<String> {
        val adapter = ListAdapter(app)
        adapter.setList(list)
        // Reads what the adapter kept after filtering, not the list it was given.
        return (0 until adapter.count).map { (adapter.getItem(it) as ListItem).name }
    }

    @Test
    fun vipUserTogglesFiltersThatTheUserCentreApplies() {
        val server = startBackend()
        try {
            CommUrlApi.updateUserInfo(app, CommUrlApi.doRegister(app, "settingtest", "", "secret01"))
            server.setLevel("settingtest", 2, System.currentTimeMillis() / 1000 + 86400)
            // Fetches the user info again so the level raised on the server is stored locally
            // before the settings screen reads it.
            CommUrlApi.updateUserInfo(app, CommUrlApi.getUserInfo(app))
            assertEquals("2", CommUrlApi.getLocalKV(app, "user_level"))

            val list = openSettings()
            tap(list, 0)
            assertEquals("1", CommUrlApi.getLocalKV(app, "ng_sensitive"))
            assertEquals(R.drawable.switch_on, switchImage(list, 0))
            assertEquals("已过滤敏感导航", ShadowToast.getTextOfLatestToast())

            val user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
            val names = (0 until user.lineAdapter.count).map { (user.lineAdapter.getItem(it) as ListItem).name }
            // The user centre, opened while the sensitive filter is on, lists these four entries.
            assertEquals(listOf("升级会员", "使用帮助", "邀请好友", "精选推荐"), names)

            tap(list, 0)
            assertEquals("0", CommUrlApi.getLocalKV(app, "ng_sensitive"))
            assertEquals(R.drawable.switch_off, switchImage(list, 0))
            tap(list, 1)
            assertEquals("1", CommUrlApi.getLocalKV(app, "ng_ad"))
            assertEquals(R.drawable.switch_on, switchImage(list, 1))
        } finally {
            server.stop()
        }
    }

    @Test
    fun freeUserIsAskedToUpgradeAndNothingIsStored() {
        // Level "1" marks a free user here, without any server.
        CommUrlApi.setLocalKV(app, "user_level", "1")
        val list = openSettings()
        tap(list, 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("开启屏蔽所有广告，需要开通VIP会员", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val vip = shadowOf(list.context as SettingActivity).nextStartedActivityForResult
        assertEquals(VipActivity::class.java.name, vip.intent.component!!.className)
        assertEquals(10087, vip.requestCode)
        // The refused toggle leaves ng_ad unset and the image off.
        assertEquals("", CommUrlApi.getLocalKV(app, "ng_ad"))
        assertEquals(R.drawable.switch_off, switchImage(list, 1))
    }

    @Test
    fun linksAreFilteredByEachStoredFlag() {
        // Worked case: row1 has ad 1 and row2 has sensitive 1. ng_sensitive=1 drops row2, adding
        // ng_ad=1 also drops row1, and ng_sensitive=0 then brings row2 back.
        val all = links(0 to 0, 1 to 0, 0 to 1)
        assertEquals(listOf("row0", "row1", "row2"), kept(all))
        CommUrlApi.setLocalKV(app, "ng_sensitive", "1")
        assertEquals(listOf("row0", "row1"), kept(all))
        CommUrlApi.setLocalKV(app, "ng_ad", "1")
        assertEquals(listOf("row0"), kept(all))
        CommUrlApi.setLocalKV(app, "ng_sensitive", "0")
        assertEquals(listOf("row0", "row2"), kept(all))
    }
}
