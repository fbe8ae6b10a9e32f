/*
 * Builds the main screen in code on top of the layout_line content view: a title, the current-line
 * button, the connect toggle and buttons to other screens. Connection state never comes from the
 * service directly. onResume asks with message 1, and msgReceiver sets connected and the button
 * text from the reply, so connected is only as fresh as the last broadcast. toggle either sends a
 * stop, or starts the service after the VPN consent screen when that is needed. The service's
 * reply then updates the button.
 */
package com.network.xf853116714.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.network.xf853116714.R
import com.network.xf853116714.extension.dp
import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.util.MessageUtil
import com.network.xf853116714.util.Utils

import org.jetbrains.anko.withAlpha

/**
 * The main screen: the current line, the connect button and the way to every other screen. Its
 * views are added in code over layout_line.
 */
class MainActivity : BaseActivity() {
    lateinit var lineName: TextView
    lateinit var connectBtn: TextView
    /**
     * Set only by showConnected; false until the service first replies.
     */
    var connected = false

    // The same messages the tile reads: 11 and 31 connected; 12, 32 and 41 not.
    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> showConnected(true)
                12, 32, 41 -> showConnected(false)
            }
        }
    }

    /**
     * Adds a rounded, translucent button straight to the window with addContentView, centred
     * horizontally at top dp from the top, width dp wide and 48 dp high. Views added this way
     * overlay one another instead of stacking, so each button needs its own top.
     */
    fun button(text: String, top: Float, width: Float, onClick: () -> Unit): TextView {
        val btn = TextView(this)
        btn.text = text
        btn.gravity = Gravity.CENTER
        btn.textSize = 17f
        btn.setTextColor(Color.parseColor("#FFFF00"))
        val shape = GradientDrawable()
        shape.cornerRadius = dp(24f).toFloat()
        shape.setColor(Color.parseColor("#FFFFFF").withAlpha(35))
        // The stroke width is 1 raw pixel, not dp.
        shape.setStroke(1, Color.parseColor("#FFFFFF").withAlpha(64))
        btn.background = shape
        btn.setOnClickListener { onClick() }
        val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.topMargin = dp(top)
        params.width = dp(width)
        params.height = dp(48f)
        addContentView(btn, params)
        return btn
    }

    fun layout_main() {
        // Status bar height converted to dp, because every top below is in dp and goes through
        // dp().
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density
        val title = TextView(this)
        title.text = getString(R.string.app_name)
        title.gravity = Gravity.CENTER
        title.textSize = 20f
        title.setTextColor(Color.WHITE)
        val titleParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        titleParams.gravity = Gravity.CENTER_HORIZONTAL
        titleParams.topMargin = dp(statusBarHeight + 16)
        addContentView(title, titleParams)

        // Offsets below the status bar: the line button at +80, connect at +160, and the screen
        // buttons at +260, +324 and +388.
        lineName = button("", statusBarHeight + 80, 260f) { open(LineActivity::class.java) }
        lineName.setTextColor(Color.WHITE)
        connectBtn = button("连接", statusBarHeight + 160, 160f) { toggle() }
        // The labels are personal centre, share and promotion, and settings.
        val screens = arrayOf("个人中心" to UserActivity::class.java, "分享推广" to ShareActivity::class.java, "设置" to SettingActivity::class.java)
        for (i in screens.indices) {
            // Each lambda captures its own i, so every button opens its own screen.
            button(screens[i].first, statusBarHeight + 260 + 64f * i, 200f) { open(screens[i].second) }
        }
    }

    fun open(screen: Class<*>) {
        startActivity(Intent(this, screen))
    }

    fun showConnected(state: Boolean) {
        connected = state
        connectBtn.text = if (state) "断开" else "连接"
    }

    fun showLine() {
        // The area name wins, and the stored node name is only a fallback; with neither, the
        // button asks the user to choose a line.
        var name = CommUrlApi.getLocalKV(this, "area_name")
        if (name == "") {
            name = getDefaultDPreference(this).getPrefString("pref_v2ray_config_name", "")
        }
        lineName.text = if (name == "") "选择线路" else "线路: $name"
    }

    /** Connected: stop. Else ask for the VPN permission first, then start on the stored node. */
    fun toggle() {
        if (connected) {
            Utils.stopVService(this)
            return
        }
        // prepare returns null once the user has granted VPN consent. Otherwise its intent shows
        // the consent screen, and the answer comes back to onActivityResult under 10090.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 10090)
        } else {
            startVpn()
        }
    }

    fun startVpn() {
        // startVService fails only when no node config is stored; the toast then shows
        // app_tile_first_use.
        if (!Utils.startVService(this)) {
            Toast.makeText(this, R.string.app_tile_first_use, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused consent ends here with nothing sent to the service.
        if (requestCode == 10090 && resultCode == RESULT_OK) {
            startVpn()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRunningMain = true
        transparentStatusBar(window)
        // layout_line has to be set first, because layout_main adds its views over it with
        // addContentView.
        setContentView(R.layout.layout_line)
        layout_main()
        // Registered after layout_main, because replies write to connectBtn, which is lateinit
        // until then.
        registerReceiver(msgReceiver, IntentFilter(MessageUtil.ACTION_ACTIVITY))
    }

    override fun onResume() {
        super.onResume()
        showLine()
        // Asks the service for its state; when no service is running nothing answers, and the
        // button keeps its last text.
        MessageUtil.sendMsg2Service(this, 1, "")
    }

    override fun onDestroy() {
        unregisterReceiver(msgReceiver)
        isRunningMain = false
        super.onDestroy()
    }
}
