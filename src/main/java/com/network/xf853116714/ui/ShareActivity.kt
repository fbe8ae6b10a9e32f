/*
 * Builds a sharing and referral screen entirely in code, stacking absolutely positioned views over
 * the inflated layout with addContentView and filling them from string values kept in private
 * shared preferences. onCreate runs layout_init, wires the save and copy buttons, draws the QR
 * code in updateUI, adds the hidden rules overlay and then the loading overlay, and starts three
 * AsyncTasks whose onPostExecute calls back into the activity on the main thread. InfoTask
 * refreshes account data and ends in updateNum, RulesTask stores rule rows and builds the rules
 * table in UpdateRules, and BindTask submits a referrer code and updates the binding controls. The
 * lateinit view fields are shared by these steps, so each must be created before a task or
 * listener touches it. QRCodeUtil encodes a URL with ZXing and stamps a scaled logo in its center.
 */
package com.network.xf853116714.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.network.xf853116714.R

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executors

import org.jetbrains.anko.withAlpha
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every vertical position in this screen is a top margin in dp measured from the screen top, built
 * from the view above it plus that view's height and a gap. Moving or resizing one view therefore
 * means shifting every margin derived from it. Views added later draw above earlier ones, because
 * addContentView appends to the same content frame.
 */
class ShareActivity : BaseActivity() {

    /**
     * Set by updateUI to the redirect URL shown in the on-screen QR code. The save and copy
     * listeners overwrite it with their own stored values before use, so its value depends on
     * which action ran last.
     */
    private lateinit var api_share: String

    /**
     * Returns an empty string when the key is absent. Every caller treats empty as "not set", so
     * an empty stored value and a missing one behave the same.
     */
    fun getLocalKV(context: Context , key: String):String {
        var sharedPreferences = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        return sharedPreferences.getString(key , "")
    }

    fun setLocalKV(context: Context , key: String,value: String ){
        var editSharedPreferences = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        var editor = editSharedPreferences.edit()
        editor.putString(key, value)
        // commit writes synchronously on the calling thread, and its boolean success result is
        // dropped.
        editor.commit()
    }

