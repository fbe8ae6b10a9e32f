/*
 * Shows membership plans as a row of tabs over one list, with a promotion countdown that ticks in
 * place. Tab definitions come from the "api_vips" JSON array in local preferences; each tab gets
 * one Vip in lines and one adapter at the same index in lineAdapters. selectedItem switches tabs:
 * it shows a tab that already has items, or fills the tab from cache and a background ListTask,
 * which hands the response to parseVipList. A Timer posts a message every 50 ms, and the
 * main-thread handler runs UpdateUI to count the promotions down. onCreate must build the header,
 * list and overlay in that order before selectedItem(0), because later steps read segHeight and
 * the lateinit views.
 */
package com.network.xf853116714.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.network.xf853116714.R

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

import org.jetbrains.anko.withAlpha
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VipActivity : BaseActivity() {
    /**
     * The one ListView on screen; selectedItem and setAdapter swap its adapter among lineAdapters,
     * so it only ever shows one tab's items.
     */
    private lateinit var nodeList: ListView

    private lateinit var head_bg: FrameLayout
    private lateinit var indicator: TextView
    private lateinit var lineTip: TextView
    private lateinit var loading_node_bg: FrameLayout
    /**
     * One entry per tab parsed from "api_vips"; position i here always pairs with lineAdapters[i],
     * since the head layouts add to both in the same loop.
     */
    lateinit var lines: ArrayList<Vip>
    /**
     * Adapters are kept for the life of the screen, so switching back to a tab that already holds
     * items needs no fetch.
     */
    lateinit var lineAdapters: ArrayList<VipAdapter>
    /**
     * Size in dp of one tab segment, set by the head layout; list_layout reads segHeight for its
     * top margin and selectedItem reads segWidth to place the indicator.
     */
    private var segWidth = 0f
    private var segHeight = 0f
    /**
     * 1 while the loading overlay is visible; UpdateUI returns at once in that state, so the
     * countdowns pause during a fetch.
     */
    private var loading = 0
    private lateinit var animator: ObjectAnimator
    /**
     * The tab on screen now; ListTask reads it when its fetch starts and again when the fetch
     * finishes, and the two reads can differ.
     */
    var selectIndex = 0
    /**
     * Written on each row tap and read nowhere else in this class.
     */
    var _position = 0
    /**
     * A cancelled Timer cannot take new tasks, so the single schedule call in onCreate is the only
     * one it can accept.
     */
    var timer = Timer()
    /**
     * Runs on the Timer's own thread, so it touches no views and only posts message 101 for the
     * handler to act on.
     */
    var task: TimerTask = object: TimerTask() {
        override fun run() {
            timer_handler.sendEmptyMessage(101)
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so UpdateUI runs where views may be changed.
     */
    var timer_handler: Handler =
        object : Handler() {
            override fun handleMessage(msg: Message?) {
                // Any other message code is ignored.
                if (msg!= null && msg.what == 101) {
                    UpdateUI()
                }
            }
        }

    /**
     * A missing key yields the "" default, which callers treat as "not set"; the !! only asserts
     * that the default came back non-null.
     */
    fun getLocalKV(context: Context, key : String) : String {
        val sp = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        return sp.getString(key, "")!!
    }

    fun setLocalKV(context: Context, key : String, value : String) {
        val sp = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit()
    }

    /**
     * Builds the header with fixed 110 x 40 dp segments below the status bar, then reads
     * "api_vips" to create the tabs. Every size is worked out in dp and converted back to pixels.
     */
    fun head_layout() {
        // Screen size in dp, e.g. 1080 px at density 3.0 gives 360 dp; each applyDimension call
        // below turns a dp value back into pixels.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val statusHeightDp = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density
        segWidth = 110f
        segHeight = 40f
        window.decorView.setBackgroundColor(Color.parseColor("#FFFFFF"))

        head_bg = FrameLayout(this)
        var layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.LEFT
        // Starting at the status bar height keeps the header below the status bar, which
        // transparentStatusBar in onCreate leaves free to draw under.
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusHeightDp, resources.displayMetrics).toInt()
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.displayMetrics).toInt()
        // The header is 40 + 28 = 68 dp tall.
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight + 28, resources.displayMetrics).toInt()
        addContentView(head_bg, layoutParams)

        var imageView = ImageView(this)
        imageView.setImageResource(R.drawable.back)
        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.LEFT
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusHeightDp + 16, resources.displayMetrics).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        addContentView(imageView, layoutParams)

        // Both lists start empty so their indices stay aligned.
        lines = arrayListOf()
        lineAdapters = arrayListOf()
        val api_vips = getLocalKV(this, "api_vips")
        var arrayVips : JSONArray? = null
        // "" means the key is absent and leaves no tabs; malformed text makes the JSONArray
        // constructor throw JSONException, which nothing here catches.
        if (api_vips != "") {
            arrayVips = JSONArray(api_vips)
        }
        // Number of tabs; it drives the centring below. With 0 the bar has zero width and sits at
        // the horizontal centre.
        var cnt = 0
        if (arrayVips != null && arrayVips.length() > 0) {
            cnt = arrayVips.length()
            for (i in 0..arrayVips.length() - 1) {
                // Each element is turned back into text and parsed again, so an element that is
                // not a JSON object makes the JSONObject constructor throw.
                val mObjectIn = JSONObject(arrayVips.get(i).toString())
                val vip = Vip()
                if (mObjectIn.has("key")) {
                    vip.setName(mObjectIn.get("key").toString())
                }
                if (mObjectIn.has("value")) {
                    vip.setAction(mObjectIn.get("value").toString())
                }
                if (mObjectIn.has("desc")) {
                    vip.setDesc(mObjectIn.get("desc").toString())
                }
                lines.add(vip)
                // The tab's adapter starts with an empty list; parseVipList fills it later.
                val vipAdapter = VipAdapter(this)
                vipAdapter.setList(arrayListOf())
                lineAdapters.add(vipAdapter)
            }
        }

        // Outline pill behind all the segments. For widthDp 360 and 2 tabs, the left margin is
        // (360 - 220) / 2 = 70 dp and the width is 220 dp.
        var txt = TextView(this)
        txt.setTextColor(Color.rgb(255, 255, 255))
        txt.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((widthDp - segWidth * cnt) * 0.5).toFloat(), resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth * cnt.toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        var drawable = GradientDrawable()
        // Corner radius of 0.4 × 40 = 16 dp.
        drawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.4*segHeight).toFloat(), resources.displayMetrics).toInt().toFloat()
        drawable.setColor(Color.parseColor("#015db4").withAlpha(20))
        drawable.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(51))
        txt.background = drawable
        head_bg.addView(txt, layoutParams)

        // The orders label fills the space right of the bar. In the 360 dp, 2-tab example it
        // starts at 70 + 220 = 290 dp and is 70 dp wide.
        txt = TextView(this)
        txt.text = "我的订单"
        txt.setTextColor(Color.rgb(255, 255, 255))
        txt.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (((widthDp - segWidth * cnt) * 0.5 + segWidth * cnt)).toFloat(), resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((widthDp - segWidth * cnt) * 0.5).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
        txt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With no "api_tickets" URL stored, the tap does nothing.
                val ticketsUrl = CommUrlApi.getLocalKV(this@VipActivity, "api_tickets")
                if (ticketsUrl == "") {
                    return
                }
                // Request code 10088 (orders page) and 10087 (login) both come back through
                // onActivityResult.
                if (CommUrlApi.isLogin(this@VipActivity)) {
                    CommUrlApi.openWebUrl(this@VipActivity, "我的订单", CommUrlApi.build_url(this@VipActivity, ticketsUrl, ""), 10088);
                } else {
                    CommUrlApi.build_alert(this@VipActivity, "需要登录后才能查看", "以后再说", "立即登录", {}, {
                        val intent = Intent(this@VipActivity, LoginActivity::class.java)
                        this@VipActivity.startActivityForResult(intent, 10087)
                    })
                }
            }
        })
        head_bg.addView(txt, layoutParams)

        // Highlight over the selected segment. It starts over tab 0, inset 2 dp on each side, and
        // selectedItem moves it with translationX.
        indicator = TextView(this)
        indicator.setTextColor(Color.rgb(255, 255, 255))
        indicator.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((widthDp - segWidth * cnt) * 0.5 + 2).toFloat(), resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth - 4, resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight - 4, resources.displayMetrics).toInt()
        indicator.setBackgroundResource(R.drawable.tab_active)
        head_bg.addView(indicator, layoutParams)

        // The header's subtitle line; selectedItem replaces its text with the selected tab's desc.
        lineTip = TextView(this)
        lineTip.text = "开通黄金会员，无广告，不限时长，专属线路"
        lineTip.setTextColor(Color.parseColor("#FFFFFF").withAlpha(200))
        lineTip.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Placed 40 + 20 dp below the status bar.
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusHeightDp + segHeight + 20, resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp,
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            20f,
            resources.displayMetrics
        ).toInt()
        addContentView(lineTip, layoutParams)

        // Labels are added after the indicator; a FrameLayout draws later children on top, so the
        // text stays visible over the highlight.
        for (i in 0..lines.size - 1) {
            txt = TextView(this)
            txt.text = lines[i].getName()
            txt.setTextColor(Color.rgb(255, 255, 255))
            txt.setGravity(Gravity.CENTER)
            txt.setTextSize(15f)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics).toInt()
            // Tab i's left edge is the bar's left edge plus i segments, e.g. 70 + 110 × 1 = 180 dp
            // for the second tab.
            layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (((widthDp - segWidth * cnt) * 0.5 + segWidth * i)).toFloat(), resources.displayMetrics).toInt()
            layoutParams.gravity = Gravity.LEFT
            layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segWidth, resources.displayMetrics).toInt()
            layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, segHeight, resources.displayMetrics).toInt()
            // The listener captures this tab's i, so a tap always selects the tab it was built
            // for.
            txt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@VipActivity.selectedItem(i)
                }
            })
            head_bg.addView(txt, layoutParams)
        }
    }

    /**
     * Alternative header whose sizes scale with the screen: the header is 7% of the height, with
     * no status bar offset and a coloured background. It parses "api_vips" the same way
     * head_layout does.
     */
    fun head_layout1() {
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        // For a 360 × 640 dp screen, segWidth is 82.8 dp and segHeight is 32 dp.
        segWidth = (widthDp * 0.23).toFloat()
        segHeight = (heightDp *  0.05).toFloat()
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))

        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#1AC9EE"))
        var layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp,
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, layoutParams)

        var imageView = ImageView(this)
        imageView.setImageResource(R.drawable.back)
        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This back button stops the timer before finishing; onDestroy cancels it again,
                // which has no further effect.
                timer.cancel()
                finish()
            }
        })
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The back image is a square as tall as the header, 44.8 dp on a 640 dp screen.
        head_bg.addView(imageView, layoutParams)

        lines = arrayListOf()
        lineAdapters = arrayListOf()
        val api_vips = getLocalKV(this, "api_vips")
        var arrayVips : JSONArray? = null
        if (api_vips != "") {
            arrayVips = JSONArray(api_vips)
        }
        var cnt = 0
        if (arrayVips != null && arrayVips.length() > 0) {
            cnt = arrayVips.length()
            for (i in 0..arrayVips.length() - 1) {
                val mObjectIn = JSONObject(arrayVips.get(i).toString())
                val vip = Vip()
                if (mObjectIn.has("key")) {
                    vip.setName(mObjectIn.get("key").toString())
                }
                if (mObjectIn.has("value")) {
                    vip.setAction(mObjectIn.get("value").toString())
                }
                if (mObjectIn.has("desc")) {
                    vip.setDesc(mObjectIn.get("desc").toString())
                }
                lines.add(vip)
                val vipAdapter = VipAdapter(this)
                vipAdapter.setList(arrayListOf())
                lineAdapters.add(vipAdapter)
            }
        }
        // One or two tabs get segments 20% wider, e.g. 82.8 becomes 99.36 dp.
        if (cnt <= 2) {
            segWidth = (segWidth * 1.2).toFloat()
        }

        var txt = TextView(this)
        txt.setTextColor(Color.rgb(255, 255, 255))
        txt.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Centres the bar vertically in the header: (44.8 - 32) / 2 = 6.4 dp on a 640 dp screen.
        layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((heightDp * 0.07 - segHeight) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((widthDp - segWidth * cnt) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            segWidth * cnt.toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            segHeight,
            resources.displayMetrics
        ).toInt()
        var drawable = GradientDrawable()
        // A radius of half the height gives the bar fully rounded ends.
        drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (segHeight * 0.5).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        drawable.setColor(Color.parseColor("#19B2E1"))
        drawable.setStroke(1, Color.parseColor("#FFFFFF"))
        txt.background = drawable
        head_bg.addView(txt, layoutParams)

        txt = TextView(this)
        txt.text = "我的订单"
        txt.setTextColor(Color.rgb(255, 255, 255))
        txt.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((heightDp * 0.07 - segHeight) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((widthDp - segWidth * cnt) * 0.5 + segWidth * cnt)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((widthDp - segWidth * cnt) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            segHeight,
            resources.displayMetrics
        ).toInt()
        txt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val ticketsUrl = CommUrlApi.getLocalKV(this@VipActivity, "api_tickets")
                if (ticketsUrl == "") {
                    return
                }
                if (CommUrlApi.isLogin(this@VipActivity)) {
                    CommUrlApi.openWebUrl(this@VipActivity, "我的订单", CommUrlApi.build_url(this@VipActivity, ticketsUrl, ""), 10088);
                } else {
                    CommUrlApi.build_alert(this@VipActivity, "需要登录后才能查看", "以后再说", "立即登录", {}, {
                        val intent = Intent(this@VipActivity, LoginActivity::class.java)
                        this@VipActivity.startActivityForResult(intent, 10087)
                    })
                }
            }
        })
        head_bg.addView(txt, layoutParams)

        // In this layout the indicator covers the full segment with no inset, filled with the
        // header colour and outlined in white.
        indicator = TextView(this)
        indicator.setTextColor(Color.rgb(255, 255, 255))
        indicator.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((heightDp * 0.07 - segHeight) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (((widthDp - segWidth * cnt) * 0.5)).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            segWidth,
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            segHeight,
            resources.displayMetrics
        ).toInt()
        drawable = GradientDrawable()
        drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (segHeight * 0.5).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        drawable.setColor(Color.parseColor("#1AC9EE"))
        drawable.setStroke(1, Color.parseColor("#FFFFFF"))
        indicator.background = drawable
        head_bg.addView(indicator, layoutParams)

        lineTip = TextView(this)
        lineTip.text = "开通黄金会员，无广告，不限时长，专属线路"
        lineTip.setBackgroundColor(Color.parseColor("#FFFFFF"))
        lineTip.setTextColor(Color.parseColor("#FF6C00"))
        lineTip.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The subtitle line sits directly under the header, since its top margin equals the header
        // height.
        layoutParams.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp,
            resources.displayMetrics
        ).toInt()
        layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(lineTip, layoutParams)

        for (i in 0..lines.size - 1) {
            txt = TextView(this)
            txt.text = lines[i].getName()
            txt.setTextColor(Color.rgb(255, 255, 255))
            txt.setGravity(Gravity.CENTER)
            // Text size scales with screen height: 2% of 640 dp gives 12.8.
            txt.setTextSize((heightDp * 0.02).toFloat())
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // With no top margin and the full header height, each label's touch area spans the
            // whole header.
            layoutParams.leftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (((widthDp - segWidth * cnt) * 0.5 + segWidth * i)).toFloat(),
                resources.displayMetrics
            ).toInt()
            layoutParams.gravity = Gravity.LEFT
            layoutParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                segWidth,
                resources.displayMetrics
            ).toInt()
            layoutParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.07).toFloat(),
                resources.displayMetrics
            ).toInt()
            txt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@VipActivity.selectedItem(i)
                }
            })
            head_bg.addView(txt, layoutParams)
        }
    }

    /**
     * Adds the plan list below the header. It reads segHeight, so a head layout must run first.
     * Row taps lead to login, an alert, or opening the plan's purchase URL.
     */
    fun list_layout() {
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val statusHeightDp = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density
        nodeList = ListView(this)
        nodeList.setFooterDividersEnabled(true);
        nodeList.setDividerHeight(0);

        var layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With head_layout's 40 dp segments, the list starts 80 dp below the status bar.
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusHeightDp + segHeight + 40f, resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.LEFT
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, resources.displayMetrics).toInt()
        // Height is the screen height less segHeight and 60 dp, e.g. 640 - 40 - 60 = 540 dp; the
        // status bar height is not subtracted.
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp - segHeight - 40f - 20, resources.displayMetrics).toInt()
        addContentView(nodeList, layoutParams)

        nodeList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                _position = position
                // The cast requires the adapter's items to be VipItem; parseVipList only ever adds
                // VipItem.
                val vip = nodeList.getItemAtPosition(position) as VipItem
                var haveWeixin = 0
                var haveAlipay = 0
                // Each of the probed URL schemes becomes a 1 or 0 flag in the query text.
                if (CommUrlApi.canOpenUrl(this@VipActivity, "weixin://")) {
                    haveWeixin = 1
                }
                if (CommUrlApi.canOpenUrl(this@VipActivity, "alipay://") || CommUrlApi.canOpenUrl(this@VipActivity, "alipays://")) {
                    haveAlipay = 1
                }
                // For example, "&weixin=1&alipay=0"; build_url combines it with the plan's apiurl.
                val urlParams = "&weixin=" + haveWeixin.toString() + "&alipay=" + haveAlipay.toString()
                // Checks run in order: not logged in, then a promotion not yet on sale, then a
                // stored enable_desc, then a direct open. Only the first match acts.
                if (!CommUrlApi.isLogin(this@VipActivity)) {
                    CommUrlApi.build_alert(this@VipActivity, "需要登录后才能购买", "以后再说", "立即登录", {}, {
                        val intent = Intent(this@VipActivity, LoginActivity::class.java)
                        this@VipActivity.startActivityForResult(intent, 10087)
                    })
                } else if (vip.getIsprom() == 1 && vip.getInsale() == 0) {
                    CommUrlApi.build_alert(this@VipActivity, "促销还未开始", "取消", "确定", {}, {})
                } else if (vip.getEnable_desc() != "") {
                    // The description is always shown, but confirming opens the URL only when
                    // enable is 1; otherwise both buttons just close the alert.
                    CommUrlApi.build_alert(this@VipActivity, vip.getEnable_desc(), "取消", "确定", {}, {
                        if (vip.getEnable() == 1) {
                            CommUrlApi.openCustomUrlnew(this@VipActivity, CommUrlApi.build_url(this@VipActivity, vip.getApiurl(), urlParams), 10086);
                        }
                    })
                } else {
                    Log.e("TAG", CommUrlApi.build_url(this@VipActivity, vip.getApiurl(), urlParams))
                    // Code 10086 makes onActivityResult ask whether the payment was completed.
                    CommUrlApi.openCustomUrlnew(this@VipActivity, CommUrlApi.build_url(this@VipActivity, vip.getApiurl(), urlParams), 10086);
                }
            }
        })
    }

    /**
     * Builds a full-screen overlay that starts hidden. It holds a centred rounded box with a
     * spinning image and a text line, and showLoading and hideLoading toggle it.
     */
    fun loading_layout() {
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        // While visible, the clickable overlay takes the touches, so the list and tabs underneath
        // cannot be tapped.
        loading_node_bg.isClickable = true
        var layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER
        addContentView(loading_node_bg, layoutParams)
        var box = FrameLayout(this)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The box is 23% by 25% of the screen width, e.g. 82.8 × 90 dp at 360 dp.
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp * 0.23).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp * 0.25).toFloat(), resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.CENTER
        var drawable = GradientDrawable()
        drawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt().toFloat()
        drawable.setColor(Color.parseColor("#80000000"))
        box.background = drawable
        loading_node_bg.addView(box, layoutParams)
        var spinner = ImageView(this)
        spinner.setImageResource(R.drawable.loading)
        animator = ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f)
        animator.setDuration(5000)
        // The spin lasts until onDestroy, one turn per 5000 ms, including while the overlay is
        // hidden.
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The spinner moves up by 3% of the width and the text down by 7.5%, e.g. -10.8 dp and +27
        // dp at 360 dp, so they stack inside the box.
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp*(-0.03)).toFloat(), resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.CENTER
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp * 0.12).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp * 0.12).toFloat(), resources.displayMetrics).toInt()
        box.addView(spinner, layoutParams)
        var loadingText = TextView(this)
        loadingText.text = "载入中..."
        loadingText.setTextColor(Color.rgb(255, 255, 255))
        loadingText.setTextSize((heightDp * 0.015).toFloat())
        loadingText.setGravity(Gravity.CENTER)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp*0.075).toFloat(), resources.displayMetrics).toInt()
        layoutParams.gravity = Gravity.CENTER
        layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp * 0.25).toFloat(), resources.displayMetrics).toInt()
        layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (widthDp * 0.1).toFloat(), resources.displayMetrics).toInt()
        box.addView(loadingText, layoutParams)
    }

    /**
     * Loads the selected tab's plans. doInBackground reads lines[selectIndex] and fetches on the
     * worker thread. onPostExecute runs on the main thread, parses the response into the fetched
     * tab, shows whichever tab is selected at that moment, and always hides the loading overlay.
     */
    class ListTask : AsyncTask<Context, Void, String>() {
        /**
         * Set from doInBackground's parameter; it must be the activity itself, since the next line
         * casts it.
         */
        lateinit var context : Context
        lateinit var jsonObj : JSONObject
        lateinit var _this : VipActivity
        /**
         * The tab being fetched; it stays fixed even if the user switches tabs during the fetch,
         * so the result always lands in the tab that asked for it.
         */
        var index = 0
        /**
         * These read and write the same preferences file as the activity's own helpers.
         */
        fun getLocalKV(context: Context, key : String) : String {
            val sp = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
            return sp.getString(key, "")!!
        }
        fun setLocalKV(context: Context, key : String, value : String) {
            val sp = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(key, value)
            editor.commit()
        }
        /**
         * Fetches the plans of the tab selected now, which index keeps for onPostExecute.
         */
        fun getVipList(context: Context) : String {
            // Runs on the worker thread and reads selectIndex there.
            index = _this.selectIndex
            // The fetch uses the tab's action text, taken from the "value" field of its "api_vips"
            // entry.
            return CommUrlApi.getAction(context, _this.lines[index].getAction())
        }
        override fun doInBackground(vararg params: Context): String {
            // Both callers pass the VipActivity itself, so the cast holds.
            context = params[0]
            _this = context as VipActivity
            return getVipList(context)
        }
        override fun onPreExecute()  {
        }
        override fun onPostExecute(result: String)  {
            Log.e("TAG", "VipTask onPostExecute")
            // An empty response leaves the adapter untouched.
            if (result.length > 0) {
                // parseVipList runs on the main thread here, so adapter lists are never changed
                // from the worker.
                _this.parseVipList(result, index)
            }
            // Shows the currently selected tab rather than index, so a tab switch made during the
            // fetch is respected.
            _this.setAdapter(_this.selectIndex)
            _this.hideLoading()
        }
    }

    /**
     * Pauses UpdateUI as well as showing the overlay.
     */
    fun showLoading() {
        loading = 1
        loading_node_bg.visibility = View.VISIBLE
        Log.e("TAG", "VipTask showLoading")
    }

    fun hideLoading() {
        loading = 0
        loading_node_bg.visibility = View.GONE
        Log.e("TAG", "VipTask hideLoading")
    }

    /**
     * An index with no adapter, e.g. 0 when there are no tabs, is ignored and the list keeps its
     * current adapter.
     */
    fun setAdapter(index: Int) {
        if (lineAdapters.size > index) {
            nodeList.adapter = lineAdapters[index]
            Log.e("TAG", "setAdapter..." + nodeList.adapter.count.toString())
            // The adapter was just attached, so this refresh redraws rows from whatever
            // parseVipList last wrote.
            lineAdapters[index].notifyDataSetChanged()
        }
	}

    /**
     * Any index at or beyond the tab count returns at once; with no tabs, onCreate's
     * selectedItem(0) does nothing.
     */
    fun selectedItem(index: Int) {
        if (lines.size <= index) {
            return
        }
        lineTip.text = lines[index].getDesc()
        // Animates from the current offset to an absolute offset of index segments in pixels, e.g.
        // tab 2 with 110 dp segments ends 220 dp right of its start.
        var translationX = ObjectAnimator.ofFloat(
            indicator,
            "translationX",
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                index * segWidth,
                resources.displayMetrics
            )
        )
        translationX.setDuration(200)
        translationX.start()
        // Set before the fetch below, since ListTask reads selectIndex when it starts.
        selectIndex = index
        // A tab that already has items is shown at once with no fetch. An empty tab shows cached
        // text from "vip_cache_<index>" if there is any, otherwise the loading overlay, and in
        // both cases starts a fresh fetch. A failing cache parse is printed and dropped, and the
        // fetch still starts.
        try {
            var adapter = lineAdapters.get(index)
            if (adapter.getCount() > 0) {
                setAdapter(index)
            } else {
                // The key carries the tab number, e.g. "vip_cache_1"; it is read through
                // CommUrlApi's helper, not the activity's own getLocalKV.
                var cacheVipKey = "vip_cache_" + selectIndex
                val vipCacheData = CommUrlApi.getLocalKV(this, cacheVipKey)
                if (vipCacheData != "") {
                    try {
                        // Uses the default index, selectIndex, so the cached text fills this tab's
                        // adapter.
                        parseVipList(vipCacheData)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    setAdapter(selectIndex)
                } else {
                    showLoading()
                }
                // A new cached pool is built for each fetch; the activity is passed as the task's
                // context.
                ListTask().executeOnExecutor(Executors.newCachedThreadPool(), this)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses one tab's plan list into lineAdapters[index], replacing what it held, and tags each
     * item with that index. Returns false only when the text is not a JSON object. A "result"
     * that is not an array, an element without "ps", or a non-numeric number field throws instead.
     */
    fun parseVipList(str: String, index: Int = selectIndex) : Boolean {
        var mObject : JSONObject
        try {
            // Text that is not a JSON object returns before the clear below, so the adapter keeps
            // its old items.
            mObject = JSONObject(str)
        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }
        // Clearing first makes each parse replace the tab's items instead of adding to them.
        lineAdapters[index].getMList().clear()
        // A "result" that is absent or empty leaves the tab with no items, yet the call still
        // returns true.
        if (mObject.has("result") && mObject.get("result").toString() != "") {
            val array = mObject.get("result") as JSONArray
            for (i in 0..array.length() - 1) {
                // Each element must be a JSON object, or the cast throws.
                val mObjectIn = array.get(i) as JSONObject
                val vip = VipItem()
                vip.setTypeindex(index)
                if (mObjectIn.has("id")) {
                    // Number fields go through toString().toInt(), so text such as "3.5" throws
                    // NumberFormatException and stops the parse partway, leaving the items added
                    // so far.
                    vip.setId(mObjectIn.get("id").toString().toInt())
                }
                if (mObjectIn.has("apiurl")) {
                    vip.setApiurl(mObjectIn.get("apiurl").toString())
                }
                if (mObjectIn.has("enable")) {
                    vip.setEnable(mObjectIn.get("enable").toString().toInt())
                }
                if (mObjectIn.has("enable_desc")) {
                    vip.setEnable_desc(mObjectIn.get("enable_desc").toString())
                }
                if (mObjectIn.has("level")) {
                    vip.setLevel(mObjectIn.get("level").toString().toInt())
                }
                val ps = mObjectIn.get("ps") as JSONObject
                if (ps.has("title")) {
                    vip.setName(ps.get("title").toString())
                }
                if (ps.has("isprom")) {
                    vip.setIsprom(ps.get("isprom").toString().toInt())
                }
                if (ps.has("issale")) {
                    vip.setInsale(ps.get("issale").toString().toInt())
                }
                if (ps.has("sale_left")) {
                    // 秒换算为百分之一秒
                    vip.setInsale_left(ps.get("sale_left").toString().toInt() * 100)
                }
                if (ps.has("sale_time")) {
                    // 秒换算为百分之一秒
                    vip.setSale_time(ps.get("sale_time").toString().toInt() * 100)
                }
                if (ps.has("price")) {
                    vip.setSale_price(ps.get("price").toString().toInt())
                }
                if (ps.has("o_price")) {
                    vip.setOld_price(ps.get("o_price").toString().toInt())
                }
                if (ps.has("mid_desc")) {
                    vip.setMid_desc(ps.get("mid_desc").toString())
                }
                if (ps.has("right_desc")) {
                    vip.setRight_desc(ps.get("right_desc").toString())
                }
                // Items are added at their array position, so the list keeps the server's order.
                lineAdapters[index].addData(i, vip)
            }
        }
        return true
    }

    /**
     * Runs every 50 ms on the main thread and counts each promotional item down by 5 hundredths of
     * a second, which matches the 50 ms tick. It only touches the adapter on screen.
     */
    fun UpdateUI() {
        if (loading == 1) {
            return
        }
        if (nodeList.adapter == null) {
            return
        }
        // The cast holds because every adapter set on nodeList comes from lineAdapters.
        val adapter = nodeList.adapter as VipAdapter
        for (i in 0..(adapter.getCount()-1)) {
            // Only promotions with at least 5 hundredths left are counted; smaller values stay as
            // they are.
            if (adapter.getMList()[i].getIsprom() == 1 && adapter.getMList()[i].getInsale_left() >= 5) {
                val hundredthsLeft = adapter.getMList()[i].getInsale_left()
                // For example, 366050 hundredths gives 1 hour, 1 minute, 0 seconds and 50
                // hundredths.
                val hours = hundredthsLeft / (100 * 60 * 60)
                val minutes = hundredthsLeft % (100 * 60 * 60) / (100 * 60)
                val seconds = hundredthsLeft % (100 * 60) / 100
                val hundredths = hundredthsLeft % 100
                // The text uses the value from before this tick, and the stored value drops by 5.
                adapter.getMList()[i].setInsale_left(adapter.getMList()[i].getInsale_left() - 5)
                var desc: String =
                    String.format("%02d小时%02d分%02d秒%02d毫秒", hours, minutes, seconds, hundredths)
                if (adapter.getMList()[i].getInsale() == 1) {
                    adapter.getMList()[i].setInsale_desc("限时优惠 " + desc)
                } else {
                    adapter.getMList()[i].setInsale_desc("即将开始 " + desc)
                }

                // 时间到了，需要刷新页面
                if (hundredthsLeft - 3 <= 5) {
                    if (adapter.getMList()[i].getInsale() != 0) {
                        // An item already on sale is removed. The loop then returns because the
                        // later indices have shifted, and the remaining items count down on the
                        // next tick.
                        adapter.delData(i)
                        adapter.notifyDataSetChanged()
                        return
                    } else {
                        // （未开始 刷新为已开始）
                        adapter.getMList()[i].setInsale(1)
                        // A promotion that starts restarts its countdown from sale_time, which is
                        // already in hundredths.
                        adapter.getMList()[i].setInsale_left(adapter.getMList()[i].getSale_time())
                        adapter.notifyDataSetChanged()
                    }
                }

                // 修改时间
                val firstListItemPosition: Int = nodeList.getFirstVisiblePosition()
                // Only visible rows have child views; getChildAt returns null for rows scrolled
                // off screen, and those rows pick up the new text when the adapter next binds
                // them.
                val itemView: View? = nodeList.getChildAt(i - firstListItemPosition)
                if (itemView != null && itemView.tag != null) {
                    // The tag must be the adapter's ViewHolder; writing the text straight into it
                    // avoids redrawing the whole list on every 50 ms tick.
                    val holderInfo = itemView.tag as VipAdapter.ViewHolder
                    holderInfo.getMTextView().setText(adapter.getMList()[i].getInsale_desc())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(window)
        // The XML layout goes in first; every view built below is added on top of it with
        // addContentView.
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        loading_layout()

        /* 默认选中第一项 */
        selectedItem(0)
        // The first tick runs at once and then every 50 ms until onDestroy cancels the timer.
        timer.schedule(task, 0, 50)
    }

    override fun onDestroy() {
        timer.cancel()
        // Stops the spinner's endless repeat.
        animator.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("TAG", "requestCode : " + requestCode.toString() + ", resultCode : " + resultCode.toString())
        // 10086 is the plan purchase opened from list_layout and 10088 is the orders page; 10088
        // needs nothing further.
        if (requestCode == 10086 || requestCode == 10088) {
            if (requestCode == 10086) {
                // Only the completion button starts CommUrlApi.InfoTask and closes the screen; the
                // other button leaves the screen open.
                CommUrlApi.build_alert(this, "是否已完成订单支付?", "未支付", "支付完成", {}, {
                    CommUrlApi.InfoTask().executeOnExecutor(Executors.newCachedThreadPool(), this)
                    finish()
                })
            }
            return
        } else if (requestCode == 10087) {
            // Every tab's plans were made for the user before the login, so all are emptied; the
            // selected tab is fetched again now and the others when they are next selected.
            lineAdapters.forEach { it.getMList().clear(); it.notifyDataSetChanged() }
            // The overlay stays until ListTask's onPostExecute hides it.
            showLoading()
            ListTask().executeOnExecutor(Executors.newCachedThreadPool(), this)
        }
    }
    /**
     * The empty body means the system back action does nothing here; the screen closes only
     * through the header's back image.
     */
    override fun onBackPressed() {
    }
}
