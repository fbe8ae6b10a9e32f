/*
 * Exercises the VIP plans screen against BackendServer. It covers per-tab plan loading, buying
 * through the payment page and confirming afterwards, the promo countdown advanced by UpdateUI,
 * login prompts for guests, and stopping the countdown on close. Plans are fetched off the main
 * thread into vip.lineAdapters, one adapter per tab. The tests therefore wait until the list shows
 * the expected tab's adapter and that adapter has rows. Each plan's enable flag and enable_desc
 * decide the prompt shown on a tap. Accepting a prompt starts a page for result whose URL carries
 * the token and the device code.
 */
package com.network.xf853116714

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.LoginActivity
import com.network.xf853116714.ui.VipActivity
import com.network.xf853116714.ui.VipAdapter
import com.network.xf853116714.ui.VipItem
import com.network.xf853116714.stub.BackendServer
import com.network.xf853116714.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.management.ManagementFactory

@RunWith(RobolectricTestRunner::class)
class VipTest : BackendTest() {
    /** Registers and stores the session as LoginActivity does; returns the account. */
    private fun logIn(): String {
        // register answers with the same session data as login, so storing that answer leaves a
        // level-1 token in local data.
        CommUrlApi.updateUserInfo(app, CommUrlApi.doRegister(app, "buyer01", "", "secret01"))
        return "buyer01"
    }

    private fun list(vip: VipActivity): ListView = findList(vip.window.decorView)!!

    /** Opens the screen and waits for the first tab's plans. */
    private fun open(): VipActivity {
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        // Both conditions are needed. The list may still show another tab's adapter, or the right
        // adapter may have no rows yet.
        waitFor("plans") { list(vip).adapter === vip.lineAdapters[0] && vip.lineAdapters[0].count > 0 }
        return vip
    }

    private fun selectTab(vip: VipActivity, name: String, index: Int) {
        findText(vip.window.decorView, name)!!.performClick()
        waitFor("tab $name") { list(vip).adapter === vip.lineAdapters[index] && vip.lineAdapters[index].count > 0 }
    }