    /**
     * Asks for external storage write access with request code 1, but only when it is not yet
     * granted. requestPermissions shows the system prompt and returns at once.
     */
    fun reqPermission(context: Context) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e("TAG","ActivityCompat.requestPermissions")
            ActivityCompat.requestPermissions( this , arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) , 1)
        }
    }

    /**
     * Converts screen size and status bar height from pixels to dp, so positions can be written in
     * dp and turned back into pixels by applyDimension. On a 1080-pixel-wide screen at density 3,
     * display_width_dp is 360.
     */
    fun layout_init(){
        val display_width_dp = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val display_height_dp = resources.displayMetrics.heightPixels/resources.displayMetrics.density
        val statusBarHeight_PX = StatusBarUtil.getStatusBarHeight(this)
        val statusBarHeight_DP = statusBarHeight_PX / resources.displayMetrics.density


        /*
            * back button;
            * */
        var backbutton = ImageView(this)
        backbutton.setImageResource(R.drawable.back)
        backbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        var backbutton_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        backbutton_Params.gravity = Gravity.LEFT
        // Places the button 16dp below the status bar. The bar height was divided by density above
        // and applyDimension multiplies it back, so a 72px bar at density 3 adds exactly 72px.
        backbutton_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f + statusBarHeight_DP, resources.displayMetrics).toInt(), 0, 0)
        backbutton_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        backbutton_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        backbutton_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        addContentView(backbutton, backbutton_Params)

        /*
        * layout_title
        * */

        var layout_title = TextView(this)
        layout_title.text = "分享推广"
        layout_title.setGravity(Gravity.CENTER)
        layout_title.setTextSize(18f)
        layout_title.setTextColor(Color.parseColor("#FFFFFF"))
        var layout_title_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layout_title_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f + statusBarHeight_DP, resources.displayMetrics).toInt(), 0, 0)
        layout_title_Params.gravity = Gravity.LEFT
        // The title spans the whole screen width, and its centered gravity keeps the text centered
        // on screen regardless of the back button.
        layout_title_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, display_width_dp, resources.displayMetrics).toInt()
        layout_title_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        addContentView(layout_title, layout_title_Params)

        /*
        * qr_rect_frame
        * */
        var qr_rect_frame = ImageView(this)
        var qr_rect_frame_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        // This translucent card starts 60dp below the status bar and measures 320x520dp. The
        // buttons, image and text below are positioned against these two numbers.
        qr_rect_frame_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f + statusBarHeight_DP, resources.displayMetrics).toInt(), 0, 0)
        qr_rect_frame_Params.gravity = Gravity.CENTER_HORIZONTAL
        qr_rect_frame_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, resources.displayMetrics).toInt()
        qr_rect_frame_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 520f, resources.displayMetrics).toInt()
        addContentView(qr_rect_frame, qr_rect_frame_Params)

        var qr_rect_frameShape = GradientDrawable()
        // withAlpha(25) keeps the white and sets alpha to 25 of 255, roughly 10 percent opacity.
        qr_rect_frameShape.setColor(Color.parseColor("#FFFFFF").withAlpha(25))
        qr_rect_frameShape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt().toFloat()
        qr_rect_frame.background = qr_rect_frameShape

        /*
        * Qr_btnShape
        * */
        var Qr_btnShape = GradientDrawable()
        Qr_btnShape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat()
        Qr_btnShape.shape = GradientDrawable.RECTANGLE
        // A three-stop gradient, which runs top to bottom by default, so the button is lighter at
        // its top and bottom edges than in the middle. This one instance becomes the background of
        // both saveQr and copyLink, so changing it changes both.
        Qr_btnShape.setColors(intArrayOf(Color.parseColor("#FFFFFF").withAlpha(35),
            Color.parseColor("#FFFFFF").withAlpha(10),
            Color.parseColor("#FFFFFF").withAlpha(35)))
        Qr_btnShape.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(64))
        /*
        * saveQr_button
        * */
        saveQr = TextView(this)
        saveQr.text = "保存二维码"
        saveQr.setTextColor(Color.parseColor("#FFFF00"))
        saveQr.setTextSize(16f)
        saveQr.setGravity(Gravity.CENTER)
        saveQr.setBackground(Qr_btnShape)
        var saveQr_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        // 60 + 520 + 16 puts the button row 16dp under the card's bottom edge.
        saveQr_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f + 520f + 16f + statusBarHeight_DP  , resources.displayMetrics).toInt(), 0, 0)
        // Left-aligned with the card at (W - 320)/2. At W = 360 that is 20dp, so this 150dp button
        // covers 20..170dp.
        saveQr_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp - 320f) / 2, resources.displayMetrics).toInt()
        saveQr_Params.gravity = Gravity.LEFT
        saveQr_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f , resources.displayMetrics).toInt()
        saveQr_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        addContentView(saveQr, saveQr_Params)

        /*
        * copyLink_button
        * */
        copyLink = TextView(this)
        copyLink.text = "复制链接"
        copyLink.setTextColor(Color.parseColor("#FFFF00"))
        copyLink.setTextSize(16f)
        copyLink.setGravity(Gravity.CENTER)
        copyLink.setBackground(Qr_btnShape)
        var copyLink_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        copyLink_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f + 520f + 16f + statusBarHeight_DP  , resources.displayMetrics).toInt(), 0, 0)
        // Starts 10dp right of the screen center. At W = 360 it covers 190..340dp, ending exactly
        // at the card's right edge, 20 + 320 = 340.
        copyLink_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, display_width_dp/2 + 10f, resources.displayMetrics).toInt()
        copyLink_Params.gravity = Gravity.LEFT
        copyLink_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f , resources.displayMetrics).toInt()
        copyLink_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        addContentView(copyLink, copyLink_Params)


        /*
        * share_title picture
        * */
        var share_title = ImageView(this)
        share_title.setImageResource(R.drawable.share_title)
        var share_title_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        share_title_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f + 20f + statusBarHeight_DP  , resources.displayMetrics).toInt(), 0, 0)
        share_title_Params.gravity = Gravity.CENTER_HORIZONTAL
        share_title_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220f , resources.displayMetrics).toInt()
        share_title_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics).toInt()
        addContentView(share_title, share_title_Params)

        /*
        * sharecode_txt
        * */
        var sharecode_txt_top_margin = 60f  + 20f + 26f +  statusBarHeight_DP + 16f;
        sharecode_txt = TextView(this)
        // Left empty here; updateNum writes the promotion counts into it.
        sharecode_txt.text = ""
        sharecode_txt.setTextColor(Color.rgb(255, 255, 0))
        sharecode_txt.setTextSize(13f)
        sharecode_txt.setGravity(Gravity.CENTER)
        var sharecode_txt_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        sharecode_txt_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sharecode_txt_top_margin, resources.displayMetrics).toInt(), 0, 0)
        sharecode_txt_Params.gravity = Gravity.CENTER_HORIZONTAL
        sharecode_txt_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.7).toFloat() , resources.displayMetrics).toInt()
        sharecode_txt_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
        addContentView(sharecode_txt, sharecode_txt_Params)


        /*
        * rule_button
        * */
        var rule_button_top_margin = sharecode_txt_top_margin + 15f + 16f
        var rule_button = TextView(this)
        rule_button.text = "查看推广规则"
        rule_button.setTextColor(Color.parseColor("#FFFFFF").withAlpha(200))
        rule_button.setTextSize(15f)
        rule_button.setGravity(Gravity.CENTER)
        var rule_button_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        rule_button_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rule_button_top_margin, resources.displayMetrics).toInt(), 0, 0)
        rule_button_Params.gravity = Gravity.CENTER_HORIZONTAL
        rule_button_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f , resources.displayMetrics).toInt()
        rule_button_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()

        var rule_button_Shape = GradientDrawable()
        rule_button_Shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, resources.displayMetrics).toInt().toFloat()
        rule_button_Shape.shape = GradientDrawable.RECTANGLE
        rule_button_Shape.setColors(intArrayOf(Color.parseColor("#FFFFFF").withAlpha(35),
            Color.parseColor("#FFFFFF").withAlpha(10),
            Color.parseColor("#FFFFFF").withAlpha(35)))
        rule_button_Shape.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(64))

        rule_button.background = rule_button_Shape
        addContentView(rule_button, rule_button_Params)

        /*
        *  rule_button_arrow
        * */
        var rule_button_arrow = ImageView(this)
        rule_button_arrow.setImageResource(R.drawable.rule)
        var rule_button_arrow_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        // The 18dp icon is pushed down 9dp, which centers it in the 36dp button because (36 -
        // 18)/2 = 9. It sits 10dp in from the button's left edge at (W - 160)/2.
        rule_button_arrow_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,   9f + rule_button_top_margin, resources.displayMetrics).toInt(), 0, 0)
        rule_button_arrow_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f  + (display_width_dp - 160f)/2, resources.displayMetrics).toInt()
        rule_button_arrow_Params.gravity = Gravity.LEFT
        rule_button_arrow_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f , resources.displayMetrics).toInt()
        rule_button_arrow_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f , resources.displayMetrics).toInt()
        addContentView(rule_button_arrow, rule_button_arrow_Params)

        /*
        *  rule_close_arrow
        * */
        var rule_close_arrow = ImageView(this)
        rule_close_arrow.setImageResource(R.drawable.arrow_close)
        rule_close_arrow.setAlpha(0.5f)
        var rule_close_arrow_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        // The 24dp icon is pushed down 6dp, which centers it vertically because (36 - 24)/2 = 6.
        // The button spans W/2 - 80 to W/2 + 80, so this icon at W/2 + 50 ends 6dp inside the
        // right edge.
        rule_close_arrow_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,   6f + rule_button_top_margin, resources.displayMetrics).toInt(), 0, 0)
        rule_close_arrow_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f   + display_width_dp/2, resources.displayMetrics).toInt()
        rule_close_arrow_Params.gravity = Gravity.LEFT
        rule_close_arrow_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f , resources.displayMetrics).toInt()
        rule_close_arrow_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f , resources.displayMetrics).toInt()
        addContentView(rule_close_arrow, rule_close_arrow_Params)

        rule_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // rules_frame is created later in onCreate. The click can only arrive after
                // onCreate returns, so the lateinit field is set by then.
                rules_frame.setVisibility(View.VISIBLE)
            }
        })

        var img_share_bg = ImageView(this)
        // Places the image below the 36dp rule button with a 5dp gap. The Int 5 is widened to
        // Float in the sum.
        var img_share_bg_top_margin = rule_button_top_margin + 36f + 5
        img_share_bg.setImageResource(R.drawable.share_bg)
        var img_share_bg_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        img_share_bg_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, img_share_bg_top_margin  , resources.displayMetrics).toInt(), 0, 0)
        // Centers the 250dp-wide image: at W = 360 the left margin is 55dp.
        img_share_bg_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp - 250f)/2, resources.displayMetrics).toInt()
        img_share_bg_Params.gravity = Gravity.LEFT
        img_share_bg_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f , resources.displayMetrics).toInt()
        img_share_bg_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 380f , resources.displayMetrics).toInt()
        addContentView(img_share_bg, img_share_bg_Params)


        /*
        *  copy tuijianma
        * */
        var top_margin = img_share_bg_top_margin + 32f
        // Read once at layout time. The copy listener below captures this value, so a code stored
        // later is not what gets copied until the screen is rebuilt.
        var code = getLocalKV(this,"code")
        var code_button = EditText(this)
        code_button.setText(code)
        code_button.setTextColor(Color.BLACK)
        code_button.setTextSize(14f)
        code_button.setGravity(Gravity.CENTER_VERTICAL)
        code_button.setSingleLine()
        // With no key listener the field takes no typed input and only displays the code.
        code_button.setKeyListener(null)
        // The 40 is raw pixels, not dp, so the text inset varies with screen density.
        code_button.setPadding(40, 0, 0, 0)
        var code_button_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        code_button_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top_margin  , resources.displayMetrics).toInt(), 0, 0)
        // The field spans W/2 - 100 to W/2 + 25, and the copy button starts at W/2. The button is
        // added afterwards, so it draws over the field's last 25dp.
        code_button_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(display_width_dp/2 - 100f), resources.displayMetrics).toInt()
        code_button_Params.gravity = Gravity.LEFT
        code_button_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f , resources.displayMetrics).toInt()
        code_button_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f , resources.displayMetrics).toInt()

        var code_button_Shape = GradientDrawable()
        code_button_Shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt().toFloat()
        // The stroke width of 3 is in pixels. This drawable instance is reused below as the
        // background of myRecommEdit.
        code_button_Shape.setStroke(3, Color.parseColor("#04A1BA"))
        code_button.setBackground(code_button_Shape)

        addContentView(code_button, code_button_Params)

        var copy_button = TextView(this)
        copy_button.setText("复制推广码")
        copy_button.setTextColor(Color.rgb(255, 255, 255))
        copy_button.setTextSize(14f)
        copy_button.setGravity(Gravity.CENTER)
        var copy_button_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        copy_button_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top_margin  , resources.displayMetrics).toInt(), 0, 0)
        copy_button_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(display_width_dp/2), resources.displayMetrics).toInt()
        copy_button_Params.gravity = Gravity.LEFT
        copy_button_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f , resources.displayMetrics).toInt()
        copy_button_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f , resources.displayMetrics).toInt()
        var copy_button_Shape = GradientDrawable()
        copy_button_Shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt().toFloat()
        copy_button_Shape.shape = GradientDrawable.RECTANGLE
        // A two-color gradient. The same instance is also set on setCommText.
        copy_button_Shape.setColors(intArrayOf(Color.parseColor("#30B5E8"),
            Color.parseColor("#046FB3")))
        copy_button.setBackground(copy_button_Shape)
        addContentView(copy_button, copy_button_Params)


        copy_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                var clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                // Copies the code captured at layout time, not a fresh read from storage.
                val clip = ClipData.newPlainText("Label", code)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    this@ShareActivity,
                    "推广码已复制",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // The referrer row goes 16dp below the 36dp code row.
        top_margin = top_margin + 36f + 16f;
        var recomm_code = getLocalKV(this, "recomm_code")

        myRecommEdit = EditText(this)
        myRecommEdit.setHint("对方推广码")
        myRecommEdit.setHintTextColor(Color.GRAY)
        myRecommEdit.setTextColor(Color.BLACK)
        myRecommEdit.setTextSize(14f)
        myRecommEdit.setGravity(Gravity.CENTER_VERTICAL)
        myRecommEdit.setSingleLine()
        // The caps flag asks the keyboard to capitalize every character. It is a keyboard hint and
        // does not change pasted or stored text.
        myRecommEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        myRecommEdit.setPadding(40, 0, 0, 0)
        var myRecommEdit_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        myRecommEdit_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top_margin  , resources.displayMetrics).toInt(), 0, 0)
        myRecommEdit_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(display_width_dp/2 - 100f), resources.displayMetrics).toInt()
        myRecommEdit_Params.gravity = Gravity.LEFT
        myRecommEdit_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f , resources.displayMetrics).toInt()
        myRecommEdit_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f , resources.displayMetrics).toInt()

        myRecommEdit.setBackground(code_button_Shape)

        addContentView(myRecommEdit, myRecommEdit_Params)

        setCommText = TextView(this)
        setCommText.setText("绑定推荐人")
        setCommText.setTextColor(Color.rgb(255, 255, 255))
        setCommText.setTextSize(14f)
        setCommText.setGravity(Gravity.CENTER)
        var setCommText_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        setCommText_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top_margin  , resources.displayMetrics).toInt(), 0, 0)
        setCommText_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(display_width_dp/2), resources.displayMetrics).toInt()
        setCommText_Params.gravity = Gravity.LEFT
        setCommText_Params.width =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f , resources.displayMetrics).toInt()
        setCommText_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f , resources.displayMetrics).toInt()
        setCommText.setBackground(copy_button_Shape)
        addContentView(setCommText, setCommText_Params)

        // When a referrer is already stored, the field shows it and is locked, and the bind
        // button's text turns grey. The button stays clickable, because its handler checks storage
        // again.
        if(recomm_code != ""){
            myRecommEdit.setText(recomm_code)
            myRecommEdit.setKeyListener(null)
            setCommText.setTextColor(Color.rgb(204, 204, 204))
        }

        setCommText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Storage is read again on every click rather than trusting the layout-time value.
                // That value would be stale after a bind in this session.
                if(getLocalKV(this@ShareActivity, "recomm_code") != ""){
                    Toast.makeText(
                        this@ShareActivity,
                        "您已绑定推荐人！",
                        Toast.LENGTH_SHORT
                    ).show()
                }else{
                    if(myRecommEdit.text.toString() == ""){
                        Toast.makeText(
                            this@ShareActivity,
                            "推荐人不能为空",
                            Toast.LENGTH_SHORT
                        ).show()
                    }else{
                        // The loading overlay is shown before the task starts, and every path
                        // through BindTask.onPostExecute hides it again.
                        showLoading("提交中..")
                        BindTask().executeOnExecutor(Executors.newCachedThreadPool(), this@ShareActivity)
                    }
                }
            }
        })

        /*
            * qrcodeView
            * */
        qrcodeView = ImageView(this)

        var qrcodeView_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT , FrameLayout.LayoutParams.WRAP_CONTENT)
        // Sits 67dp below the top of the referrer row. With a 24dp status bar that is 278 + 24 +
        // 67 = 369dp, so the 200dp square ends at 569dp, inside the card's bottom at 604dp.
        qrcodeView_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top_margin + 22f + 45f , resources.displayMetrics).toInt(), 0, 0)
        qrcodeView_Params.gravity = Gravity.CENTER_HORIZONTAL
        qrcodeView_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f , resources.displayMetrics).toInt()
        qrcodeView_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics).toInt()
        addContentView(qrcodeView, qrcodeView_Params)

    }

    /**
     * Writes the stored share_num and share_mz into the count line; empty values leave blanks in
     * the sentence. When a referrer is stored, it also fills and locks the referrer field. It is
     * called from updateUI, InfoTask and BindTask, each time on the main thread. Unlike
     * layout_init, it does not grey the bind button.
     */
    fun updateNum(){
        var share_num = getLocalKV(this@ShareActivity, "share_num")
        var share_mz = getLocalKV(this@ShareActivity, "share_mz")
        sharecode_txt.text = "已推广${share_num}人,共${share_mz}个金币"
        var recomm_code = getLocalKV(this@ShareActivity, "recomm_code")
        if(recomm_code != ""){
            myRecommEdit.setText(recomm_code)
            myRecommEdit.setKeyListener(null)
        }
    }


    /**
     * These views are created in layout_init, in onCreate or in loading_layout. Reading one before
     * its creator has run throws UninitializedPropertyAccessException.
     */
    private lateinit var rules_frame: FrameLayout
    private lateinit var saveQr: TextView
    private lateinit var copyLink: TextView
    private lateinit var qrcodeView : ImageView
    private lateinit var sharecode_txt: TextView

    private lateinit var myRecommEdit: EditText
    private lateinit var setCommText: TextView

    /**
     * Builds the share URL, encodes it as a QR bitmap sized to qrcodeView, and refreshes the
     * counts. It writes qrcodeView and sharecode_txt, so it must run after layout_init.
     */
    fun updateUI(){
        var api_host = getLocalKV(this, "api_share")
        // An empty stored host falls back to a fixed default host.
        if(api_host == ""){
            api_host = "https://www.share-portal.example";
        }

        // Joins host, path and code. Host h and code AB12 give "h/redirect?code=AB12"; an empty
        // code leaves the URL ending at "code=".
        api_share = "${api_host}${"/redirect?code="}${getLocalKV(this@ShareActivity,"code")}"

        val display_width_dp = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val display_height_dp = resources.displayMetrics.heightPixels/resources.displayMetrics.density
        // At density 3 this is 600px, matching qrcodeView's 200dp box, so the bitmap fills it
        // without scaling.
        var ivWidth :Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics).toInt();    //自定义二维码图片的宽度
        var ivHeight:Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics).toInt();    //自定义二维码图片的高度

        var imgPath = "${Environment.getExternalStorageDirectory()}${File.separator}sub${File.separator}${api_host}"
        var logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.c0)

        var qrCode = QRCodeUtil.createQRImage(api_share,ivWidth,ivHeight,logoBitmap,imgPath)
        qrcodeView.setImageBitmap(qrCode)
        /*
        * update number
        * */
        updateNum()
    }


    /**
     * The order of calls matters here. layout_init creates saveQr and copyLink before their
     * listeners are set, and updateUI needs qrcodeView. rules_frame must exist before RulesTask
     * finishes and calls UpdateRules. loading_layout creates the overlay and the animator that a
     * bind click and onDestroy rely on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(window)
        setContentView(R.layout.layout_line)

        layout_init()

        /*
        * saveQr button listener;
        * */
        saveQr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                reqPermission(this@ShareActivity)
                // Encodes the separately stored api_share_qr value, not the URL built in updateUI,
                // so the saved image can differ from the one on screen.
                api_share = getLocalKV(this@ShareActivity, "api_share_qr")
                var imgPath = "${Environment.getExternalStorageDirectory()}${File.separator}sub${File.separator}${api_share}"

                var logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.c0)
                // 250 is raw pixels here, unlike the dp-based size used for the on-screen code.
                var qrCode = QRCodeUtil.createQRImage(api_share,250,250,logoBitmap,imgPath)

                // insertImage adds the bitmap to the shared image store. It returns the new item's
                // URI string, or null on failure, and the toast below reports which happened. The
                // title carries the current time in milliseconds.
                val saved = MediaStore.Images.Media.insertImage(
                    contentResolver,
                    qrCode,
                    "IMG_" + System.currentTimeMillis(),
                    "description"
                )
                Toast.makeText(
                    this@ShareActivity,
                    if (saved != null) "二维码已保存到相册" else "二维码保存失败",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        /*
        * copyLink button listener;
        * */
        copyLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The link comes from api_share_url, a third stored value, independent of both QR
                // codes.
                api_share = getLocalKV(this@ShareActivity,"api_share_url")
                var share_txt = getLocalKV(this@ShareActivity,"api_share_text")
                // An empty stored share text falls back to a built-in promotional sentence.
                if(share_txt == ""){
                   share_txt = "撸油管、刷INS、访推特,完美支持高清1080P视频,无任何流量限制,真正免费的加速器"
                }

                var clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                // The clipboard text is the share text, one space, then the link.
                val clip = ClipData.newPlainText("Label", "${share_txt} ${api_share}")
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    this@ShareActivity,
                    "分享链接已复制",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        updateUI()
        val context = this

        rules_frame = FrameLayout(context)
        // 128 of 255 alpha dims the screen at about 50 percent.
        rules_frame.setBackgroundColor(Color.argb(128, 0, 0, 0))
        // Being clickable, the overlay consumes taps so they do not reach the views beneath it.
        // Any tap on it hides it.
        rules_frame.setClickable(true)
        rules_frame.setVisibility(View.GONE)
        var rules_frame_Params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        rules_frame_Params.gravity = Gravity.CENTER
        // Added after every layout_init view, so it draws above them. The loading overlay is added
        // later still and draws above this one.
        this.addContentView(rules_frame, rules_frame_Params)
        rules_frame.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rules_frame.setVisibility(View.GONE)
            }
        })

        // Each task gets its own cached thread pool, so the info and rules requests run in
        // parallel instead of on AsyncTask's default serial executor.
        InfoTask().executeOnExecutor(Executors.newCachedThreadPool(), context)

        RulesTask().executeOnExecutor(Executors.newCachedThreadPool(), context)

        loading_layout()
        CommUrlApi.getUpdateInterval(context)
    }

    override fun onDestroy() {
        // The animator repeats forever. Cancelling it stops it from running on and holding the
        // spinner view after the screen closes.
        animator.cancel()
        super.onDestroy()
    }

    private lateinit var  loading_node_bg: FrameLayout
    private lateinit var  _progress_tip_text: TextView
    private lateinit var  animator: ObjectAnimator
    /**
     * Shows the overlay with the given message. loading_layout must have run first.
     */
    fun showLoading(str: String){
        _progress_tip_text.text = str
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Builds a full-screen invisible touch blocker holding a centered dark rounded box with a
     * spinning icon and a caption. Every size is a fraction of the screen, so the box keeps its
     * proportions on any device.
     */
    fun loading_layout(){
        val display_width_dp = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val display_height_dp = resources.displayMetrics.heightPixels/resources.displayMetrics.density
        val context = this
        loading_node_bg= FrameLayout(context)
        // The fully transparent background shows nothing. Because the layer is clickable, it still
        // swallows every touch while visible, which blocks a second bind tap during a request.
        loading_node_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        var loading_frame_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loading_frame_Params.gravity = Gravity.CENTER
        this.addContentView(loading_node_bg, loading_frame_Params)

        var show_layout = FrameLayout(context)
        var show_layout_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // At W = 360 the box is 82.8dp wide and 90dp tall.
        show_layout_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.23).toFloat() , resources.displayMetrics).toInt()
        show_layout_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.25).toFloat(), resources.displayMetrics).toInt()
        show_layout_Params.gravity = Gravity.CENTER

        var show_layoutShape = GradientDrawable()
        show_layoutShape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat()

        // #80000000 is black at 50 percent alpha.
        show_layoutShape.setColor(Color.parseColor("#80000000"))
        show_layout.setBackground(show_layoutShape)

        loading_node_bg.addView(show_layout, show_layout_Params)

        var progress_bar_bg = ImageView(this)
        progress_bar_bg.setImageResource(R.drawable.loading)
        // One full turn every 5 s, repeating until onDestroy. The animation starts here even though
        // the layer is hidden.
        animator = ObjectAnimator.ofFloat(progress_bar_bg, "rotation", 0f, 360f)
        animator.duration = 5000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()

        var progress_bar_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // With center gravity, a negative top margin lifts the spinner above center by 0.03W,
        // which is 10.8dp at W = 360. Its size is 0.12W, or 43.2dp.
        progress_bar_bg_params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -(display_width_dp*0.03).toFloat()  , resources.displayMetrics).toInt(), 0, 0)
        progress_bar_bg_params.gravity = Gravity.CENTER
        progress_bar_bg_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.12).toFloat()  , resources.displayMetrics).toInt()
        progress_bar_bg_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.12).toFloat() , resources.displayMetrics).toInt()
        show_layout.addView(progress_bar_bg,progress_bar_bg_params)

        _progress_tip_text = TextView(this)
        _progress_tip_text.text = "载入中..."
        _progress_tip_text.setTextColor(Color.rgb(255, 255, 255))
        // Text size in sp follows screen height: 0.015H gives 9.6sp at H = 640.
        _progress_tip_text.setTextSize( (display_height_dp*0.015).toFloat() )
        _progress_tip_text.setGravity(Gravity.CENTER)
        var _progress_tip_text_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Pushes the caption below center by 0.075W, 27dp at W = 360, so it sits under the
        // spinner.
        _progress_tip_text_params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.075).toFloat()  , resources.displayMetrics).toInt(), 0, 0)
        _progress_tip_text_params.gravity = Gravity.CENTER
        _progress_tip_text_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.25).toFloat()  , resources.displayMetrics).toInt()
        _progress_tip_text_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.1).toFloat() , resources.displayMetrics).toInt()

        show_layout.addView(_progress_tip_text,_progress_tip_text_params)
    }



    /**
     * Sends the referrer code to the server off the main thread and applies the JSON reply on the
     * main thread. The activity is passed as the single execute argument and cast back.
     */
    private class BindTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this : ShareActivity
        lateinit var jsonObj:JSONObject

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Context): String {

            context = params[0]
            _this = context as ShareActivity
            // The server reply as a string. Empty means no usable reply.
            return CommUrlApi.bindRecomm(context , _this.myRecommEdit.text.toString() )
        }

        override fun onPostExecute(result: String) {
            // Replies that are empty, and so fail this check, get the busy toast in the outer
            // else.
            if (result != "") {
                if (result.length > 0) {
                    try{
                        // A reply that is not JSON only hides the loading overlay and shows no
                        // message.
                        jsonObj = JSONObject(result)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        _this.hideLoading()
                        return
                    }
                    if(jsonObj.get("code").toString() != ""){
                        // Code 0 counts as success: the typed code is stored as recomm_code, the
                        // field is disabled, and the bind button is hidden. Any other code leaves
                        // the controls unchanged. For example, {"code":0,"msg":"ok"} stores the
                        // code and shows "ok".
                        if(jsonObj.get("code").toString().toInt() == 0){
                            CommUrlApi.setLocalKV(context, "recomm_code", _this.myRecommEdit.text.toString())
                            _this.myRecommEdit.setEnabled(false)
                            _this.setCommText.setVisibility(View.GONE)
                        }
                    }

                    // The server's msg is shown for success and failure alike, whenever it is
                    // present and non-empty.
                    if(jsonObj.has("msg")){
                        if(jsonObj.get("msg").toString() != ""){
                            Toast.makeText(
                                context,
                                jsonObj.get("msg").toString(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // Runs even when the bind failed, so the counts refresh either way, and a
                    // referrer stored on success is shown locked.
                    _this.updateNum()
                } else {
                    Toast.makeText(
                        context,
                        "服务器繁忙，请稍后再试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    context,
                    "服务器繁忙，请稍后再试",
                    Toast.LENGTH_SHORT
                ).show()
            }
            _this.hideLoading()
        }
    }

    /**
     * Turns the stored rules JSON into a table on rules_frame. The JSON is an array of rows, each
     * itself an array of cell strings. A grey block sized for all rows is laid down first, then
     * one centered cell TextView per entry, with rows laid out evenly across 80 percent of the
     * screen width. Nothing is added when rules is empty or has no rows.
     */
    fun UpdateRules(){
        val context = this
        var rules = getLocalKV(context, "rules")
        var colors= getLocalKV(context, "colors")

        if (rules != "") {
            var jsArr = JSONArray(rules)
            // colors holds one hex color per row, written without the leading #.
            var jsArr_color = if (colors != "") JSONArray(colors) else JSONArray()

            if(jsArr.length() > 0){
                val display_width_dp = resources.displayMetrics.widthPixels/resources.displayMetrics.density
                val display_height_dp = resources.displayMetrics.heightPixels/resources.displayMetrics.density

                var rules_title = TextView(context)
                rules_title.text = ""
                rules_title.setTextColor(Color.rgb(255,255,255))
                rules_title.setTextSize(((display_height_dp*0.02)).toFloat())
                rules_title.setGravity(Gravity.CENTER)
                rules_title.setBackgroundColor(Color.parseColor("#CCCCCC"))
                var rules_title_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                rules_title_Params.setMargins(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (display_height_dp*0.2).toFloat()  , resources.displayMetrics).toInt(), 0, 0)
                rules_title_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.1).toFloat() , resources.displayMetrics).toInt()
                rules_title_Params.gravity = Gravity.LEFT
                rules_title_Params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.8).toFloat()  , resources.displayMetrics).toInt()
                // The backing block is 0.055H per row. At H = 640 with 3 rows it is 105.6dp tall,
                // starting 0.2H = 128dp down and 0.1W in from the left.
                rules_title_Params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((display_height_dp*0.055)*jsArr.length()).toFloat() , resources.displayMetrics).toInt()

                rules_frame.addView(rules_title, rules_title_Params)

                for (i in 0 until jsArr.length()) {
                    // Each row is parsed again from its string form, so a row may be a nested
                    // array or a string holding JSON array text.
                    var jsArr_unit = JSONArray(jsArr.get(i).toString())
                    // An empty row skips this loop entirely, so its division by the cell count
                    // never runs.
                    for (ii in 0 until jsArr_unit.length()) {
                        Log.e("TAG", jsArr_unit.get(ii).toString())
                        var rules_title = TextView(context)
                        rules_title.text = jsArr_unit.get(ii).toString()
                        rules_title.setTextColor(Color.rgb(255,255,255))
                        rules_title.setGravity(Gravity.CENTER)
                        // The row's 80 percent width is split evenly among its cells by integer
                        // division on pixels, which truncates any remainder.
                        rules_title.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_width_dp*0.8).toFloat() , resources.displayMetrics).toInt()/jsArr_unit.length())
                        rules_title.setHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (display_height_dp * 0.055).toFloat() , resources.displayMetrics).toInt())
                        rules_title.setTextSize(((display_height_dp*0.02)).toFloat())
                        // Rows past the end of colors get no background of their own, so the grey
                        // block shows through them.
                        if (i < jsArr_color.length()) {
                            var defaultBgColor = Color.parseColor("#CACFD2")
                            // A # is prepended, so "FF0000" becomes "#FF0000". An entry that is
                            // not valid hex makes parseColor throw IllegalArgumentException.
                            var colorInt = Color.parseColor("#${jsArr_color.get(i).toString()}")
                            var bgShape = GradientDrawable()
                            bgShape.setColor(colorInt)
                            bgShape.cornerRadius = 0f
                            bgShape.setStroke(1, defaultBgColor)
                            rules_title.setBackgroundDrawable(bgShape)
                        }
                        var rules_title_Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        rules_title_Params.gravity = Gravity.LEFT
                        // The left edge is (0.8W/n)*ii + 0.1W. At W = 360 with n = 3, cell ii = 2
                        // starts at 96*2 + 36 = 228dp.
                        rules_title_Params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((((display_width_dp*0.8)/jsArr_unit.length()) * ii)+((display_width_dp - (display_width_dp*0.8))/2)).toFloat(), resources.displayMetrics).toInt()
                        // The top edge is 0.2H + 0.055H*i. At H = 640, row 1 starts at 128 + 35.2
                        // = 163.2dp, one row height below the backing block's top.
                        rules_title_Params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  (display_height_dp*0.2 + (display_height_dp * 0.055)*i).toFloat()  , resources.displayMetrics).toInt()
                        rules_frame.addView(rules_title, rules_title_Params)
                    }
                }
            }
        }
    }


    /**
     * Fetches the rule table off the main thread, stores its rules and colors, then has the
     * activity build the table. An empty reply or one that is not JSON changes nothing.
     */
    class RulesTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this : ShareActivity
        lateinit var jsonObj:JSONObject

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Context): String {

            context = params[0]
            _this = context as ShareActivity
            return CommUrlApi.getRules(context)
        }

        override fun onPostExecute(result: String) {
            if (result != "") {
                try {
                    jsonObj = JSONObject(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return
                }

                // The rules are stored only when non-empty, so an empty value keeps the previously
                // stored table.
                if(jsonObj.get("rules").toString() != ""){
                    CommUrlApi.setLocalKV(context , "rules",jsonObj.get("rules").toString())
                }

                // optString returns an empty string for a missing key, so colors is stored only
                // when present; otherwise the previously stored colors stay.
                if(jsonObj.optString("colors") != ""){
                    CommUrlApi.setLocalKV(context , "colors",jsonObj.get("colors").toString())
                }

                // UpdateRules adds new views to rules_frame each time it runs.
                _this.UpdateRules()
            }
        }
    }


    /*
    *
    * InfoTask
    * */
    class InfoTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var _this : ShareActivity
        lateinit var jsonObj:JSONObject
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg params: Context): String {
            var result:String
            context = params[0]
            _this = context as ShareActivity
            var user_token = CommUrlApi.getLocalKV(context , "user_token")
            // A stored user_token selects the signed-in info request, and its absence selects the
            // general one. Each reply goes through its matching update call before the task
            // returns.
            if(user_token != "" ){
                result = CommUrlApi.getUserInfo(context)
                CommUrlApi.updateUserInfo(context , result)
            }else{
                result = CommUrlApi.getInfo(context)
                CommUrlApi.updateInfo(context , result)
            }
            return result
        }

        override fun onPostExecute(result: String ) {
            // The reply itself is ignored here; updateNum reads the refreshed values from storage.
            _this.updateNum()
        }
    }

    /**
     * Stateless helpers, reached through the companion object, that encode a string as a QR bitmap
     * and overlay a logo.
     */
    class QRCodeUtil{
        companion object {
            /**
             * Encodes content into a bitmap of exactly widthPix by widthPix... correction:
             * widthPix by heightPix pixels, with black modules on white, then overlays logoBm
             * through addLogo. If an IOException is caught, the logo bitmap itself is returned in
             * place of a code.
             */
            fun createQRImage(
                content: String,
                widthPix: Int,
                heightPix: Int,
                logoBm: Bitmap,
                filePath: String
            ): Bitmap {
                try {
                    // 图像数据转换，使用了矩阵转换
                    val hints = HashMap<EncodeHintType, Any>()
                    hints[EncodeHintType.CHARACTER_SET] = "utf-8" // 指定字符编码为“utf-8”
                    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H // 指定二维码的纠错等级为最高级
                    hints[EncodeHintType.MARGIN] = 2 // 指定二维码图像的边距
                    val bitMatrix = QRCodeWriter().encode(
                        content,
                        BarcodeFormat.QR_CODE, widthPix, heightPix, hints
                    )
                    // One ARGB int per output pixel, stored row by row.
                    val pixels = IntArray(widthPix * heightPix)

                    // 下面这里按照二维码的算法，逐个生成二维码的图片，
                    // 两个for循环是图片横列扫描的结果
                    for (y in 0 until heightPix) {
                        for (x in 0 until widthPix) {
                            if (bitMatrix.get(x, y)) {
                                // Opaque black for a set module, opaque white otherwise. Pixel
                                // (x = 3, y = 2) at width 250 lands at index 503.
                                pixels[y * widthPix + x] = Color.BLACK
                            } else {
                                pixels[y * widthPix + x] = Color.WHITE
                            }
                        }
                    }
                    Log.e("TAG",widthPix.toString())
                    Log.e("TAG",heightPix.toString())

                    // 生成二维码图片的格式，使用ARGB_8888
                    var bitmap = Bitmap.createBitmap(
                        widthPix, heightPix,
                        Bitmap.Config.ARGB_8888
                    )
                    // A stride of widthPix matches the row-by-row layout of pixels.
                    bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)
                    bitmap = addLogo(bitmap, logoBm) // 添加中间小图标
                    return bitmap
                } catch (e: IOException) {
                    e.printStackTrace()
                    return logoBm
                }
            }

            /**
             * Draws src, then logo scaled to one fifth of src's width and centered on it, into a
             * new ARGB_8888 bitmap. src itself is left unchanged.
             */
            fun addLogo(src: Bitmap, logo: Bitmap): Bitmap {
                // 获取图片的宽高
                val srcWidth = src.getWidth()
                val srcHeight = src.getHeight()
                val logoWidth = logo.getWidth()
                val logoHeight = logo.getHeight()
                // A logo with zero width or height returns src unchanged, which also avoids an
                // infinite scale factor below.
                if (logoWidth == 0 || logoHeight == 0) {
                    return src
                }

                // 这里设置中间小图标占二维码图片的比例
                val scaleFactor = srcWidth * 1.0f/5/logoWidth
                var bitmap: Bitmap? = Bitmap.createBitmap(
                    srcWidth, srcHeight,
                    Bitmap.Config.ARGB_8888
                )
                try {
                    val canvas = Canvas(bitmap)
                    canvas.drawBitmap(src, 0f, 0f, null)
                    // Scaling about the center means a logo drawn centered in unscaled coordinates
                    // stays centered. In the 250/100 example it is drawn at 75..175 and lands at
                    // 100..150.
                    canvas.scale(scaleFactor, scaleFactor, srcWidth / 2f, srcHeight / 2f)
                    canvas.drawBitmap(
                        logo,
                        (srcWidth - logoWidth) / 2f,
                        (srcHeight - logoHeight) / 2f,
                        null
                    )
                    canvas.save()
                    canvas.restore()
                } catch (e: Exception) {
                    bitmap = null
                    e.stackTrace
                }

                return bitmap!!
            }

        }
    }
}
