/*
 * Builds the user profile screen entirely in code: onCreate sets a base layout, then head_layout
 * stacks views onto it with addContentView, placing each one by a top margin taken from a running
 * dp offset. The header shows an avatar, a guest label or nickname, a membership badge or upgrade
 * button and an expiry time, all driven by values read through CommUrlApi.getLocalKV. Below it
 * come a list of links parsed from the stored user_links JSON and a fixed menu with logout and
 * version rows. list_layout then wires taps on the link list, so it must run after head_layout has
 * created nodeList and its adapter. The system back key is swallowed; the on-screen back arrow and
 * logout close the screen.
 */
package com.network.xf853116714.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.network.xf853116714.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Executors

import org.jetbrains.anko.withAlpha
import org.json.JSONArray
import org.json.JSONObject

class UserActivity : BaseActivity() {
    private var loading_node_bg: FrameLayout? = null
    /**
     * segHeight and segWidth are filled by head_layout as 5% of the screen height and 23% of the
     * screen width, both in dp; a 640 dp tall screen gives 32 dp.
     */
    private var segHeight = 0f
    private var segWidth = 0f
    private var indicator: TextView? = null
    private var lineTip: TextView? = null

    /**
     * Created in head_layout and given its tap handler in list_layout; being lateinit, any access
     * before head_layout runs throws.
     */
    private lateinit var nodeList: ListView
    /**
     * Rows parsed from user_links; their count also fixes the link list height at 60 dp per row
     * and the offset of the menu below it.
     */
    lateinit var lines: ArrayList<ListItem>
    lateinit var lineAdapter: ListAdapter

