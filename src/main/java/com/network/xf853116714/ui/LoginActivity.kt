/*
 * Builds a sign-in screen in code on top of the layout_line content view. A two-tab header
 * switches between an account/password panel and a phone/verification-code panel, and a
 * full-screen loading overlay sits above both. Button handlers check the fields, show the overlay
 * and start one of three AsyncTasks (SendVerifyTask, RegisterTask, LoginTask). Each task calls
 * CommUrlApi on a worker thread, then hides the overlay on the main thread and acts on the JSON
 * reply's code field. A Timer, its TimerTask and a main-thread Handler drive a one-second
 * countdown on the send-code button, and selectIndex links the tab chosen in selectedItem to the
 * fields that doLogin checks and LoginTask sends.
 */
package com.network.xf853116714.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.network.xf853116714.R

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

import org.jetbrains.anko.withAlpha
import org.json.JSONException
import org.json.JSONObject

/**
 * Each lateinit view field is assigned by one of the four layout builders that onCreate calls
 * (head_layout, phone_layout, account_layout, loading_layout). Reading one before its builder has
 * run throws UninitializedPropertyAccessException. That is why onCreate runs all four builders
 * before selectedItem, which touches indicator, phone_bg, account_bg and lineTip.
 */
class LoginActivity : BaseActivity() {
    private lateinit var indicator: TextView
    private lateinit var head_bg: FrameLayout
    private lateinit var phone_bg: FrameLayout
    private lateinit var account_bg: FrameLayout
    /**
     * The width and height of one header tab, in dp; head_layout sets them to 132 and 48.
     * selectedItem later reads segWidth to work out how far the indicator slides, so head_layout
     * must run first.
     */
    private var segWidth = 0f
    private var segHeight = 0f
    private lateinit var phoneEdit : EditText
    private lateinit var verifyEdit : EditText
    private lateinit var accountEdit : EditText
    private lateinit var passwdEdit : EditText
    private lateinit var sendVerify : TextView
    private lateinit var lineTip : TextView
    private lateinit var loading_node_bg :FrameLayout
    private lateinit var _progress_tip_text: TextView
    private lateinit var anim_refresh: ObjectAnimator
    /**
     * A java.util.TimerTask can be scheduled only once. UpdateUI therefore builds a fresh one,
     * together with a fresh Timer, whenever a countdown ends. The run method only posts message
     * 101, so all view updates happen on the Handler's thread.
     */
    var task: TimerTask = object : TimerTask() {
        // 该方法会在子线程中调用，因此不能操作UI
        override fun run() {
            // 由Handler发送一个Message，该Message将有系统自动分发给Handler的handleMessage方法
            timer_handler.sendEmptyMessage(101)
        }
    }
    // 定义一个Timer对象
    var timer = Timer()
    /**
     * The seconds left before the send-code button is enabled again. sendVerify sets it to 60,
     * each timer tick in UpdateUI lowers it by one, and reaching 0 ends the countdown.
     */
    var remain_tick: Int = 0
    /**
     * Handler() with no Looper argument binds to the Looper of the thread that constructs it.
     * Activity fields are initialised on the main thread, so handleMessage runs there and may
     * change views.
     */
    var timer_handler: Handler = object : Handler() {
        // msg is nullable here; a null message, or any code other than 101, falls through the when
        // and does nothing.
        override fun handleMessage(msg: Message?){
            when(msg?.what){
                101->{
                    UpdateUI()
                }
            }
        }
    }

