/*
 * Shows a web page given by the launching intent's "url" and "title" extras, under a header strip
 * with a back button, with a loading box laid over both. onCreate builds the header, then the
 * WebView and its settings, and starts the load. It then builds and shows the overlay, which the
 * nested client hides when a page finishes or an error is reported. That client keeps only a weak
 * reference to the activity. It hands Alipay and WeChat scheme links, and certain alipay.com
 * pages, to other apps through ACTION_VIEW intents.
 */
package com.network.xf853116714.ui

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.network.xf853116714.R
import java.lang.ref.WeakReference

class WebViewActivity : BaseActivity() {

    /**
     * Full-screen transparent layer that holds the loading box; showLoading and hideLoading switch
     * it between VISIBLE and GONE.
     */
    private  lateinit var  loading_node_bg:FrameLayout
    /**
     * Spins the loading icon; started when the overlay is built and cancelled in onDestroy.
     */
    private  lateinit var  rotation_animation: ObjectAnimator
    /**
     * Must run before showLoading, hideLoading or onDestroy, because they use the lateinit fields
     * set here.
     */
    fun loading_layout(){
        var screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        var screen_height = resources.displayMetrics.heightPixels/resources.displayMetrics.density
        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(0,0,0,0))
        loading_node_bg.visibility = View.GONE
        // Clickable with a fully transparent background, so while visible it takes touches meant
        // for the WebView without dimming the page.
        loading_node_bg.isClickable = true
        var  lnb_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        lnb_params.gravity = Gravity.CENTER
        addContentView(loading_node_bg,lnb_params)
        //loading栏
        var loading_layout = FrameLayout(this)
        var  ll_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        // The box size scales with screen width: at 360 dp it is 82.8 dp wide and 90 dp tall,
        // centred on screen.
        ll_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.23).toFloat(), resources.displayMetrics).toInt();
        ll_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.25).toFloat(), resources.displayMetrics).toInt();
        ll_params.gravity = Gravity.CENTER
        var drawable = GradientDrawable()
        // The 12 dp corner radius is rounded to whole pixels before use.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt().toFloat())
        // Black at half alpha, so the page shows faintly through the box.
        drawable.setColor(Color.parseColor("#80000000"))
        loading_layout.setBackground(drawable)
        loading_node_bg.addView(loading_layout,ll_params)

        //loading menu icon
        var  loading_menu_icon = ImageView(this)
        loading_menu_icon.setImageResource(R.drawable.loading)
        // One full turn every 5000 ms, starting at once and repeating until onDestroy cancels it.
        rotation_animation = ObjectAnimator.ofFloat(loading_menu_icon, "rotation", 0f, 360f)
        rotation_animation.setDuration(5000)
        rotation_animation.repeatCount = ObjectAnimator.INFINITE
        rotation_animation.start()
        var lmi_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        // A negative margin lifts the icon above the box centre, e.g. -10.8 dp at 360 dp width,
        // while the text below is pushed 27 dp down.
        lmi_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (-screen_width*0.03).toFloat(), resources.displayMetrics).toInt();
        lmi_params.gravity = Gravity.CENTER
        lmi_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.12).toFloat(), resources.displayMetrics).toInt();
        lmi_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.12).toFloat(), resources.displayMetrics).toInt();
        loading_layout.addView(loading_menu_icon,lmi_params)
        //加载中
        var tips_text = TextView(this)
        tips_text.text = "载入中..."
        tips_text.setTextColor(Color.rgb(255, 255, 255))
        // Text size in sp taken from screen height in dp, e.g. 780 dp × 0.015 = 11.7.
        tips_text.setTextSize((screen_height*0.015).toFloat())
        tips_text.setGravity(Gravity.CENTER)
        var tt_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        tt_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.075).toFloat(), resources.displayMetrics).toInt();
        tt_params.gravity = Gravity.CENTER
        tt_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.25).toFloat(), resources.displayMetrics).toInt();
        tt_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screen_width*0.1).toFloat(), resources.displayMetrics).toInt();
        loading_layout.addView(tips_text,tt_params)
    }
    fun showLoading(){
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    private lateinit var head_bg:FrameLayout
    /**
     * Builds the header strip, back icon and optional title with the same sizes as WebActivity's
     * header; only the back icon's handler differs.
     */
    fun head_layout(){
        var title = intent.getStringExtra("title")
        var screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        var screen_height = resources.displayMetrics.heightPixels
        var scale = resources.displayMetrics.density;
        window.decorView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        //head_bg
        head_bg = FrameLayout(this)
        var status_bar_height = StatusBarUtil.getStatusBarHeight(this)/resources.displayMetrics.density
        var fl_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        fl_params.gravity = Gravity.LEFT
        fl_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, status_bar_height, resources.displayMetrics).toInt();
        fl_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt();
        fl_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51f, resources.displayMetrics).toInt();
        this.addContentView(head_bg,fl_params)
        //back_icon
        var back_icon = ImageView(this)
        back_icon.setImageResource(R.drawable.back)
        back_icon.setOnClickListener {
            // The caller gets RESULT_OK whenever the user leaves through this icon.
            setResult(RESULT_OK)
            this.finish()
        }
        var bi_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        bi_params.gravity = Gravity.LEFT
        bi_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, status_bar_height+10, resources.displayMetrics).toInt();
        bi_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt();
        bi_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt();
        bi_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics).toInt();
        this.addContentView(back_icon,bi_params)

        // 标题文字
        if(title != ""){
            var head_text = TextView(this)
            head_text.text = title
            head_text.setTextColor(Color.parseColor("#FFFFFF"))
            head_text.setTextSize(18f)
            head_text.setGravity(Gravity.CENTER)
            var ht_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            ht_params.gravity = Gravity.LEFT
            ht_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt();
            ht_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51f, resources.displayMetrics).toInt();
            head_bg.addView(head_text,ht_params)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(window)
        setContentView(R.layout.layout_line)
        // 标题栏
        head_layout()
        val webView = WebView(this)
        val screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val status_bar_height = StatusBarUtil.getStatusBarHeight(this) / resources.displayMetrics.density
        val fl_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        fl_params.gravity = Gravity.LEFT
        // The WebView starts 51 dp below the status bar and takes the remaining height, e.g. 75 dp
        // down and 705 dp tall on a 780 dp screen with a 24 dp bar.
        fl_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, status_bar_height + 51f, resources.displayMetrics).toInt()
        fl_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt()
        fl_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_height - status_bar_height - 51f, resources.displayMetrics).toInt()
        addContentView(webView, fl_params)
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true

        // 启用 DOM 存储
        settings.domStorageEnabled = true

        // 使用宽视口
        settings.useWideViewPort = true

        // 启用概览模式
        settings.loadWithOverviewMode = true

        // 启用内置缩放控件
        settings.builtInZoomControls = true

        // 禁用默认缩放控件
        settings.displayZoomControls = false

        // 不使用缓存
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // The client holds only a weak reference to this activity, so it checks that the activity
        // is still there before each use.
        webView.webViewClient = MyWebViewClient(this)
        var url = intent.getStringExtra("url")
        // Falls back to an empty string when the extra is absent, so loadUrl gets a non-null
        // argument.
        if(url == null) url = ""
        Log.d("webview","WebViewActivity url: "+url)
        webView.loadUrl(url)
        // Built after the header and WebView so it lies over both, and shown at once until the
        // client hides it.
        loading_layout()
        showLoading()
    }

    override fun onDestroy() {
        // Stops the endless rotation before the activity is torn down.
        rotation_animation.cancel()
        super.onDestroy()
    }

    /**
     * A nested class, not inner, so it has no hidden reference to the outer activity; the
     * WeakReference is its only link.
     */
    class MyWebViewClient(activity: WebViewActivity) : WebViewClient() {
        private val activityRef = WeakReference(activity)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true when the activity is gone or finishing stops every navigation, so
            // nothing loads into a screen that is closing.
            val activity = activityRef.get() ?: return true
            if (activity.isFinishing || activity.isDestroyed) return true

            val url = request.url.toString()
            Log.d("webview","MyWebViewClient url: "+url)
            return when {
                // 支付宝
                url.startsWith("alipays://") ||
                        url.startsWith("alipay://") ||
                        url.startsWith("alipayqr://") -> {
                    // Passes the scheme URL to whichever app handles it; if none does,
                    // startActivity throws and a toast asks the user to try another payment
                    // method. Returning true keeps the WebView from loading the scheme itself.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(activity, "启动支付宝失败，请尝试其他支付方式", Toast.LENGTH_LONG).show()
                    }
                    true
                }

                // 支付宝网页版转换
                url.contains("alipay.com") && url.contains("platformapi") && url.contains("startapp") -> {
                    handleAlipayUrl(activity, url)
                    super.shouldOverrideUrlLoading(view, request)
                }

                // 微信
                url.startsWith("weixin://") -> {
                    // Handled like the Alipay schemes, except that no stack trace is printed, only
                    // the toast.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(activity, "启动微信支付失败，请尝试其他支付方式", Toast.LENGTH_LONG).show()
                    }
                    true
                }

                // 其他情况使用默认处理
                else -> super.shouldOverrideUrlLoading(view, request)
            }
        }

        private fun handleAlipayUrl(context: Context, url: String) {
            val uri = Uri.parse(url)
            val scheme = uri.getQueryParameter("scheme")
            if (scheme != null) {
                val schemeUri = Uri.parse(Uri.decode(scheme))
                val intent = Intent(Intent.ACTION_VIEW, schemeUri)
                // NEW_TASK lets the launch work from any Context, not only an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // 如果无法通过 scheme 启动，尝试直接打开原始 URL
                    try {
                        // Falls back to the full original URL; only ActivityNotFoundException is
                        // caught at either step.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "启动支付宝失败，请尝试其他支付方式", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // 如果没有找到 scheme 参数，直接打开原始 URL
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Hides the overlay after any page finishes; if the activity is already gone, the call
            // is skipped.
            activityRef.get()?.hideLoading()
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // This overload fires for failed subresources as well as the main page, so any such
            // error hides the overlay.
            super.onReceivedError(view, request, error)
            // 确保在发生错误时也隐藏 loading
            activityRef.get()?.hideLoading()
        }
    }
}
