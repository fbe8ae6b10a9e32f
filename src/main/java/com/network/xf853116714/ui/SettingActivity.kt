/*
 * Builds a settings screen in code: onCreate sets a base layout, then head_layout overlays a back
 * button, a title and a ListView of two SettingItem rows drawn by SettingAdapter. Positions are
 * worked out in dp from the status bar height and screen width, then converted to pixels with
 * TypedValue.applyDimension. A tap either sends a non-VIP user toward VipActivity or flips the
 * value stored under "ng_" plus the item's action. That is the same key SettingAdapter reads to
 * draw each switch, and the tapped row's switch icon is updated in place.
 */
package com.network.xf853116714.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.network.xf853116714.R

class SettingActivity : BaseActivity() {
    private var loading_node_bg: FrameLayout? = null
    private var segWidth: Float = 0f
    private var segHeight: Float = 0f

    fun head_layout(){
        // Screen width in dp, e.g. 1080 px at density 3 gives 360 dp; it is converted back to
        // pixels for the title and list widths.
        val WIDTH = this.resources.displayMetrics.widthPixels / this.resources.displayMetrics.density
        val HEIGHT = this.resources.displayMetrics.heightPixels
        val density = this.resources.displayMetrics.density

        // Status bar height in dp so it can be added to dp offsets; e.g. 72 px at density 3 is 24
        // dp, giving the back button a 40 dp (120 px) top margin.
        val statusbarHeight = StatusBarUtil.getStatusBarHeight(this)/ this.resources.displayMetrics.density

        val back = ImageView(this)

        back.setImageResource(R.drawable.back)
        back.setOnClickListener {
            finish()
        }

        val backlayoutparams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        backlayoutparams.gravity = Gravity.LEFT
        backlayoutparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusbarHeight + 16, this.resources.displayMetrics).toInt()
        backlayoutparams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, this.resources.displayMetrics).toInt()
        backlayoutparams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, this.resources.displayMetrics).toInt()
        backlayoutparams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, this.resources.displayMetrics).toInt()
        this.addContentView(back, backlayoutparams)

        val title_text = TextView(this)
        title_text.text = "设置"
        title_text.gravity = Gravity.CENTER
        title_text.textSize = 18f
        title_text.setTextColor(Color.parseColor("#FFFFFF"))
        val title_textlayoutparams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // Same top margin and 36 dp height as the back button, so both sit on one row. Spanning
        // the full width with centered gravity centers the text on the screen.
        title_textlayoutparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusbarHeight + 16, this.resources.displayMetrics).toInt()
        title_textlayoutparams.gravity = Gravity.LEFT
        title_textlayoutparams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, this.resources.displayMetrics).toInt()
        title_textlayoutparams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, this.resources.displayMetrics).toInt()
        this.addContentView(title_text, title_textlayoutparams)

        window.decorView.setBackgroundColor(Color.parseColor("#F3F8FA"))

        // List top offset in dp; with a 24 dp status bar this is 24 + 52 + 16 = 92 dp.
        val segs = statusbarHeight + 52 + 16

        val listView = ListView(this)
        listView.dividerHeight = 0
        listView.selector = ColorDrawable(Color.parseColor("#00000000"))
        val list = ArrayList<SettingItem>(0)

        val item = SettingItem()
        item.title = "过滤敏感导航"
        item.content = "屏蔽常用导航中的敏感内容，需开通会员"
        // Stored under "ng_sensitive"; SettingAdapter and the click handler both build the key
        // this way, so renaming an action changes which stored value the row uses.
        item.action = "sensitive"
        list.add(item)

        val item1 = SettingItem()
        item1.title = "屏蔽所有广告"
        item1.content = "屏蔽APP内的所有广告，需开通会员"
        item1.action = "ad"
        list.add(item1)


        val mAdapter = SettingAdapter(this)
        mAdapter.setList(list)
        listView.adapter = mAdapter
        val listviewlayoutparams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        listviewlayoutparams.topMargin = TypedValue.applyDimension(COMPLEX_UNIT_DIP, segs, this.resources.displayMetrics).toInt()
        listviewlayoutparams.gravity = Gravity.CENTER_HORIZONTAL
        listviewlayoutparams.width = TypedValue.applyDimension(COMPLEX_UNIT_DIP, WIDTH, this.resources.displayMetrics).toInt()
        // Fixed at 116 dp per item, so the two items give 232 dp.
        listviewlayoutparams.height = TypedValue.applyDimension(COMPLEX_UNIT_DIP, (list.size * 116).toFloat(), this.resources.displayMetrics).toInt()
        this.addContentView(listView, listviewlayoutparams)

        // Non-VIP users are asked to upgrade; VIP users toggle the stored "ng_<action>" flag
        listView.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val mItem = listView.getItemAtPosition(position) as SettingItem
                val index = listView.firstVisiblePosition
                if (!CommUrlApi.isVip(this@SettingActivity)){
                    CommUrlApi.build_alert(this@SettingActivity,
                            "开启"+mItem.title+"，需要开通VIP会员",
                            "取消", "开通VIP",
                            {},
                            {
                                val vipIntent = Intent(this@SettingActivity, VipActivity::class.java)
                                startActivityForResult(vipIntent, 10087)
                            })
                    // Returns before any stored value is touched, so a non-VIP tap never changes a
                    // setting.
                    return
                }
                // getChildAt counts only attached rows, so the adapter position is shifted by the
                // first visible one; e.g. with row 1 at the top, position 1 is child 0. If there
                // is no such child or it has no ViewHolder tag, the tap does nothing.
                val listview_view = listView.getChildAt(position - index)
                if(listview_view != null && listview_view.tag != null) {
                    val holder = listview_view.tag as SettingAdapter.ViewHolder
                    val lockey = "ng_"+mItem.action
                    val localSetting = CommUrlApi.getLocalKV(this@SettingActivity, lockey)
                    Log.e("TAG", "setting key = "+lockey)
                    // Only the exact string "1" counts as on, so the first tap on a never-set key
                    // turns it on.
                    if (localSetting == "1"){
                        CommUrlApi.setLocalKV(this@SettingActivity, lockey, "0")
                        holder.mImageView.setImageResource(R.drawable.switch_off)
                    } else {
                        CommUrlApi.setLocalKV(this@SettingActivity, lockey, "1")
                        holder.mImageView.setImageResource(R.drawable.switch_on)
                        Toast.makeText(this@SettingActivity,"已"+mItem.title,Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // The hardware back button is ignored; the header back button closes the screen
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(this.window)
        // setContentView replaces the content views, so it must run before head_layout, or the
        // views it adds would be discarded.
        setContentView(R.layout.layout_line)
        head_layout()
    }

}
