/*
 * Robolectric tests of LoginActivity against the BackendTest server, covering account login, phone
 * login, registration, input checks and the SMS countdown. Helpers reach the private EditText
 * fields by reflection, find views by their shown text and read the latest toast. The screen
 * reports both local check failures and server answers through toasts. sendCode switches to the
 * phone tab, sends a code and waits for the success toast and the countdown label. Tests that send
 * a code set remain_tick to 0 and call UpdateUI at the end, so the timer stops rather than ticking
 * into later tests. Success shows as the screen finishing and user values being stored.
 */
package com.network.xf853116714

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.LoginActivity
import com.network.xf853116714.ui.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest : BackendTest() {
    private fun open(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun edit(login: LoginActivity, field: String): EditText =
        LoginActivity::class.java.getDeclaredField(field).also { it.isAccessible = true }.get(login) as EditText

    private fun view(login: LoginActivity, text: String): TextView =
        findText(login.window.decorView, text) ?: throw AssertionError("no view $text")

    private fun tap(login: LoginActivity, text: String) = view(login, text).performClick()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun sendCode(login: LoginActivity, phone: String): TextView {
        tap(login, "手机登录")
        edit(login, "phoneEdit").setText(phone)
        val send = view(login, "发送验证码")
        send.performClick()
        // The wait ends only once both the toast and the changed button label have been seen.
        waitFor("code sent, countdown running") { toast() == "验证码已发送" && send.text != "发送验证码" }
        return send
    }

    private fun closedWith(login: LoginActivity, message: String) {
        waitFor("screen closed") { login.isFinishing }
        assertEquals(message, toast())
    }

    @Test
    fun registerThenLogInWithAccountAndPassword() {
        val reg = open()
        edit(reg, "accountEdit").setText("tester01")
        tap(reg, "注册")
        // The empty password is refused locally with a toast, before any request.
        assertEquals("密码不能为空", toast())
        edit(reg, "passwdEdit").setText("secret99")
        tap(reg, "注册")
        closedWith(reg, "注册成功")
        assertEquals("tester01", kv("user_nick"))
        assertEquals("免费用户", kv("level_name"))
        val firstToken = kv("user_token")

        // Only the server knows of this level change, so the login below must fetch and store it.
        server.setLevel("tester01", 2, 1900000000)
        val login = open()
        tap(login, "登录")
        assertEquals("账号不能为空", toast())
        edit(login, "accountEdit").setText("tester01")
        edit(login, "passwdEdit").setText("secret99")
        tap(login, "登录")
        closedWith(login, "登录成功")
        // A new login issues a token that differs from the one registration stored.
        assertTrue(kv("user_token").isNotEmpty() && kv("user_token") != firstToken)
        assertEquals("2", kv("user_level"))
        assertEquals("黄金会员", kv("level_name"))
        // 1900000000 is the end time given to setLevel above, stored as its decimal string.
        assertEquals("1900000000", kv("user_endtime"))
        assertEquals("tester01", kv("user_nick"))
    }

    @Test
    fun phoneLoginWithSmsCode() {
        val login = open()
        val send = sendCode(login, "13800138000")
        assertFalse(send.isEnabled)
        // The button label carries the current remain_tick value inside the brackets.
        assertEquals("重发(${login.remain_tick})", send.text.toString())

        tap(login, "立即登录")
        assertEquals("验证码不能为空", toast())
        // verifyCode returns the code the test server generated for this number.
        edit(login, "verifyEdit").setText(server.verifyCode("13800138000"))
        tap(login, "立即登录")
        closedWith(login, "登录成功")
        assertEquals("13800138000", kv("user_nick"))
        assertEquals("1", kv("user_level"))
        assertTrue(kv("user_token").isNotEmpty())
        // ends the countdown, which stops its timer
        login.remain_tick = 0
        login.UpdateUI()
    }

    @Test
    fun countdownEndsAndTheCodeCanBeSentAgain() {
        val login = open()
        val send = sendCode(login, "13800138000")
        // With remain_tick at 1, the first UpdateUI counts down to 0 and keeps the button
        // disabled; the second, at 0, ends the countdown and enables the resend label.
        login.remain_tick = 1
        login.UpdateUI()
        assertEquals("重发(0)", send.text.toString())
        assertFalse(send.isEnabled)
        login.UpdateUI()
        assertEquals("重发验证码", send.text.toString())
        assertTrue(send.isEnabled)

        // the cancelled timer must have been replaced, or this second send throws
        ShadowToast.reset()
        send.performClick()
        waitFor("code sent again") { toast() == "验证码已发送" }
        assertFalse(send.isEnabled)
        login.remain_tick = 0 // stops the timer
        login.UpdateUI()
    }

    @Test
    fun lengthRulesAreCheckedBeforeAnyRequest() {
        val login = open()
        val account = edit(login, "accountEdit")
        val passwd = edit(login, "passwdEdit")
        val badAccount = "账号格式不对，账号6-30个字符"
        val badPasswd = "密码格式不对，账号6-30个字符"
        // Each case puts one field just outside the 6 to 30 range, at 5 or 31 characters, with the
        // other field valid, so the message names the bad field.
        for ((a, p, message) in listOf(
            Triple("abcde", "secret99", badAccount), Triple("a".repeat(31), "secret99", badAccount),
            Triple("tester01", "12345", badPasswd), Triple("tester01", "p".repeat(31), badPasswd)
        )) {
            account.setText(a)
            passwd.setText(p)
            tap(login, "登录")
            assertEquals("$a/$p", message, toast())
        }
        tap(login, "手机登录")
        // Ten- and twelve-digit numbers are refused locally, so the server never generates a code
        // for them.
        for (phone in arrayOf("1380013800", "138001380001")) {
            edit(login, "phoneEdit").setText(phone)
            tap(login, "发送验证码")
            assertEquals(phone, "手机号码格式不对", toast())
        }
        assertNull(server.verifyCode("1380013800"))
        assertEquals("", kv("loginmode_default"))

        // 6 and 30 characters are accepted
        tap(login, "账号登录")
        // Exactly 6 and 30 characters are the inclusive edges and pass the checks.
        account.setText("abcdef")
        passwd.setText("p".repeat(30))
        tap(login, "注册")
        closedWith(login, "注册成功")
    }

    @Test
    fun refusalsShowTheServerMessageAndTheFieldsAreRemembered() {
        CommUrlApi.doRegister(app, "tester02", "", "secret99")
        val login = open()
        edit(login, "accountEdit").setText("tester02")
        edit(login, "passwdEdit").setText("wrong999")
        tap(login, "登录")
        // Server refusals arrive asynchronously, so their toasts are awaited rather than read at
        // once.
        waitFor("wrong password") { toast() == "账号或密码错误" }
        tap(login, "注册")
        waitFor("existing account") { toast() == "账号已存在" }
        tap(login, "手机登录")
        edit(login, "phoneEdit").setText("13900139000")
        edit(login, "verifyEdit").setText("123456")
        tap(login, "立即登录")
        waitFor("wrong code") { toast() == "验证码错误" }
        assertFalse(login.isFinishing)
        // None of the three refusals stores a token.
        assertEquals("", kv("user_token"))

        val again = open()
        // A new screen reopens on the phone tab (index 1), the mode last tried, with both typed
        // values restored.
        assertEquals(1, again.selectIndex)
        assertEquals("13900139000", edit(again, "phoneEdit").text.toString())
        assertEquals("tester02", edit(again, "accountEdit").text.toString())
    }

    @Test
    fun forgotPasswordOpensTheStoredPage() {
        val login = open()
        tap(login, "忘记密码?")
        // Before any info is stored there is no page address, so the tap starts nothing.
        assertNull(shadowOf(login).nextStartedActivity)

        // Storing the info response supplies the address that the second tap opens.
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
        tap(login, "忘记密码?")
        val page = shadowOf(login).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals(server.baseUrl + "/forgot", page.getStringExtra("url"))
    }

    @Test
    fun closingTheScreenStopsItsCountdown() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        sendCode(login, "13800138000")
        // Destroys the screen mid-countdown; after more than a second and an idled looper,
        // remain_tick must be unchanged.
        screen.pause().stop().destroy()
        val left = login.remain_tick
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("the countdown still ticks", left, login.remain_tick)
    }
}
