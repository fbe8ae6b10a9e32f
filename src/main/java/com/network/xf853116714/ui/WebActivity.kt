/*
 * Shows a web page whose address and header title come from the launching intent's "url" and
 * "title" extras. onCreate applies a transparent status bar and sets the base layout. It then
 * calls head_layout to add a 51 dp header strip and a back icon just below the status bar, and
 * adds a WebView that fills the rest of the screen. The WebViewClient callbacks share the
 * mIsPageLoading flag. It decides whether a link is loaded by the WebView itself or reissued
 * through loadUrl.
 */
package com.network.xf853116714.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.network.xf853116714.R

class WebActivity : BaseActivity() {
    /**
     * True from onPageStarted, or from a reissued load, until onPageFinished;
     * shouldOverrideUrlLoading reads it so that navigations arriving mid-load go ahead untouched.
     */
    private var mIsPageLoading = false
    private lateinit var head_bg:FrameLayout
    /**
     * Called from onCreate after setContentView; the strip and back icon are appended as extra
     * content views, and the title TextView is placed inside the strip.
     */
    fun head_layout(){
          var title = intent.getStringExtra("title")
          // Width in dp is pixels divided by density, e.g. 1080 px at density 3.0 gives 360 dp,
          // which applyDimension below turns back into 1080 px.
          var screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
          var screen_height = resources.displayMetrics.heightPixels
          var scale = resources.displayMetrics.density;
          window.decorView.setBackgroundColor(Color.parseColor("#FFFFFF"))
         //head_bg
        head_bg = FrameLayout(this)
        // Status bar height in dp so it can be added to other dp offsets, e.g. 72 px at density
        // 3.0 is 24 dp.
        var status_bar_height = StatusBarUtil.getStatusBarHeight(this)/resources.displayMetrics.density
        var fl_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        fl_params.gravity = Gravity.LEFT
        // Pushes the strip down by the status bar height so it starts right below it.
        fl_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, status_bar_height, resources.displayMetrics).toInt();
        fl_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt();
        fl_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51f, resources.displayMetrics).toInt();
        this.addContentView(head_bg,fl_params)
        //back_icon
        var back_icon = ImageView(this)
        back_icon.setImageResource(R.drawable.back)
        // Closes this screen without setting a result.
        back_icon.setOnClickListener {
            this.finish()
        }
        var bi_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        bi_params.gravity = Gravity.LEFT
        // Starts 10 dp below the strip's top, so the 36 dp icon ends at 46 dp, inside the 51 dp
        // strip.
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
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(window)
        setContentView(R.layout.layout_line)
        // 标题栏
        head_layout()
        val webView = WebView(this)
        var screen_width = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        var screen_height = resources.displayMetrics.heightPixels/resources.displayMetrics.density
        var status_bar_height = StatusBarUtil.getStatusBarHeight(this)/resources.displayMetrics.density
        var fl_params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        fl_params.gravity = Gravity.LEFT
        // The WebView starts below the status bar plus the 51 dp header, e.g. 24 + 51 = 75 dp, or
        // 225 px at density 3.0.
        fl_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, status_bar_height+51f, resources.displayMetrics).toInt();
        fl_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt();
        // Height fills what is left, e.g. 2340 px / 3.0 = 780 dp, minus 24 and 51 gives 705 dp, or
        // 2115 px.
        fl_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_height-status_bar_height-51f, resources.displayMetrics).toInt();
        addContentView(webView,fl_params)
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        // Reissues link navigations through loadUrl when no page is loading, and leaves those that
        // arrive mid-load to the WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("TAG", "shouldOverrideUrlLoading:$url")
                // While a load is in progress, returning false lets the WebView load the URL
                // itself.
                if (mIsPageLoading) {
                    return false
                }
                Log.e("TAG", "shouldOverrideUrlLoading loadUrl:$url")
                // Loads the URL in this same WebView and sets the flag first-hand, so a navigation
                // it triggers before onPageStarted is not reissued again.
                webView.loadUrl(url)
                mIsPageLoading = true
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mIsPageLoading = true
                Log.e("TAG", "onPageStarted:$url")
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mIsPageLoading = false
                Log.e("TAG", "onPageFinished:$url")
            }
        }
        var url = intent.getStringExtra("url")
        webView.loadUrl(url)
    }
}