    private fun tapPlan(vip: VipActivity, position: Int) {
        // Laying out the rows first gives the shadow's click a child view at that position.
        shadowOf(list(vip)).populateItems()
        shadowOf(list(vip)).performItemClick(position)
        // Idling runs what the click posted before the test looks for a dialog or a started
        // activity.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(message: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The message is checked before accepting, so a wrong prompt fails here instead of
        // silently proceeding.
        assertEquals(message, shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun names(vip: VipActivity, tab: Int) = vip.lineAdapters[tab].getMList().map { it.getName() }

    private val gold = listOf("黄金会员 月卡（限时特惠）", "黄金会员 季卡", "黄金会员 年卡")

    /**
     * Row positions in the gold tab are one below the plan ids. Row 1 buys plan 2, and row 2 buys
     * plan 3.
     */
    private fun payUrl(plan: Int) = server.baseUrl + "/pay?plan=$plan&token=" + kv("user_token") +
        "&code=" + kv("code") + "&weixin=0&alipay=0"

    @Test
    fun buyAPlanThenRefreshAfterThePaymentPage() {
        logIn()
        val vip = open()
        assertTrue(findText(vip.window.decorView, "黄金会员") != null && findText(vip.window.decorView, "钻石会员") != null)
        assertEquals(gold, names(vip, 0))

        tapPlan(vip, 1)
        val pay = shadowOf(vip).nextStartedActivityForResult
        // The payment page is opened for result with request code 10086. The result returned under
        // that code is what leads to the completion prompt.
        assertEquals(10086, pay.requestCode)
        assertEquals(WebViewActivity::class.java.name, pay.intent.component!!.className)
        assertEquals(payUrl(2), pay.intent.getStringExtra("url"))

        // level_name is cleared so that only the refresh after the confirmation can set it again.
        CommUrlApi.setLocalKV(app, "level_name", "")
        shadowOf(vip).receiveResult(pay.intent, Activity.RESULT_OK, null)
        confirm("是否已完成订单支付?")
        assertTrue(vip.isFinishing)
        waitFor("info refreshed") { kv("level_name") == "免费用户" }
        // No payment changes the level, so the refreshed data is still level 1.
        assertEquals("1", kv("user_level"))
    }

    @Test
    fun promoCountdownRunsIntoTheNextState() {
        logIn()
        val vip = open()
        val gold = vip.lineAdapters[0]
        val running = gold.getMList()[0]
        assertEquals(1, running.getInsale())
        shadowOf(list(vip)).populateItems()
        // The left time counts hundredths of a second. 372150 is 3721 s and 50 hundredths, which
        // is 1 h 2 min 1 s and the 50 in the last field of the expected text.
        running.setInsale_left(372150)
        vip.UpdateUI()
        assertEquals("限时优惠 01小时02分01秒50毫秒", running.getInsale_desc())
        // The visible row's holder must show the same text, so UpdateUI changes the shown view and
        // not only the item.
        val holder = list(vip).getChildAt(0).tag as VipAdapter.ViewHolder
        assertEquals(running.getInsale_desc(), holder.getMTextView().text.toString())

        // a running sale that runs out leaves the list
        running.setInsale_left(5)
        // 5 hundredths equals one 50 ms tick, and this one UpdateUI call is enough to end the
        // sale.
        vip.UpdateUI()
        assertEquals(listOf("黄金会员 季卡", "黄金会员 年卡"), gold.getMList().map { it.getName() })

        // a promo that has not started turns into a sale counting down from sale_time
        selectTab(vip, "钻石会员", 1)
        val soon = vip.lineAdapters[1].getMList()[0]
        assertEquals(0, soon.getInsale())
        soon.setInsale_left(5)
        vip.UpdateUI()
        assertEquals(1, soon.getInsale())
        // 360000 hundredths is 3600 s, the sale_time this plan counts down from once its promo
        // starts.
        assertEquals(360000, soon.getInsale_left())
        vip.UpdateUI()
        // The second call formats the new sale's full hour.
        assertEquals("限时优惠 01小时00分00秒00毫秒", soon.getInsale_desc())
        // The plan stays in the list after turning into a sale, so the tab still has both plans.
        assertEquals(2, vip.lineAdapters[1].count)
    }

    @Test
    fun guestIsAskedToLogInBeforeBuyingOrSeeingOrders() {
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
        val vip = open()
        // As a guest, the plan's prompt asks for a login, and accepting it starts LoginActivity
        // under request code 10087 instead of a payment page.
        tapPlan(vip, 1)
        confirm("需要登录后才能购买")
        val login = shadowOf(vip).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(10087, login.requestCode)

        findText(vip.window.decorView, "我的订单")!!.performClick()
        confirm("需要登录后才能查看")
        assertEquals(10087, shadowOf(vip).nextStartedActivityForResult.requestCode)

        logIn()
        val shown = MainThreadList<VipItem>()
        // The list is swapped in before the login result arrives, so the reload fills it and any
        // add from another thread sets its flag.
        vip.lineAdapters[0].setList(shown)
        shadowOf(vip).receiveResult(login.intent, Activity.RESULT_OK, null)
        // The count alone could end the wait while loading is still going on. The loading text
        // must also be hidden.
        waitFor("plans reloaded") { vip.lineAdapters[0].count > 0 && !findText(vip.window.decorView, "载入中...")!!.isShown }
        assertEquals(3, vip.lineAdapters[0].count)
        // UpdateUI walks the shown list on the main thread every 50 ms
        assertFalse("the shown plans changed off the main thread", shown.changedOffMain)

        findText(vip.window.decorView, "我的订单")!!.performClick()
        val orders = shadowOf(vip).nextStartedActivityForResult
        // Once logged in, the orders page opens at once under request code 10088.
        assertEquals(10088, orders.requestCode)
        assertEquals(server.baseUrl + "/orders?token=" + kv("user_token") +
            "&code=" + kv("code"), orders.intent.getStringExtra("url"))
    }

    @Test
    fun promptsForPromoNotStartedAndEnableDesc() {
        val account = logIn()
        val vip = open()
        tapPlan(vip, 2)
        // Plan 3's enable_desc is shown first, and accepting opens its payment URL.
        confirm("购买后将立即生效，确定购买吗?")
        assertEquals(payUrl(3), shadowOf(vip).nextStartedActivityForResult.intent.getStringExtra("url"))

        selectTab(vip, "钻石会员", 1)
        tapPlan(vip, 0)
        // A promo that has not started only prompts, and accepting starts nothing.
        confirm("促销还未开始")
        assertNull(shadowOf(vip).nextStartedActivityForResult)

        // a plan below the user's level is shown but its confirm opens nothing (enable 0)
        server.setLevel(account, 3, System.currentTimeMillis() / 1000 + 86400)
        // This screen fetches with the raised level. The server marks plans whose level is lower
        // with enable 0 and the higher-level message.
        val diamond = open()
        tapPlan(diamond, 1)
        confirm("您已是更高等级的会员")
        assertNull(shadowOf(diamond).nextStartedActivityForResult)
    }

    @Test
    fun plansStayWithTheirTabWhenTheTabChangesDuringAFetch() {
        logIn()
        // the backend answers nothing while its lock is held here
        val lock = BackendServer::class.java.getDeclaredField("lock").also { it.isAccessible = true }.get(server)
        val vip = synchronized(lock) {
            val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
            waitFor("the first tab's request at the backend") {
                // The wait ends once some thread is blocked on this lock's monitor. That means the
                // first tab's request has reached the server and is parked there.
                ManagementFactory.getThreadMXBean().dumpAllThreads(false, false).any { it.lockInfo?.identityHashCode == System.identityHashCode(lock) }
            }
            // The tab switch happens while the first fetch is parked, so both answers arrive after
            // the switch, and each must still land in its own tab's adapter.
            findText(vip.window.decorView, "钻石会员")!!.performClick()
            vip
        }
        waitFor("both tabs") { vip.lineAdapters.all { it.count > 0 } && !findText(vip.window.decorView, "载入中...")!!.isShown }
        assertEquals(gold, names(vip, 0))
        assertEquals(listOf("钻石会员 月卡（即将开抢）", "钻石会员 年卡"), names(vip, 1))
    }

    @Test
    fun theFetchReplacesCachedPlans() {
        logIn()
        // The cached answer holds one plan the server does not know. Seeing at least three rows
        // with exactly the fresh names shows the fetch replaced the cache instead of adding to it.
        CommUrlApi.setLocalKV(app, "vip_cache_0", """{"result":[{"id":99,"ps":{"title":"旧套餐"}}]}""")
        val vip = open()
        waitFor("fresh plans") { vip.lineAdapters[0].count >= 3 }
        assertEquals(gold, names(vip, 0))
    }

    @Test
    fun closingTheScreenStopsItsCountdown() {
        val screen = Robolectric.buildActivity(VipActivity::class.java).setup()
        val vip = screen.get()
        // The full teardown is run. Sleeping 200 ms, four tick lengths, gives a timer still
        // running the time to repost message 101.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        assertFalse("the 50 ms tick still fires", vip.timer_handler.hasMessages(101))
    }
}