    /**
     * Reads a string from the private SharedPreferences file named by the literal below. A key
     * that was never written yields the empty string, because that is the default passed to
     * getString.
     */
    fun getLocalKV(context: Context, key :String): String {
        val sp: SharedPreferences = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val value: String = sp.getString(key, "")!!
        return value
    }
    /**
     * commit writes the change synchronously on the calling thread before returning; its boolean
     * result is not checked.
     */
    fun setLocalKV(context: Context,key :String,value: String){
        val sp: SharedPreferences = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sp.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Builds the header: back arrow, centred logo, the translucent two-tab segmented control with
     * its sliding indicator, and the yellow hint line beneath it. All sizes are worked out in dp
     * from the screen size, then turned back into pixels with applyDimension.
     */
    fun head_layout() {
        val head_title = TextView(this)
        head_title.gravity = Gravity.CENTER
        head_title.setBackgroundResource(R.drawable.gradient_bg)

        // Screen size in dp: for example, 1080 px wide at density 3.0 gives 360 dp. applyDimension
        // with COMPLEX_UNIT_DIP multiplies by the density again, so screenWidth turns back into
        // the full 1080 px.
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density

        // Two tabs of 132 dp make a 264 dp control, which fits inside a 360 dp screen with 48 dp
        // left over on each side.
        segWidth = 132f
        segHeight = 48f

        window.decorView.setBackgroundResource(R.drawable.gradient_bg)

        head_bg = FrameLayout(this)
        var head_bg_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        head_bg_param.gravity = Gravity.LEFT
        // The control sits below the status bar plus 17% of the screen height. With a 24 dp status
        // bar and a 640 dp screen, that is 24 + 108.8 = 132.8 dp.
        head_bg_param.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (statusBarHeight + 0.17 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        head_bg_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        // addContentView appends each view above what is already in the content frame. The order
        // of these calls across the layout builders therefore decides which views draw on top.
        addContentView(head_bg, head_bg_param)

        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        // This arrow is the only way the user can leave the screen without logging in, because
        // onBackPressed is overridden to do nothing.
        back.setOnClickListener {
            finish()
        }
        var backParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        backParam.gravity = Gravity.LEFT
        backParam.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (statusBarHeight + 16).toFloat(),
            resources.displayMetrics
        ).toInt()
        backParam.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        backParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        backParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        addContentView(back, backParam)

        val app_logo = ImageView(this)
        app_logo.setImageResource(R.drawable.logo_login)
        var logoParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        logoParam.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (statusBarHeight + 0.06 * screenHeight).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Centres the 64 dp logo: on a 360 dp screen the left margin is (360 - 64) / 2 = 148 dp.
        logoParam.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth - 64) / 2, resources.displayMetrics).toInt()
        logoParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics).toInt()
        logoParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics).toInt()
        addContentView(app_logo, logoParam)

        val head_bg_item = TextView(this)
        head_bg_item.setTextColor(Color.rgb(255, 255, 255))
        head_bg_item.gravity = Gravity.CENTER
        var head_bg_item_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        head_bg_item_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        // The control's left edge, so that the 264 dp control is centred: (360 - 264) × 0.5 = 48
        // dp on a 360 dp screen.
        head_bg_item_param.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((screenWidth - segWidth * 2) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_item_param.gravity = Gravity.LEFT
        head_bg_item_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth* 2, resources.displayMetrics).toInt()
        head_bg_item_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()

        // The corner radius is 40% of the 48 dp height, that is 19.2 dp. It is converted to pixels
        // and cut to a whole number before being passed as a float.
        var headGB = GradientDrawable()
        headGB.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (segHeight * 0.4).toFloat(),
                resources.displayMetrics
            ).toInt().toFloat()
        )
        // Anko's withAlpha replaces the alpha byte. A fill alpha of 20 out of 255 (about 8%) and a
        // stroke alpha of 51 (about 20%) let the gradient background show through.
        headGB.setColor(Color.parseColor("#015db4").withAlpha(20))
        headGB.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(51))
        head_bg_item.background = headGB
        head_bg.addView(head_bg_item, head_bg_item_param)

        // The indicator sits 2 dp inside the control on every side. Its left margin is 48 + 2 = 50
        // dp, its width 132 - 4 = 128 dp and its height 48 - 4 = 44 dp, so it covers one tab with
        // a thin rim.
        indicator = TextView(this)
        indicator.setTextColor(Color.rgb(255, 255, 255))
        indicator.gravity = Gravity.CENTER
        var indicator_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        indicator_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
        indicator_param.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2 + (((screenWidth - segWidth * 2) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        indicator_param.gravity = Gravity.LEFT
        indicator_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segWidth - 4), resources.displayMetrics).toInt()
        indicator_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (segHeight - 4), resources.displayMetrics).toInt()
        indicator.setBackgroundResource(R.drawable.tab_active)
        head_bg.addView(indicator, indicator_param)

        lineTip = TextView(this)
        lineTip.setText("开通黄金会员，无广告，不限时长，专属线路")

        lineTip.setTextColor(Color.parseColor("#FFFF00"))
        lineTip.gravity = Gravity.CENTER
        lineTip.setTextSize(13f)
        var lineTip_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The hint line starts 5 dp below the control: with the example numbers, 132.8 + 48 + 5 =
        // 185.8 dp from the top.
        lineTip_param.topMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (statusBarHeight + 0.17 * screenHeight + segHeight + 5).toFloat(),
                resources.displayMetrics
            ).toInt()
        lineTip_param.gravity = Gravity.LEFT
        lineTip_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        lineTip_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
        addContentView(lineTip, lineTip_param)


        // The list order fixes the meaning of each index. Index 0 is account login and index 1 is
        // phone login, and selectedItem, doLogin and LoginTask all compare selectIndex against 1
        // on that basis.
        var tabs: MutableList<String> = mutableListOf()
        tabs.add("账号登录")
        tabs.add("手机登录")
        for (i in 0..(tabs.size - 1)) {
            val tab_item = TextView(this)
            tab_item.setText(tabs[i])
            tab_item.setTextColor(Color.rgb(255, 255, 255))
            tab_item.gravity = Gravity.CENTER
            tab_item.setTextSize(15f)
            var tab_item_param =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Tab i starts at the control's left edge plus i tab widths: 48 dp for i = 0 and 48 +
            // 132 = 180 dp for i = 1 on a 360 dp screen.
            tab_item_param.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (((screenWidth - segWidth * 2) * 0.5) + segWidth * i).toFloat(),
                resources.displayMetrics
            ).toInt()
            // head_bg is exactly segHeight tall, so vertical centring gives each tab the control's
            // full height.
            tab_item_param.gravity = Gravity.CENTER_VERTICAL
            tab_item_param.width =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth, resources.displayMetrics).toInt()
            tab_item_param.height =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
            // Each listener captures its own loop value of i, so a tap on the second tab calls
            // selectedItem(1).
            tab_item.setOnClickListener {
                selectedItem(i)
            }
            head_bg.addView(tab_item, tab_item_param)
        }

    }

    /**
     * Asks the server to send a verification code to the typed phone number. The class is nested,
     * not inner, so it reaches the activity through the Context passed to executeOnExecutor.
     */
    class SendVerifyTask :  AsyncTask<Context, Void, String>() {
        lateinit var _this: LoginActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        /**
         * Runs on the worker thread from doInBackground, and reads phoneEdit when the request
         * starts, not when the button was tapped.
         */
        fun doRequest(context: Context): String {
            // An empty string is reported as a failure in onPostExecute, not here.
            return CommUrlApi.sendVerify(
                context,
                _this.phoneEdit.text.toString()
            )
        }

        override fun onPreExecute() {
        }
        /**
         * The cast requires the caller to pass the LoginActivity itself, as sendVerify does; any
         * other Context throws ClassCastException. _this is set here before onPostExecute reads
         * it, because AsyncTask runs doInBackground first.
         */
        override fun doInBackground(vararg params: Context): String {
            this.context = params[0]
            this._this = this.context as LoginActivity

            return doRequest(this.context)
        }
        /**
         * Runs on the main thread and hides the overlay first, whatever the outcome. Only a reply
         * whose code is 0 counts as success. A non-zero code shows the server's msg if present,
         * and every other case (empty reply, no code, unparsable JSON) shows the generic busy
         * message.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        // The code is turned into a string before parsing, so both a JSON number 0
                        // and a string "0" count as success.
                        if (Integer.parseInt(jsonObj.get("code").toString()) == 0) {
                            Toast.makeText(_this, "验证码已发送", Toast.LENGTH_SHORT).show()
                        } else if (jsonObj.has("msg")) {
                            Toast.makeText(_this, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Called once per timer tick on the main thread. While remain_tick is above 0 it counts down:
     * sendVerify sets 60, the tick at 0 s shows 59, and the tick at 59 s shows 0. The tick at 60 s
     * finds 0, stops the timer and enables the button again as a resend button.
     */
    fun UpdateUI(){
        if(remain_tick == 0){
            // A cancelled java.util.Timer rejects further schedule calls with
            // IllegalStateException. The Timer and the TimerTask are both replaced, so the next
            // sendVerify can schedule again.
            timer.cancel()
            sendVerify.setText("重发验证码")
            sendVerify.setTextColor(Color.parseColor("#FFFFFF"))
            sendVerify.setEnabled(true)
            timer = Timer()
            task = object : TimerTask() {
                // 该方法会在子线程中调用，因此不能操作UI
                override fun run() {
                    // 由Handler发送一个Message，该Message将有系统自动分发给Handler的handleMessage方法
                    timer_handler.sendEmptyMessage(101)
                }
            }

        }else{
            // The button is disabled again on every tick and greyed out, so it cannot be tapped
            // during the countdown.
            remain_tick --
            sendVerify.setText("重发(${remain_tick})")
            sendVerify.setTextColor(Color.parseColor("#CCCCCC"))
            sendVerify.setEnabled(false)
        }
    }

    /**
     * Accepts a password of 6 to 30 characters. Empty text gets its own message, while lengths 1
     * to 5 and 31 or more get the format message. For example, length 5 fails and length 6 passes.
     */
    fun isValidPasswd(): Boolean {
        if (passwdEdit.text.length == 0 || passwdEdit.text.length > 30 || passwdEdit.text.length < 6) {
            if (passwdEdit.text.length == 0) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "密码格式不对，账号6-30个字符", Toast.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    /**
     * The same rule as isValidPasswd, applied to the account field: 6 to 30 characters, with a
     * separate message for empty input.
     */
    fun isValidAccount(): Boolean {
        if (accountEdit.text.length == 0 || accountEdit.text.length > 30 || accountEdit.text.length < 6) {
            if (accountEdit.text.length == 0) {
                Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "账号格式不对，账号6-30个字符", Toast.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    /**
     * Only checks that a code was typed; its length and digits are not checked here.
     */
    fun isValidVerify(): Boolean {
        if (verifyEdit.text.length == 0 ) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * A phone number must be exactly 11 characters. Empty input is reported first, and any other
     * length, such as 10 or 12, is reported as a bad format.
     */
    fun isValidPhone(): Boolean {
        if (phoneEdit.text.length == 0 ) {
            Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show()
            return false
        }
        if(phoneEdit.text.length !=11) {
            Toast.makeText(this, "手机号码格式不对", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
    /**
     * Starts the send-code flow. It disables the button, shows the overlay, starts the request in
     * the background and starts the 60-second countdown. The countdown runs whatever the request
     * returns; onPostExecute only hides the overlay and shows a message.
     */
    fun sendVerify(){
        if(isValidPhone()){
            sendVerify.setEnabled(false)
            showLoading("发送中..")
            // remain_tick must be set before the timer is scheduled, because the first tick fires
            // at once and reads it.
            remain_tick = 60
            SendVerifyTask().executeOnExecutor(
                Executors.newCachedThreadPool(),
                this,
            )
            // The delay is 0 and the period is 1000 ms, so the first tick comes at once and each
            // later one a second after the last.
            timer.schedule(task, 0, 1000)
        }
    }
    /**
     * Registers with the account and password fields; both must pass validation before the overlay
     * appears and RegisterTask starts.
     */
    fun doRegister(){
        if(isValidAccount() == false){
            return
        }
        if(isValidPasswd() == false){
            return
        }
        showLoading("注册中..")
        RegisterTask().executeOnExecutor(
            Executors.newCachedThreadPool(),
            this,
        )
    }

    /**
     * Validates the fields of the current tab. It then saves that tab's identifier and the tab
     * index as defaults for the next visit, before the request is made, so they are kept even if
     * the login fails.
     */
    fun doLogin(){
        if(selectIndex == 1){
            if(isValidPhone() == false){
                return
            }
            if(isValidVerify()==false){
                return
            }
            CommUrlApi.setLocalKV(this,"phone_default",phoneEdit.getText().toString())
        }else{
            if(isValidAccount() == false){
                return
            }
            if(isValidPasswd() == false){
                return
            }
            CommUrlApi.setLocalKV(this,"account_default",accountEdit.getText().toString())
        }
        // Stores "0" or "1"; onCreate parses this value to reopen the same tab.
        CommUrlApi.setLocalKV(this,"loginmode_default",selectIndex.toString())

        showLoading("登录中..")
        LoginTask().executeOnExecutor(
            Executors.newCachedThreadPool(),
            this,
        )
    }
    /**
     * Builds the phone panel: a number field row, a code field row with the send-code button, and
     * a login button, all inside phone_bg. selectedItem shows or hides phone_bg as a whole.
     */
    fun phone_layout(){
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density
        phone_bg = FrameLayout(this)
        var phone_bg_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        phone_bg_param.gravity = Gravity.LEFT
        // phone_bg starts below the status bar plus 30% of the screen height and is 30% of the
        // screen tall. With a 24 dp status bar and a 640 dp screen, that is 216 dp from the top
        // and 192 dp tall.
        phone_bg_param.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (statusBarHeight + screenHeight * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        phone_bg_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        phone_bg_param.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(phone_bg, phone_bg_param)

        var phone_layout = FrameLayout(this)
        var phone_layout_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        phone_layout_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        // The row is 75% of the width, centred, which leaves 12.5% on each side. The rows below
        // use a left margin of 0.125 × width to line up with it: 45 dp of a 360 dp screen.
        phone_layout_param.gravity = Gravity.CENTER_HORIZONTAL
        phone_layout_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.75).toFloat(), resources.displayMetrics).toInt()
        phone_layout_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()

        var layout_gb = GradientDrawable()
        layout_gb.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat())
        layout_gb.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(51))

        phone_layout.background = layout_gb
        phone_bg.addView(phone_layout,phone_layout_param)

        phoneEdit = EditText(this)
        phoneEdit.setHint("请输入手机号码")
        phoneEdit.setHintTextColor(Color.parseColor("#FFFFFF").withAlpha(51))
        phoneEdit.setTextColor(Color.rgb(255,255,255))
        phoneEdit.setBackgroundColor(Color.parseColor("#00000000"))
        phoneEdit.setTextSize(17f)
        phoneEdit.gravity = Gravity.CENTER_VERTICAL
        phoneEdit.setSingleLine()
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE)
        // Padding here is in raw pixels, not dp, so the inset shrinks on denser screens.
        phoneEdit.setPadding(60,0,0,0)
        // Pre-fills the phone number saved by the last doLogin in phone mode; an empty stored
        // value leaves the hint showing.
        var default_phone = CommUrlApi.getLocalKV(this,"phone_default")
        if(default_phone!=""){
            phoneEdit.setText(default_phone)
        }
        var phoneEdit_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        phoneEdit_param.gravity = Gravity.LEFT
        phoneEdit_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.5).toFloat(), resources.displayMetrics).toInt()
        phoneEdit_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        phone_layout.addView(phoneEdit,phoneEdit_param)

        var phone_layout2 = FrameLayout(this)
        var phone_layout_param2 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        phone_layout_param2.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.1).toFloat(), resources.displayMetrics).toInt()
        phone_layout_param2.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.125).toFloat(), resources.displayMetrics).toInt()
        phone_layout_param2.gravity = Gravity.LEFT
        phone_layout_param2.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.75).toFloat(), resources.displayMetrics).toInt()
        phone_layout_param2.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        // This row reuses the same GradientDrawable object as the first row, so both draw one
        // shared drawable.
        phone_layout2.setBackground(layout_gb)
        phone_bg.addView(phone_layout2,phone_layout_param2)

        verifyEdit = EditText(this)
        verifyEdit.setHint("请输入验证码")
        verifyEdit.setHintTextColor(Color.parseColor("#FFFFFF").withAlpha(51))
        verifyEdit.setTextColor(Color.rgb(255,255,255))
        verifyEdit.setBackgroundColor(Color.parseColor("#00000000"))
        verifyEdit.setTextSize(17f)
        verifyEdit.gravity = Gravity.CENTER_VERTICAL
        verifyEdit.setSingleLine()
        // The phone keypad is used for the code field as well.
        verifyEdit.setInputType(InputType.TYPE_CLASS_PHONE)
        verifyEdit.setPadding(60,0,0,0)
        var verifyEdit_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        verifyEdit_param.gravity = Gravity.LEFT
        verifyEdit_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        verifyEdit_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        phone_layout2.addView(verifyEdit,verifyEdit_param)

        sendVerify = TextView(this)
        sendVerify.setText("发送验证码")
        sendVerify.setTextColor(Color.parseColor("#FFFFFF"))
        sendVerify.setTextSize(14f)
        sendVerify.gravity = Gravity.CENTER_VERTICAL
        var sendVerify_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Inside the 270 dp row, the send-code button starts at 55% of the screen width (198 dp on
        // a 360 dp screen), to the right of the 108 dp code field.
        sendVerify_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.55).toFloat(), resources.displayMetrics).toInt()
        sendVerify_param.gravity = Gravity.LEFT
        sendVerify_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        sendVerify_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        phone_layout2.addView(sendVerify,sendVerify_param)

        sendVerify.setOnClickListener {
            sendVerify()
        }

        val loginBtn = TextView(this)
        loginBtn.setText("立即登录")
        loginBtn.gravity = Gravity.CENTER
        loginBtn.setTextSize(17f)
        loginBtn.setTextColor(Color.parseColor("#FFFF00"))

        var loginBtn_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The login button sits 20% of the screen height below the panel's top (128 dp of 640),
        // under the second row, which starts at 10% (64 dp).
        loginBtn_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.2).toFloat(), resources.displayMetrics).toInt()
        loginBtn_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.125).toFloat(), resources.displayMetrics).toInt()

        loginBtn_param.gravity = Gravity.LEFT
        loginBtn_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.75).toFloat(), resources.displayMetrics).toInt()
        loginBtn_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        // With three colours and the default top-to-bottom orientation, the fill is brighter at
        // the top and bottom edges (alpha 35) and dimmer in the middle (alpha 10).
        var btnGB = GradientDrawable()
        btnGB.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat())
        btnGB.setShape(GradientDrawable.RECTANGLE)
        btnGB.setColors(
            intArrayOf(
                Color.parseColor("#FFFFFF").withAlpha(35),
                Color.parseColor("#FFFFFF").withAlpha(10),
                Color.parseColor("#FFFFFF").withAlpha(35)
            )
        )
        btnGB.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(64))
        loginBtn.background = btnGB
        loginBtn.setOnClickListener {
            doLogin()
        }
        phone_bg.addView(loginBtn,loginBtn_param)
    }

    /**
     * Builds the account panel: account and password rows, side-by-side register and login
     * buttons, and a forgot-password link, all inside account_bg. It overlaps phone_bg, and
     * selectedItem makes exactly one of the two visible.
     */
    fun account_layout(){
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density
        account_bg = FrameLayout(this)
        var account_bg_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        account_bg_param.gravity = Gravity.LEFT
        account_bg_param.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (statusBarHeight + screenHeight * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_bg_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        // 40% of the screen height, taller than the phone panel, to make room for the
        // forgot-password link below the buttons.
        account_bg_param.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.4).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(account_bg, account_bg_param)

        var account_layout = FrameLayout(this)
        var account_layout_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        account_layout_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        account_layout_param.gravity = Gravity.CENTER_HORIZONTAL
        account_layout_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.75).toFloat(), resources.displayMetrics).toInt()
        account_layout_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()

        var layout_gb = GradientDrawable()
        layout_gb.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat())
        layout_gb.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(51))

        account_layout.background = layout_gb
        account_bg.addView(account_layout,account_layout_param)

        accountEdit = EditText(this)
        accountEdit.setHint("请输入账号")
        accountEdit.setHintTextColor(Color.parseColor("#FFFFFF").withAlpha(51))
        accountEdit.setTextColor(Color.rgb(255,255,255))
        accountEdit.setBackgroundColor(Color.parseColor("#00000000"))
        accountEdit.setTextSize(17f)
        accountEdit.gravity = Gravity.CENTER_VERTICAL
        accountEdit.setSingleLine()
        accountEdit.setPadding(60,0,0,0)
        // Pre-fills the account saved by the last doLogin in account mode and writes the stored
        // value to the error log.
        var default_account = CommUrlApi.getLocalKV(this,"account_default")
        Log.e("TAG",default_account)
        if(default_account!=""){
            accountEdit.setText(default_account)
        }

        var accountEdit_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        accountEdit_param.gravity = Gravity.CENTER_VERTICAL
        accountEdit_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.5).toFloat(), resources.displayMetrics).toInt()
        accountEdit_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        account_layout.addView(accountEdit,accountEdit_param)

        var account_layout2 = FrameLayout(this)
        var account_layout_param2 = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        account_layout_param2.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.1).toFloat(), resources.displayMetrics).toInt()
        account_layout_param2.gravity = Gravity.CENTER_HORIZONTAL
        account_layout_param2.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.75).toFloat(), resources.displayMetrics).toInt()
        account_layout_param2.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        account_layout2.setBackground(layout_gb)
        account_bg.addView(account_layout2,account_layout_param2)

        passwdEdit = EditText(this)
        passwdEdit.setHint("请输入密码")
        passwdEdit.setHintTextColor(Color.parseColor("#FFFFFF").withAlpha(51))
        passwdEdit.setTextColor(Color.rgb(255,255,255))
        passwdEdit.setBackgroundColor(Color.parseColor("#00000000"))
        passwdEdit.setTextSize(17f)
        passwdEdit.gravity = Gravity.CENTER_VERTICAL
        passwdEdit.setSingleLine()
        passwdEdit.setPadding(60,0,0,0)
        var passwdEdit_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        passwdEdit_param.gravity = Gravity.CENTER_VERTICAL
        passwdEdit_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.5).toFloat(), resources.displayMetrics).toInt()
        // The password field's height scales with the screen (7% of 640 dp is 44.8 dp), while its
        // row is a fixed 50 dp.
        passwdEdit_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.07).toFloat(), resources.displayMetrics).toInt()
        account_layout2.addView(passwdEdit,passwdEdit_param)

        val regBtn = TextView(this)
        regBtn.setText("注册")
        regBtn.gravity = Gravity.CENTER
        regBtn.setTextSize(17f)
        regBtn.setTextColor(Color.parseColor("#FFFF00"))

        var regBtn_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        regBtn_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.2 * screenHeight).toFloat(), resources.displayMetrics).toInt()
        // The register button spans 12.5% to 47.5% of the width, and the login button 52.5% to
        // 87.5%. Together they fill the same 75% band as the rows, with a 5% gap: 45–171 dp and
        // 189–315 dp on a 360 dp screen.
        regBtn_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.125).toFloat(), resources.displayMetrics).toInt()

        regBtn_param.gravity = Gravity.LEFT
        regBtn_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.35).toFloat(), resources.displayMetrics).toInt()
        regBtn_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        var regbtnGB = GradientDrawable()
        regbtnGB.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat())
        regbtnGB.setShape(GradientDrawable.RECTANGLE)
        regbtnGB.setColors(
            intArrayOf(
                Color.parseColor("#FFFFFF").withAlpha(35),
                Color.parseColor("#FFFFFF").withAlpha(10),
                Color.parseColor("#FFFFFF").withAlpha(35)
            )
        )
        regbtnGB.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(64))
        regBtn.background = regbtnGB
        regBtn.setOnClickListener {
            doRegister()
        }
        account_bg.addView(regBtn,regBtn_param)


        val loginBtn = TextView(this)
        loginBtn.setText("登录")
        loginBtn.gravity = Gravity.CENTER
        loginBtn.setTextSize(17f)
        loginBtn.setTextColor(Color.parseColor("#FFFF00"))

        var loginBtn_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        loginBtn_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.2 * screenHeight).toFloat(), resources.displayMetrics).toInt()
        loginBtn_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.525).toFloat(), resources.displayMetrics).toInt()

        loginBtn_param.gravity = Gravity.LEFT
        loginBtn_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.35).toFloat(), resources.displayMetrics).toInt()
        loginBtn_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()

        // The login button uses the register button's drawable object, so the two share one
        // background instance.
        loginBtn.background = regbtnGB
        loginBtn.setOnClickListener {
            doLogin()
        }
        account_bg.addView(loginBtn,loginBtn_param)

        var accountForgot = TextView(this)
        accountForgot.setText("忘记密码?")
        accountForgot.setTextSize(16f)
        accountForgot.gravity = Gravity.CENTER
        accountForgot.setTextColor(Color.parseColor("#FFFFFF"))
        var accountForgot_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The link starts at 28% of the screen height and is 6% tall, so it ends at 34%, inside
        // the 40% panel.
        accountForgot_param.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.28).toFloat(), resources.displayMetrics).toInt()
        accountForgot_param.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        accountForgot_param.gravity = Gravity.LEFT
        accountForgot_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screenWidth, resources.displayMetrics).toInt()
        accountForgot_param.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenHeight * 0.06).toFloat(), resources.displayMetrics).toInt()
        // Opens the URL stored under api_forgot. If nothing is stored, the empty string makes the
        // tap do nothing.
        accountForgot.setOnClickListener {
            val forgotUrl =
                CommUrlApi.getLocalKV(this,"api_forgot")
            if(forgotUrl ==""){
                return@setOnClickListener
            }
            CommUrlApi.openCustomUrl(this,forgotUrl)
        }
        account_bg.addView(accountForgot,accountForgot_param)


    }
    /**
     * Builds the busy overlay: a full-screen transparent layer holding a rounded dark box with a
     * spinning icon and a status text. It starts hidden, and showLoading and hideLoading toggle
     * it.
     */
    fun loading_layout(){
        var screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        loading_node_bg = FrameLayout(this)
        // The layer is fully transparent but clickable. While it is visible it takes the taps
        // meant for the buttons beneath it, which blocks double submits.
        loading_node_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        loading_node_bg.setClickable(true)
        var loadingParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loadingParam.gravity = Gravity.CENTER
        // onCreate calls this builder last, so the overlay is added after every other view and
        // draws on top of them.
        addContentView(loading_node_bg, loadingParam)

        var loading_node = FrameLayout(this)
        var loading_node_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The box is 23% by 25% of the screen width: 82.8 by 90 dp on a 360 dp screen.
        loading_node_param.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.23).toFloat(), resources.displayMetrics).toInt()
        loading_node_param.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node_param.gravity = Gravity.CENTER
        var gb = GradientDrawable()
        gb.setCornerRadius(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                resources.displayMetrics
            ).toInt().toFloat()
        )
        gb.setColor(Color.parseColor("#80000000"))
        loading_node.background = gb
        loading_node_bg.addView(loading_node, loading_node_param)

        var iv_refresh = ImageView(this)
        iv_refresh.setImageResource(R.drawable.loading)
        // The rotation repeats until onDestroy, even while the overlay is hidden; one turn takes
        // 5 seconds.
        anim_refresh = ObjectAnimator.ofFloat(iv_refresh, "rotation", 0F, 360F)
        anim_refresh.duration = 5000
        anim_refresh.repeatCount = ValueAnimator.INFINITE
        anim_refresh.start()

        var iv_refresh_param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Both children are centred in the box. The icon is moved up by 3% of the width (about
        // 10.8 dp) and the text down by 7.5% (27 dp), so they stack instead of overlapping.
        iv_refresh_param.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (-0.03 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        iv_refresh_param.gravity = Gravity.CENTER
        iv_refresh_param.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.12).toFloat(),
            resources.displayMetrics
        ).toInt()
        iv_refresh_param.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.12).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node.addView(iv_refresh, iv_refresh_param)
        _progress_tip_text = TextView(this)
        _progress_tip_text.setText("载入中...")
        _progress_tip_text.setTextColor(Color.rgb(255, 255, 255))
        // The text size scales with screen height: 1.5% of a 640 dp screen is 9.6 sp.
        _progress_tip_text.setTextSize((screenHeight * 0.015).toFloat())
        _progress_tip_text.gravity = Gravity.CENTER
        var _progress_tip_text_param =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        _progress_tip_text_param.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.075 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        _progress_tip_text_param.gravity = Gravity.CENTER
        _progress_tip_text_param.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        _progress_tip_text_param.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node.addView(_progress_tip_text, _progress_tip_text_param)
    }

    /**
     * Changes the overlay's text and shows it; every task's onPostExecute calls hideLoading to
     * undo this.
     */
    fun showLoading(str: String){
        _progress_tip_text.setText(str)
        loading_node_bg.visibility = View.VISIBLE
    }
    fun hideLoading(){
        loading_node_bg.visibility = View.GONE
    }


    fun showLines(line_str: String){

    }
    /**
     * 0 means the account tab and 1 means the phone tab. LoginTask reads it on its worker thread
     * to choose which fields to send.
     */
    var selectIndex = 0
    /**
     * Slides the indicator under the chosen tab and shows that tab's panel. Any index other than 1
     * is treated as the account tab.
     */
    fun selectedItem(index: Int) {
        // The indicator's offset from its starting place in pixels: 0 for the first tab and 132 dp
        // for the second.
        val now = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth * index, resources.displayMetrics)

        // With one value, ObjectAnimator animates from the view's current translationX to the
        // target, so the indicator slides from wherever it sits over 200 ms.
        var anim = ObjectAnimator.ofFloat(indicator, "translationX", now)
        anim.setDuration(200)
        anim.start()

        selectIndex = index
        if(selectIndex==1){
            phone_bg.visibility = View.VISIBLE
            account_bg.visibility = View.GONE
            lineTip.setText("仅限国内手机号登录")
        }else{
            phone_bg.visibility = View.GONE
            account_bg.visibility = View.VISIBLE
            lineTip.setText("直接填写账号密码即可注册")
        }
    }

    /**
     * The builders must run in this order: the header and panels first, then the overlay on top.
     * Only then can selectedItem run, since it needs segWidth, indicator and both panels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(window)
        setContentView(R.layout.layout_line)

        head_layout()
        phone_layout()
        account_layout()
        loading_layout()
        // Restores the tab used at the last login attempt; an empty value means no attempt has
        // been saved yet, so the account tab opens.
        var loginmode = CommUrlApi.getLocalKV(this,"loginmode_default")

        if(loginmode == ""){
            selectedItem(0)
        }else{
            // Only 0 and 1 are accepted; any other number opens the account tab.
            if((Integer.parseInt(loginmode) >=0 && Integer.parseInt(loginmode) < 2) ){
                selectedItem(Integer.parseInt(loginmode))
            }else{
                selectedItem(0)
            }
        }
    }

    /**
     * Cancelling the timer stops further 101 messages arriving after the activity is gone. The
     * infinite rotation is stopped here, because nothing else ends it.
     */
    override fun onDestroy() {
        timer.cancel()
        anim_refresh.cancel()
        super.onDestroy()
    }

    /**
     * Empty on purpose in effect: without a call to super, the system back button does nothing,
     * and the header's back arrow is the only way to close the screen.
     */
    override fun onBackPressed() {
    }


    /**
     * Registers the typed account and password. On success it stores the returned session values
     * and closes the screen, the same way LoginTask does.
     */
    class RegisterTask :  AsyncTask<Context, Void, String>() {
        lateinit var _this: LoginActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        fun doRequest(context: Context): String {
            // Registration passes an empty string as the second argument and the password as the
            // third, following the shape of an account-mode call to doLogin.
            return CommUrlApi.doRegister(
                context,
                _this.accountEdit.text.toString(),"",_this.passwdEdit.text.toString()
            )
        }

        override fun onPreExecute() {
        }
        override fun doInBackground(vararg params: Context): String {
            this.context = params[0]
            this._this = this.context as LoginActivity

            return doRequest(this.context)
        }
        /**
         * Runs on the main thread. Success needs a code of 0; a non-zero code shows msg if
         * present, and any other case shows the generic busy message.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        if (Integer.parseInt(jsonObj.get("code").toString()) == 0) {
                            // Each field is optional in the reply; only the fields present are
                            // stored, and values from an earlier session stay under any key that
                            // is absent.
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this,"user_token",jsonObj.get("token").toString())
                            }
                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this,"user_level",jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this,"level_name",jsonObj.get("level_name").toString())
                            }
                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this,"user_endtime",jsonObj.get("endtime").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this,"user_nick",jsonObj.get("username").toString())
                            }
                            if(jsonObj.has("code_info")){
                                // code_info is handed to CommUrlApi.updateInfo as its string form.
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString())
                            }

                            Toast.makeText(_this, "注册成功", Toast.LENGTH_SHORT).show()
                            // finish runs only on success, so after a failed attempt the user
                            // stays on the screen with the fields intact.
                            _this.finish()
                        } else if (jsonObj.has("msg")) {
                            Toast.makeText(_this, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
            }
        }

    }
    /**
     * Logs in with the fields of the current tab and, on a code of 0, stores the returned session
     * values and closes the screen.
     */
    class LoginTask :  AsyncTask<Context, Void, String>() {
        lateinit var _this: LoginActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        fun doRequest(context: Context): String {
            var p = ""
            // Phone mode sends the phone number and code with an empty password, and account mode
            // sends the account and password with an empty code. selectIndex is read when the
            // request starts, on the worker thread.
            if(_this.selectIndex == 1){
                p = CommUrlApi.doLogin(
                    context,
                    _this.phoneEdit.text.toString(),_this.verifyEdit.text.toString(),""
                )
            }else{
                p = CommUrlApi.doLogin(
                    context,
                    _this.accountEdit.text.toString(),"",_this.passwdEdit.text.toString()
                )
            }
            return p
        }

        override fun onPreExecute() {
        }
        override fun doInBackground(vararg params: Context): String {
            this.context = params[0]
            this._this = this.context as LoginActivity

            return doRequest(this.context)
        }
        /**
         * Runs on the main thread and follows the same order of checks as RegisterTask. It hides
         * the overlay, then treats a code of 0 as success, a non-zero code with msg as that
         * message, and anything else as the generic busy message.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        if (Integer.parseInt(jsonObj.get("code").toString()) == 0) {
                            if(jsonObj.has("token")){
                                CommUrlApi.setLocalKV(_this,"user_token",jsonObj.get("token").toString())
                            }
                            if(jsonObj.has("level")){
                                CommUrlApi.setLocalKV(_this,"user_level",jsonObj.get("level").toString())
                            }
                            if(jsonObj.has("username")){
                                CommUrlApi.setLocalKV(_this,"user_nick",jsonObj.get("username").toString())
                            }
                            if(jsonObj.has("level_name")){
                                CommUrlApi.setLocalKV(_this,"level_name",jsonObj.get("level_name").toString())
                            }
                            if(jsonObj.has("endtime")){
                                CommUrlApi.setLocalKV(_this,"user_endtime",jsonObj.get("endtime").toString())
                            }

                            // code_info is processed after all session fields are stored, just
                            // before the success message.
                            if(jsonObj.has("code_info")){
                                CommUrlApi.updateInfo(_this,jsonObj.get("code_info").toString())
                            }
                            Toast.makeText(_this, "登录成功", Toast.LENGTH_SHORT).show()
                            // Closing the screen here returns to whatever screen started this one;
                            // a failure leaves the user on this screen.
                            _this.finish()
                        } else if (jsonObj.has("msg")) {
                            Toast.makeText(_this, jsonObj.get("msg").toString(), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(_this, "服务器繁忙，请稍后再试", Toast.LENGTH_SHORT).show()
            }
        }

    }
}
