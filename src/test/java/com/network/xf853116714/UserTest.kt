/*
 * Checks the user screen against BackendServer. It covers the guest view with the device code, the
 * VIP badge and expiry line drawn from the stored level, the links list and its ng_ad and
 * ng_sensitive filters, and logout. A screen reads the stored key/value data when it is created.
 * Its InfoTask then fetches fresh data and writes it back, so a screen opened later shows what the
 * earlier one stored. The helpers look only at direct children of the content frame, so views
 * inside list rows never match.
 */
package com.network.xf853116714

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.ListItem
import com.network.xf853116714.ui.UserActivity
import com.network.xf853116714.ui.VipActivity
import com.network.xf853116714.ui.WebActivity
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserTest : BackendTest() {
    private fun open(): UserActivity = Robolectric.buildActivity(UserActivity::class.java).setup().get()

    private fun loginAs(account: String, level: Int, endtime: Long) {
        // Registering makes a level-1 account. setLevel then changes it on the server, and only
        // the login answer stored afterwards carries the new level and endtime.
        CommUrlApi.doRegister(app, account, "", "secret99")
        server.setLevel(account, level, endtime)
        CommUrlApi.updateUserInfo(app, CommUrlApi.doLogin(app, account, "", "secret99"))
    }

    /** The screen's own views: children of the content frame, not list rows. */
    private fun parts(user: UserActivity): List<View> =
        user.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    private fun shownText(user: UserActivity, text: String): TextView? =
        parts(user).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    /**
     * Hidden images map to 0 so they can never match. The result is the resource id of the first
     * shown vip2 or vip3 badge, or null when neither is shown.
     */
    private fun badge(user: UserActivity): Int? = parts(user).filterIsInstance<ImageView>()
        .map { if (it.isShown) shadowOf(it.drawable).createdFromResId else 0 }
        .firstOrNull { it == R.drawable.vip2 || it == R.drawable.vip3 }

    /**
     * endtime is in seconds, hence the factor 1000. The text only matches if the screen formats
     * the time with this same pattern and the default time zone.
     */
    private fun expiry(endtime: Long) = "会员到期时间: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(endtime * 1000))

    private fun lists(user: UserActivity) = parts(user).filterIsInstance<ListView>()

    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as ListItem }

    /**
     * performItemClick needs a row view, so one is made from the adapter. Position and id are
     * passed as the same number.
     */
    private fun click(list: ListView, position: Int) =
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())

    @Test
    fun guestSeesCodeAndVersionAndUpgrades() {
        // Storing the info answer first gives the screen a device code and the links to list.
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
        val user = open()
        assertTrue(shownText(user, "游客" + kv("code")) != null)
        // The first list holds the link rows, all five when no filter is set. The second list
        // holds the app rows, with the version in its row 1.
        assertEquals(5, rows(lists(user)[0]).size)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("版本号:v$version", rows(lists(user)[1])[1].name)
        shownText(user, "升级会员")!!.performClick()
        assertEquals(VipActivity::class.java.name, shadowOf(user).nextStartedActivity.component!!.className)
    }

    @Test
    fun vipBadgeAndExpiryFollowTheRefreshedLevel() {
        loginAs("vipuser1", 2, 1900000000)
        // The level is raised only after login. The screen therefore first shows the stored level
        // 2, while its InfoTask fetches level 3.
        server.setLevel("vipuser1", 3, 1950000000)
        val user = open()
        assertTrue(shownText(user, "vipuser1") != null)
        assertEquals(R.drawable.vip2, badge(user))
        assertTrue(shownText(user, expiry(1900000000)) != null)
        assertNull(shownText(user, "升级会员"))
        assertNull(shownText(user, "黄金会员"))

        // the screen's InfoTask stores the level the server has now
        waitFor("refreshed info") { kv("user_endtime") == "1950000000" }
        assertEquals("3", kv("user_level"))
        assertEquals("钻石会员", kv("level_name"))
        val next = open()
        assertEquals(R.drawable.vip3, badge(next))
        assertTrue(shownText(next, expiry(1950000000)) != null)
    }

    @Test
    fun expiredUserIsShownAsFree() {
        // A level-1 account whose endtime has passed shows no badge and no expiry line, and it
        // does show the upgrade entry.
        loginAs("olduser1", 1, 1600000000)
        val user = open()
        assertTrue(shownText(user, "olduser1") != null)
        assertNull(badge(user))
        assertNull(shownText(user, expiry(1600000000)))
        assertTrue(shownText(user, "升级会员") != null)
    }

    @Test
    fun linksOpenInAppOrInTheBrowserAndFollowTheSettings() {
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
        val user = open()
        val links = lists(user)[0]
        // Row 1 is an in-app link, so it opens WebActivity with the URL as the "url" extra. Row 3
        // is not in-app, so it goes out through ACTION_VIEW.
        click(links, 1)
        val inApp = shadowOf(user).nextStartedActivity
        assertEquals(WebActivity::class.java.name, inApp.component!!.className)
        // Link paths come back from the server prefixed with its base URL.
        assertEquals(server.baseUrl + "/links/help", inApp.getStringExtra("url"))
        click(links, 3)
        val browser = shadowOf(user).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(server.baseUrl + "/links/promo", browser.dataString)

        // With ng_ad set, the ad rows are dropped, and the expected names show which four rows
        // remain.
        CommUrlApi.setLocalKV(app, "ng_ad", "1")
        val noAds = open()
        val kept = lists(noAds)[0]
        assertEquals(listOf("升级会员", "使用帮助", "邀请好友", "海外资讯"), rows(kept).map { it.name })
        // positions count the kept rows only
        click(kept, 3)
        assertEquals(server.baseUrl + "/links/news", shadowOf(noAds).nextStartedActivity.dataString)

        CommUrlApi.setLocalKV(app, "ng_sensitive", "1")
        assertEquals(listOf("升级会员", "使用帮助", "邀请好友"), rows(lists(open())[0]).map { it.name })
        // Five rows, minus one sensitive row, leave four. Each flag therefore filters on its own.
        CommUrlApi.setLocalKV(app, "ng_ad", "")
        assertEquals(4, rows(lists(open())[0]).size)
    }

    @Test
    fun logoutClearsTheUserAndCloses() {
        loginAs("leaver01", 2, 1900000000)
        // user_links is emptied so that a non-empty value later proves the InfoTask has written
        // its answer.
        CommUrlApi.setLocalKV(app, "user_links", "")
        val user = open()
        // logging out before the screen's InfoTask ends would let it store the user again
        waitFor("info refreshed") { kv("user_links") != "" }
        // Row 0 of the second list is the logout entry.
        click(lists(user)[1], 0)
        for (key in arrayOf("user_token", "user_level", "level_name", "user_endtime", "user_nick")) {
            assertEquals(key, "", kv(key))
        }
        assertEquals("账号已登出", ShadowToast.getTextOfLatestToast())
        assertTrue(user.isFinishing)
        // The guest line still uses the device code, because logout leaves code in place.
        assertTrue(shownText(open(), "游客" + kv("code")) != null)
    }
}
