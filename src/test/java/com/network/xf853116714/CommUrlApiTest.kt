/*
 * Tests CommUrlApi against the backend run by BackendTest, reading stored values through kv. The
 * rate-limited calls record their last run in lastGetUpdate and lastCheckToken, in seconds since
 * the epoch. setUp zeroes both so every test starts as though neither call has run yet.
 */
package com.network.xf853116714

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.ShareActivity
import com.network.xf853116714.ui.default_backup_domain
import com.network.xf853116714.ui.default_random_domain
import com.network.xf853116714.ui.lastCheckToken
import com.network.xf853116714.ui.lastGetUpdate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CommUrlApiTest : BackendTest() {
    /**
     * Keys written by updateUserInfo, which logout has to blank.
     */
    private val userKeys = listOf("user_token", "user_level", "level_name", "user_endtime", "user_nick")

    @Before
    fun setUp() {
        lastGetUpdate = 0
        lastCheckToken = 0
    }

    /**
     * Seconds, the unit the two interval timestamps use.
     */
    private fun now() = (System.currentTimeMillis() / 1000).toInt()

    /**
     * Registers member01 and returns the raw response body for updateUserInfo to store.
     */
    private fun register(): String = CommUrlApi.doRegister(app, "member01", "", "secret01")

    @Test
    fun screenPromptsForANewerVersionOncePerInterval() {
        val share = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        // Building the screen is enough to start the update check.
        val dialog = waitFor("update prompt") { ShadowAlertDialog.getLatestAlertDialog() }
        assertTrue(shadowOf(dialog).message.toString().startsWith("发现新版本 v1.0.1"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val download = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The positive button opens the backend's /download page with a view intent.
        assertEquals(server.baseUrl + "/download", download.dataString)

        // 3000 s ago is inside the interval, so the call does nothing and the timestamp stays put.
        // 3601 s ago is past it, so a second prompt appears.
        val recent = now() - 3000
        lastGetUpdate = recent
        CommUrlApi.getUpdateInterval(share)
        assertEquals(recent, lastGetUpdate)
        // Reset so the next wait sees only a new dialog.
        ShadowAlertDialog.reset()
        lastGetUpdate = now() - 3601
        CommUrlApi.getUpdateInterval(share)
        waitFor("second prompt") { ShadowAlertDialog.getLatestAlertDialog() }
    }

    @Test
    fun infoRefreshAtMostOncePerInterval() {
        // 200 s ago is skipped but 301 s ago refreshes, which puts this interval between 200 and
        // 301 s.
        val recent = now() - 200
        lastCheckToken = recent
        CommUrlApi.getMyInfoInterval(app)
        assertEquals(recent, lastCheckToken)
        lastCheckToken = now() - 301
        CommUrlApi.getMyInfoInterval(app)
        // The refresh finishes in the background, and the stored six-character code shows that it
        // ran.
        waitFor("device info") { kv("code").length == 6 }
        // The timestamp moves to the current time, allowing one second for the clock to tick.
        assertTrue(lastCheckToken >= now() - 1)
    }

    @Test
    fun deadDomainFallsBackToABackupElseEmpty() {
        // Nothing answers on port 1, so getInfo has to fall back to the backup domain to get its
        // code.
        default_random_domain = arrayOf("http://127.0.0.1:1")
        assertEquals(6, JSONObject(CommUrlApi.getInfo(app)).getString("code").length)
        default_backup_domain = arrayOf("http://127.0.0.1:1")
        // With both domain lists unreachable, getInfo and getNode return "" instead of throwing.
        assertEquals("", CommUrlApi.getInfo(app))
        assertEquals("", CommUrlApi.getNode(app))
    }

    @Test
    fun updateInfoAndUserInfoStoreOnlyJsonBodies() {
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
        val code = kv("code")
        assertEquals(6, code.length)
        // The share url is built from the backend's base url and the assigned code.
        assertEquals(server.baseUrl + "/redirect?code=" + code, kv("api_share_url"))
        assertEquals(2, JSONArray(kv("api_vips")).length())

        CommUrlApi.updateUserInfo(app, register())
        // After registering, the stored values are level 1, the free-user level name, end time 0
        // and nick member01. drop(1) leaves out user_token.
        assertEquals(listOf("1", "免费用户", "0", "member01"), userKeys.drop(1).map { kv(it) })
        assertTrue(CommUrlApi.isLogin(app))

        // Snapshot taken before feeding an HTML error page and an empty body; neither is allowed
        // to change a stored key.
        val before = (userKeys + "code").map { kv(it) }
        CommUrlApi.updateInfo(app, "<html>502 Bad Gateway</html>")
        CommUrlApi.updateUserInfo(app, "<html>502 Bad Gateway</html>")
        CommUrlApi.updateUserInfo(app, "")
        assertEquals(before, (userKeys + "code").map { kv(it) })
    }

    @Test
    fun onlyLevelsTwoAndThreeAreVip() {
        // Every level outside 2 and 3, including the empty string, counts as not VIP.
        for ((level, vip) in listOf("1" to false, "2" to true, "3" to true, "0" to false, "4" to false, "" to false)) {
            CommUrlApi.setLocalKV(app, "user_level", level)
            assertEquals("level '$level'", vip, CommUrlApi.isVip(app))
        }
    }

    @Test
    fun logoutClearsTheUser() {
        CommUrlApi.updateUserInfo(app, register())
        assertTrue(userKeys.all { kv(it) != "" })
        CommUrlApi.logout(app)
        assertEquals(userKeys.map { "" }, userKeys.map { kv(it) })
        assertFalse(CommUrlApi.isLogin(app))
    }

    @Test
    fun refusedNodeGivesEmpty() {
        CommUrlApi.updateUserInfo(app, register())
        // Area 201 in country 2 is refused to this level-1 user; raising the level to 2 for one
        // day makes the node config come back.
        CommUrlApi.setLocalKV(app, "area_id", "201")
        CommUrlApi.setLocalKV(app, "country_id", "2")
        assertEquals("", CommUrlApi.getNode(app))
        server.setLevel("member01", 2, now() + 86400L)
        assertEquals("jp2.nodes.example", JSONObject(CommUrlApi.getNode(app)).getJSONObject("config").getString("server"))
    }
}
