/*
 * Checks the two web screens: WebViewActivity, opened for result with a request code, and
 * WebActivity, opened for plain links. Each test starts the screen from a bare host activity
 * through CommUrlApi, then builds the screen from the intent Robolectric recorded, since started
 * activities are not launched. ShadowWebView loads nothing. The tests therefore call the screen's
 * WebViewClient by hand for page loads and link taps, and check the URLs it loaded or handed to
 * other apps.
 */
package com.network.xf853116714

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.WebActivity
import com.network.xf853116714.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val payUrl = "https://pay.example/pay?plan=2"

    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun webView(page: Activity) = allViews(page.window.decorView, WebView::class.java).first()

    private fun tapBack(page: Activity) = allViews(page.window.decorView, ImageView::class.java).first {
        // The back control is told apart from other images only by its drawable resource.
        shadowOf(it.drawable).createdFromResId == R.drawable.back
    }.performClick()

    private fun openForResult(open: (Activity) -> Unit, requestCode: Int): WebViewActivity {
        val host = host()
        open(host)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        assertEquals(WebViewActivity::class.java.name, started.intent.component!!.className)
        // The host's record is cleared so the same intent is not returned again by a later query
        // on the host.
        shadowOf(host).clearNextStartedActivities()
        return Robolectric.buildActivity(WebViewActivity::class.java, started.intent).setup().get()
    }

    /** What a WebView tells its client when the page has loaded (ShadowWebView loads nothing). */
    private fun finishLoading(web: WebView) = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

    /**
     * A main-frame GET request with a gesture, for the shouldOverrideUrlLoading overload that
     * takes a WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun webViewPageLoadsWithItsTitleAndBackReturnsOk() {
        // The title passed here becomes the header text, and the URL becomes the WebView's first
        // load.
        val page = openForResult({ CommUrlApi.openWebUrl(it, "订单支付", payUrl, 10086) }, 10086)
        assertNotNull(findText(page.window.decorView, "订单支付"))
        val web = webView(page)
        assertEquals(payUrl, shadowOf(web).lastLoadedUrl)
        // The loading text shows from the start until the client's onPageFinished hides it.
        val loading = findText(page.window.decorView, "载入中...")!!
        assertTrue(loading.isShown)
        finishLoading(web)
        assertFalse(loading.isShown)

        tapBack(page)
        // Back finishes the page with RESULT_OK even though nothing on the page was paid.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertTrue(page.isFinishing)
    }

    @Test
    fun paymentSchemesAreHandedToOtherApps() {
        val page = openForResult({ CommUrlApi.openCustomUrlnew(it, payUrl, 10088) }, 10088)
        val web = webView(page)
        val client = shadowOf(web).webViewClient
        for (url in arrayOf("alipays://platformapi/startapp?appId=20000067", "alipay://pay?id=1", "weixin://wap/pay?prepayid=1")) {
            // Returning true keeps the WebView from loading the URL. The screen instead starts an
            // ACTION_VIEW intent with the exact URL for another app.
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val app = shadowOf(page).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, app.action)
            assertEquals(url, app.dataString)
        }
        // Alipay's web entry carries the app scheme in its "scheme" parameter
        val entry = "https://mapi.alipay.com/platformapi/startapp?scheme=" + Uri.encode("alipays://platformapi/startapp?appId=1")
        // The scheme parameter is decoded, and only the inner app URL is started.
        client.shouldOverrideUrlLoading(web, request(entry))
        assertEquals("alipays://platformapi/startapp?appId=1", shadowOf(page).nextStartedActivity.dataString)

        // A plain https URL returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(payUrl)))
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun webActivityLoadsTheUrlAndItsLinks() {
        val host = host()
        // No request code is given here, so this opens WebActivity with a plain start and not for
        // result.
        CommUrlApi.openCustomUrl(host, "https://help.example/forgot")
        val started = shadowOf(host).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component!!.className)
        val page = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        val web = webView(page)
        assertEquals("https://help.example/forgot", shadowOf(web).lastLoadedUrl)

        finishLoading(web)
        // This is the String overload. Returning true with the new URL as the last load shows the
        // screen opens links itself inside the same WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://help.example/reset"))
        assertEquals("https://help.example/reset", shadowOf(web).lastLoadedUrl)
        tapBack(page)
        assertTrue(page.isFinishing)
    }
}