    /**
     * Adds every header and list view on top of the content set in onCreate; tempY tracks the next
     * free top position in dp and grows after each block, and dp values become pixels only when
     * assigned to margins or sizes.
     */
    fun head_layout() {
        // Screen width in dp; 1080 px at density 3 gives 360 dp.
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // Status bar height converted from pixels to dp so the header can start below it; 72 px at
        // density 3 gives 24 dp.
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density

        // 页面背景色
        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))

        // 返回按钮
        val back = ImageView(this)
        back.setImageResource(R.drawable.back)
        back.setOnClickListener { finish() }
        val backLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        backLayout.gravity = Gravity.LEFT
        // Sits 16 dp below the status bar; with a 24 dp status bar the arrow is 40 dp from the
        // top.
        backLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f + statusBarHeight, resources.displayMetrics).toInt()
        backLayout.leftMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        backLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        backLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt()
        this.addContentView(back, backLayout)

        segWidth = (0.23 * screenWidth).toFloat()
        segHeight = (screenHeight * 0.05).toFloat()

        // Running vertical offset in dp; with a 24 dp status bar the avatar starts at 54, the name
        // at 128, the badge row at 162, the expiry line at 198 and the link list at 238.
        var tempY = statusBarHeight + 30

        val avatar = ImageView(this)
        avatar.setImageResource(R.drawable.avatar)
        val avatarLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        avatarLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
        avatarLayout.gravity = Gravity.CENTER_HORIZONTAL
        avatarLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics).toInt()
        avatarLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics).toInt()
        this.addContentView(avatar, avatarLayout)

        // Skips the 64 dp avatar plus a 10 dp gap.
        tempY += 64 + 10

        val code = CommUrlApi.getLocalKV(this, "code")
        val codeView = TextView(this)
        // Default label joins the guest prefix with the stored code; a non-empty user_nick
        // replaces it just below.
        codeView.text = "游客$code"
        codeView.setTextColor(Color.parseColor("#FFFFFF"))
        codeView.gravity = Gravity.CENTER
        // Text size scales with screen width: 360 dp gives 12.6 sp.
        codeView.textSize = (screenWidth * 0.035).toFloat()

        val nickname = CommUrlApi.getLocalKV(this, "user_nick")
        if (nickname != "") {
            codeView.text = nickname
        }
        val codeLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        codeLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
        codeLayout.gravity = Gravity.CENTER_HORIZONTAL
        codeLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.6).toFloat(), resources.displayMetrics).toInt()
        codeLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        this.addContentView(codeView, codeLayout)

        // Skips the 24 dp name line and a 10 dp gap; the upgrade button and the VIP image then
        // share this same offset, both centred.
        tempY += 24 + 10

        val levelName = TextView(this)
        levelName.text = "升级会员"
        levelName.setTextColor(Color.parseColor("#FFFF00"))
        levelName.gravity = Gravity.CENTER
        levelName.textSize = 16f

        val levelNameLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        levelNameLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
        levelNameLayout.gravity = Gravity.CENTER_HORIZONTAL
        levelNameLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, resources.displayMetrics).toInt()
        levelNameLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
        // Pill background: a 20 dp radius on a 40 dp tall button makes both ends fully round, and
        // the gradient runs from faint white (alpha 35 of 255) to fainter and back.
        var shape = GradientDrawable()
        shape.cornerRadius =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt().toFloat()
        shape.shape = GradientDrawable.RECTANGLE
        shape.colors = intArrayOf(
                Color.parseColor("#FFFFFF").withAlpha(35),
                Color.parseColor("#FFFFFF").withAlpha(10),
                Color.parseColor("#FFFFFF").withAlpha(35)
            )
        shape.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(64))
        levelName.background = shape

        val vipImage = ImageView(this)
        vipImage.setImageResource(R.drawable.vip1)
        val vipImageLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        vipImageLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
        vipImageLayout.gravity = Gravity.CENTER_HORIZONTAL
        vipImageLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, resources.displayMetrics).toInt()
        vipImageLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        this.addContentView(vipImage, vipImageLayout)

        // Expiry is stored as a string of seconds since the epoch; empty means none is known.
        var userEndtime = CommUrlApi.getLocalKV(this, "user_endtime")

        tempY += 36

        val endtime = TextView(this)
        // Starts hidden and is only attached to the layout when the user is logged in with a
        // positive expiry, so the visibility changes below have no on-screen effect otherwise.
        endtime.visibility = View.GONE

        if (CommUrlApi.isLogin(this) && userEndtime != "") {
            // parseInt throws NumberFormatException if the stored value is not a decimal integer,
            // so this key and user_level must hold plain numbers or be empty.
            if (Integer.parseInt(userEndtime) > 0) {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // The 1000L factor makes the product a Long before scaling seconds to
                // milliseconds; in Int arithmetic anything above 2147483 seconds would overflow.
                // The date is formatted in the device's default time zone.
                val time = sdf.format(Date(Integer.parseInt(userEndtime) * 1000L))
                endtime.text = "会员到期时间: $time"
                endtime.setTextColor(Color.parseColor("#FFFF00"))
                endtime.gravity = Gravity.CENTER
                endtime.textSize = (screenWidth * 0.035).toFloat()

                val endtimeLayout = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                endtimeLayout.topMargin =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
                endtimeLayout.gravity = Gravity.CENTER_HORIZONTAL
                endtimeLayout.width =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.9).toFloat(), resources.displayMetrics).toInt()
                endtimeLayout.height =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
                this.addContentView(endtime, endtimeLayout)
            }
        }

        val userLevel = CommUrlApi.getLocalKV(this, "user_level")
        // The badge stays hidden unless the level is exactly 2 or 3, which also shows the expiry
        // line and hides the upgrade button; any other level keeps the upgrade button.
        vipImage.visibility = View.GONE

        if (userLevel != "") {
            if (Integer.parseInt(userLevel) == 2) {
                vipImage.setImageResource(R.drawable.vip2)
                vipImage.visibility = View.VISIBLE
                endtime.visibility = View.VISIBLE
                levelName.visibility = View.GONE // 不显示升级会员
            } else if (Integer.parseInt(userLevel) == 3) {
                vipImage.setImageResource(R.drawable.vip3)
                vipImage.visibility = View.VISIBLE
                endtime.visibility = View.VISIBLE
                levelName.visibility = View.GONE // 不显示升级会员
            }
        }
        // For level 4 or higher the upgrade button stays visible but shows the stored level_name
        // instead of the upgrade text; levels 2 and 3 also get the text, though their button is
        // hidden.
        if (userLevel != "" && Integer.parseInt(userLevel) >= 2) {
            // 显示会员等级
            levelName.text = CommUrlApi.getLocalKV(this, "level_name")
        }
        // Opens VipActivity whatever text the button shows.
        levelName.setOnClickListener {
            val intent = Intent(this@UserActivity, VipActivity::class.java)
            startActivity(intent)
        }
        this.addContentView(levelName, levelNameLayout)

        // Leaves 40 dp below the badge row before the link list; the expiry line, when attached,
        // sits 36 dp into this span.
        tempY += 24 + 16

        nodeList = ListView(this)
        nodeList.dividerHeight = 0

        lines = ArrayList<ListItem>(0)
        lineAdapter = ListAdapter(this)

        // Expected to be a JSON array of objects whose key, value, inapp, icon, ad and sensitive
        // entries fill the row fields; absent keys leave the ListItem field as constructed, and
        // malformed JSON makes JSONArray or JSONObject throw.
        val links = CommUrlApi.getLocalKV(this, "user_links")

        if (links != "") {
            val jsonArray = JSONArray(links)
            if (jsonArray.length() > 0) {
                for (i in 0..jsonArray.length() - 1) {
                    // Each element is turned back into text and parsed again, so it must itself be
                    // a JSON object.
                    var json = JSONObject(jsonArray.get(i).toString())
                    val listItem = ListItem()
                    if (json.has("key")) {
                        listItem.name = json.get("key").toString()
                    }
                    if (json.has("value")) {
                        listItem.action = json.get("value").toString()
                    }
                    if (json.has("inapp")) {
                        // inapp, ad and sensitive go through parseInt, so 1 or "1" works but a
                        // non-numeric value throws.
                        listItem.inapp = Integer.parseInt(json.get("inapp").toString())
                    }
                    if (json.has("icon")) {
                        listItem.icon = json.get("icon").toString()
                    }
                    if (json.has("ad")) {
                        listItem.ad = Integer.parseInt(json.get("ad").toString())
                    }
                    if (json.has("sensitive")) {
                        listItem.sensitive = Integer.parseInt(json.get("sensitive").toString())
                    }
                    lines.add(listItem)
                }
            }
        }

        lineAdapter.setList(lines)
        nodeList.adapter = lineAdapter

        var nodesBg = GradientDrawable()
        // pDip serves both as the corner radius of nodesBg and as the gap added below the link
        // list.
        val pDip = 16
        val pPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDip.toFloat(), resources.displayMetrics)
            .toInt()
        nodesBg.setColor(Color.parseColor("#FFFFFF").withAlpha(25))
        nodesBg.cornerRadius = pPx.toFloat()
        var nodesLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        nodesLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
        nodesLayout.gravity = Gravity.CENTER_HORIZONTAL
        nodesLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.88).toFloat(), resources.displayMetrics).toInt()
        // The list is sized to show every row at 60 dp without scrolling; three links give 180 dp,
        // none give 0.
        nodesLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f * lines.size, resources.displayMetrics).toInt()
        this.addContentView(nodeList, nodesLayout)

        // Moves past the link list and its 16 dp gap; from 238 with three links the menu starts at
        // 434.
        tempY += 60 * lines.size + pDip

       // 设置卡片下部
        val listView = ListView(this)
        listView.dividerHeight = 0

        val menus = ArrayList<ListItem>(0)

        // The logout row carries the action the menu tap handler matches; the version row gets no
        // action, so taps on it do nothing.
        val logout = ListItem()
        logout.name = "账号登出"
        logout.action = "logout" // 登出操作标识
        logout.icon = "menu_logout"
        menus.add(logout)

        val version = ListItem()
        version.name = "版本号:v" + CommUrlApi.getVersionName(this)
        version.icon = "menu_version"
        menus.add(version)

        val adapter = ListAdapter(this)
        adapter.setList(menus)
        listView.adapter = adapter

        val listViewLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        listViewLayout.topMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tempY, resources.displayMetrics).toInt()
        listViewLayout.gravity = Gravity.CENTER_HORIZONTAL
        listViewLayout.width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.88).toFloat(), resources.displayMetrics).toInt()
        // Two fixed rows give a 120 dp tall menu.
        listViewLayout.height =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f * menus.size, resources.displayMetrics).toInt()
        this.addContentView(listView, listViewLayout)
        // listview 点击事件
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val selectedItem: ListItem = listView.getItemAtPosition(position) as ListItem
            if (selectedItem.action == "logout") {
                CommUrlApi.logout(this@UserActivity)
                Toast.makeText(this@UserActivity, "账号已登出", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

    }

    /**
     * Attaches the tap handler for the link list; it must run after head_layout because it reads
     * the lateinit nodeList.
     */
    fun list_layout() {
        val screenWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        nodeList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val selectedItem: ListItem = nodeList.getItemAtPosition(position) as ListItem
            // A link whose value is "logout" is handled like the menu logout row.
            if (selectedItem.action == "logout") {
                CommUrlApi.logout(this@UserActivity)
                Toast.makeText(this@UserActivity, "账号已登出", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Rows with an empty action ignore taps; otherwise inapp 0 goes to openUrl and any
                // other inapp value to openCustomUrl.
                if (selectedItem.action != "") {
                    if (selectedItem.inapp == 0) {
                        CommUrlApi.openUrl(this@UserActivity,selectedItem.action)
                    } else {
                        CommUrlApi.openCustomUrl(this@UserActivity,selectedItem.action)
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar is made transparent here, and head_layout offsets its views by the status
        // bar height so they start below it.
        transparentStatusBar(window)

        // The base layout must be set before head_layout calls addContentView, which layers each
        // view over it.
        setContentView(R.layout.layout_line)
        head_layout()
        list_layout()
        // Starts InfoTask on a newly created cached thread pool each time the screen is created,
        // passing this activity.
        CommUrlApi.InfoTask().executeOnExecutor(Executors.newCachedThreadPool(), this)
        CommUrlApi.getUpdateInterval(this)
    }

    /**
     * Empty override: the system back key does nothing here, so the screen closes only through the
     * back arrow, logout or another finish call.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }
}
