/*
 * Robolectric tests of ShareActivity against the BackendTest server: the share code, its QR image
 * and links, the rules overlay and referrer binding. device registers a device id with the server,
 * stores its info and returns the share code. open clears share_num and waits until both the
 * counts line and the rules table have been filled from their requests. QR images are read back
 * with ZXing, so the tests check the encoded link rather than pixels. Binding results arrive as
 * toasts, which are awaited after tap clears earlier ones.
 */
package com.network.xf853116714

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.ShareActivity
import com.network.xf853116714.ui.default_backup_domain
import com.network.xf853116714.ui.default_random_domain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ShareTest : BackendTest() {
    /** Makes the device known to the server and stores its info, as the splash screen does; returns its share code. */
    private fun device(id: String): String {
        // The stored device_id decides which device getInfo speaks for, so after several calls the
        // last id stays current.
        CommUrlApi.setLocalKV(app, "device_id", id)
        CommUrlApi.updateInfo(app, CommUrlApi.getInfo(app))
        return kv("code")
    }

    /** Opens the screen and waits for its info and rules requests (the counts are cleared to see the refresh). */
    private fun open(): ShareActivity {
        // Clearing share_num means the counts line only appears once the screen's own request has
        // refreshed it.
        CommUrlApi.setLocalKV(app, "share_num", "")
        val share = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        waitFor("counts and rules") {
            findText(share.window.decorView, "已推广0人,共0个金币") != null && findText(share.window.decorView, "邀请人数") != null
        }
        return share
    }

    private fun tap(share: ShareActivity, text: String) {
        ShadowToast.reset()
        findText(share.window.decorView, text)!!.performClick()
    }

    private fun toast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun qrText(bitmap: Bitmap): String? {
        // getPixels fills the array row by row with the width as stride, the layout
        // RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // the image is a generated code, not a photo of one
            QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
        } catch (e: ReaderException) {
            // Any image without a readable code gives null, which lets callers pick the QR bitmap
            // out of all images.
            null
        }
    }

    private fun referrerField(share: ShareActivity) = allViews(share.window.decorView, EditText::class.java).first { it.hint == "对方推广码" }

    @Test
    fun shareCodeQrAndLinks() {
        val code = device("device-a")
        val share = open()
        val root = share.window.decorView
        assertTrue(allViews(root, EditText::class.java).any { it.text.toString() == code })
        // Takes the first bitmap among all ImageViews that decodes as a QR code.
        val qr = allViews(root, ImageView::class.java).mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.first { qrText(it) != null }
        assertEquals(server.baseUrl + "/redirect?code=" + code, qrText(qr))
        val centre = qr.getPixel(qr.width / 2, qr.height / 2)
        // The centre pixel is neither pure black nor white, so a logo covers it, yet the decode
        // above still succeeds.
        assertTrue("logo in the middle", centre != Color.BLACK && centre != Color.WHITE)

        // the gallery fails on the first image (its storage is full) and takes the second
        val media = shadowOf(share.contentResolver)
        val gallery = ByteArrayOutputStream()
        // Insert ids start after 0, so the two saves land on the streams registered for ids 1 and
        // 2 in that order.
        media.setNextDatabaseIdForInserts(0)
        media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), object : ByteArrayOutputStream() {
            override fun close() = throw IOException("no space left on device")
        })
        media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), gallery)
        tap(share, "保存二维码")
        assertEquals("二维码保存失败", ShadowToast.getTextOfLatestToast())
        tap(share, "保存二维码")
        assertEquals("二维码已保存到相册", ShadowToast.getTextOfLatestToast())
        val saved = gallery.toByteArray()
        // The saved bytes decode to the same link as the shown image.
        assertEquals(server.baseUrl + "/redirect?code=" + code, qrText(BitmapFactory.decodeByteArray(saved, 0, saved.size)))

        tap(share, "复制链接")
        // The copied text is the stored api_share_text, a space, then the redirect link.
        assertEquals(kv("api_share_text") + " " + server.baseUrl + "/redirect?code=" + code, clipboard())
        tap(share, "复制推广码")
        assertEquals(code, clipboard())
    }

    @Test
    fun rulesOverlayOpensAndHides() {
        device("device-a")
        val share = open()
        // The rules overlay is the parent of its header cell; it exists, hidden, once the rules
        // have loaded.
        val rules = findText(share.window.decorView, "邀请人数")!!.parent as View
        assertTrue(findText(rules, "钻石会员30天") != null)
        assertEquals(View.GONE, rules.visibility)
        tap(share, "查看推广规则")
        assertEquals(View.VISIBLE, rules.visibility)
        rules.performClick()
        assertEquals(View.GONE, rules.visibility)
    }

    @Test
    fun bindReferrer() {
        val other = device("device-b")
        val own = device("device-a")
        val share = open()
        val field = referrerField(share)
        tap(share, "绑定推荐人")
        toast("推荐人不能为空")
        // "000000" is a code the server does not know, and own is this device's own code; each
        // gets its own refusal.
        for ((typed, msg) in listOf("000000" to "推荐码不存在", own to "不能绑定自己的推荐码")) {
            field.setText(typed)
            tap(share, "绑定推荐人")
            toast(msg)
        }
        field.setText(other)
        tap(share, "绑定推荐人")
        toast("绑定成功")
        assertEquals(other, kv("recomm_code"))
        // After binding, the field is disabled and a further tap is refused locally at once, which
        // is why that toast is read without waiting.
        assertFalse(field.isEnabled)
        tap(share, "绑定推荐人")
        assertEquals("您已绑定推荐人！", ShadowToast.getTextOfLatestToast())

        // Reading info as device-b shows the binding counted for the referrer: share_num 1 and
        // share_mz 10.
        CommUrlApi.setLocalKV(app, "device_id", "device-b")
        val info = JSONObject(CommUrlApi.getInfo(app))
        assertEquals(1, info.getInt("share_num"))
        assertEquals(10, info.getInt("share_mz"))
    }

    @Test
    fun serverRefusesASecondReferrer() {
        val other = device("device-b")
        val third = device("device-c")
        device("device-a")
        val share = open()
        // bound elsewhere after the screen loaded, so only the server knows
        CommUrlApi.bindRecomm(app, other)
        // A third code is typed while a binding already exists on the server, which refuses it.
        referrerField(share).setText(third)
        tap(share, "绑定推荐人")
        toast("您已绑定过推荐人")
        // The refused bind stores nothing locally.
        assertEquals("", kv("recomm_code"))
    }

    @Test
    fun bindAnswerThatIsNotJsonStillClearsTheOverlay() {
        device("device-a")
        val share = open()
        // a page, not the API, answers (as behind a captive portal)
        default_random_domain = arrayOf(server.baseUrl + "/download?")
        default_backup_domain = default_random_domain
        referrerField(share).setText("ABCDEF")
        tap(share, "绑定推荐人")
        val overlay = findText(share.window.decorView, "提交中..")!!.parent.parent as View
        waitFor("overlay gone") { overlay.visibility == View.GONE }
    }

    @Test
    fun rulesWithoutColorsStillShow() {
        device("device-a")
        val share = open()
        // With colors emptied, UpdateRules must still build a second table.
        CommUrlApi.setLocalKV(app, "colors", "")
        share.UpdateRules()
        // the table RulesTask built on opening, and the one built again without colours
        assertEquals(2, allViews(share.window.decorView, TextView::class.java).count { it.text.toString() == "邀请人数" })
    }
}
