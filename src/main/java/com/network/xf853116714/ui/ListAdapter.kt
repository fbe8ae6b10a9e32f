/*
 * Shows a menu as fixed-height rows, each with an optional drawable icon and a name. setList
 * filters a copy of the caller's list, so later edits to the caller's list never reach the
 * adapter. A change to either switch takes effect only at the next setList. getView builds a new
 * row on every call.
 */
package com.network.xf853116714.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf853116714.extension.dp

import java.util.ArrayList

/**
 * Keeps only the rows allowed by the "ng_sensitive" and "ng_ad" switches as they are when setList
 * runs; positions, getCount and getItem refer to the kept rows.
 */
class ListAdapter(val context: Context) : BaseAdapter() {
    private var mList = ArrayList<ListItem>(0)

    fun setList(list: ArrayList<ListItem>) {
        val hideSensitive = CommUrlApi.getLocalKV(context, "ng_sensitive") == "1"
        val hideAd = CommUrlApi.getLocalKV(context, "ng_ad") == "1"
        // A row is dropped only when its flag is 1 and the matching switch is "1". For example,
        // with ng_ad "1" and ng_sensitive "0", a row with ad 1 is hidden and a row with sensitive
        // 1 is kept.
        mList = list.filterTo(ArrayList()) { !(hideSensitive && it.sensitive == 1) && !(hideAd && it.ad == 1) }
    }

    override fun getCount(): Int = mList.size

    override fun getItem(position: Int): Any? = mList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = mList[position]
        val layout = FrameLayout(context)
        // AbsListView params, because the row is a direct child of the list; every row is 60 dp
        // high.
        layout.layoutParams = AbsListView.LayoutParams(MATCH_PARENT, context.dp(60f))

        // getIdentifier gives 0 for an empty or unknown name, and then no icon is drawn.
        val resId = context.resources.getIdentifier(item.icon, "drawable", context.packageName)
        if (resId != 0) {
            val icon = ImageView(context)
            icon.setImageResource(resId)
            val iconParams = FrameLayout.LayoutParams(context.dp(24f), context.dp(24f), Gravity.LEFT or Gravity.CENTER_VERTICAL)
            iconParams.leftMargin = context.dp(20f)
            layout.addView(icon, iconParams)
        }

        val name = TextView(context)
        name.text = item.name
        name.setSingleLine()
        name.ellipsize = TextUtils.TruncateAt.END
        name.setTextColor(Color.parseColor("#FFFFFF"))
        name.textSize = 15f
        name.gravity = Gravity.CENTER_VERTICAL
        val nameParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // The name always starts at 56 dp (20 dp margin + 24 dp icon + 12 dp gap), so names line
        // up whether or not a row has an icon.
        nameParams.leftMargin = context.dp(56f)
        nameParams.rightMargin = context.dp(20f)
        layout.addView(name, nameParams)
        return layout
    }
}
