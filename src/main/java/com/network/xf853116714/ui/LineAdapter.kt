/*
 * Draws the expandable line list, with group rows and their indented node rows held together in
 * one flat list. The screen edits that list in place through addData and delData. Each row is a
 * fresh FrameLayout holding a translucent rounded card. A group row shows an expand or collapse
 * label, and a node row with enable 0 shows a crown icon instead.
 */
package com.network.xf853116714.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf853116714.R

import com.network.xf853116714.extension.dp

import java.util.ArrayList

import org.jetbrains.anko.withAlpha

/**
 * Rows are rebuilt on every getView. list must be set before the ListView asks for getCount.
 */
class LineAdapter(val context: Context) : BaseAdapter() {
    lateinit var list: ArrayList<LineItem>
    var typeIndex = 0

    fun addData(item: LineItem) {
        list.add(item)
    }

    /**
     * index may equal list.size to append; a larger index throws IndexOutOfBoundsException.
     */
    fun addData(index: Int, item: LineItem) {
        list.add(index, item)
    }

    /**
     * Collapses group cid: drops the node rows whose region is cid and keeps the group row itself.
     */
    fun delData(cid: Int) {
        // A row that has childs of its own is never removed, even if its region equals cid; node
        // rows of other groups stay too.
        list.removeAll { it.region == cid && it.childs.isEmpty() }
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any? = list[position]

    /**
     * Ids are positions, so they shift whenever rows are inserted or removed above.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = list[position]
        // Screen width in dp: 1080 px at density 3 gives 360.
        val WIDTH = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val indent = if (item.region != 0) 16f else 0f
        val layout = FrameLayout(context)

        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = context.dp(12f).toFloat()
        gradientDrawable.setColor(Color.parseColor("#FFFFFF").withAlpha(25))
        val card = FrameLayout(context)
        card.background = gradientDrawable
        // The card takes 88% of the width, minus 16 dp for node rows. At 360 dp a group card is
        // 316.8 dp and a node card 300.8 dp. dp() truncates to whole pixels.
        val cardParams = FrameLayout.LayoutParams(context.dp(WIDTH * 0.88f - indent), context.dp(50f))
        cardParams.topMargin = context.dp(10f)
        // The indent goes into the left margin as well, so node and group cards end at the same
        // right edge: 21.6 + 16 + 300.8 = 21.6 + 316.8 = 338.4 dp.
        cardParams.leftMargin = context.dp(WIDTH * 0.06f + indent)
        layout.addView(card, cardParams)

        val name = TextView(context)
        name.text = item.name
        name.setSingleLine()
        name.ellipsize = TextUtils.TruncateAt.END
        name.setTextColor(Color.parseColor("#FFFFFF"))
        name.textSize = 15f
        name.gravity = Gravity.CENTER_VERTICAL
        // The name is capped at 60% of screen width (216 dp at 360) and ellipsized, so it stops
        // short of the label or crown on the right.
        val nameParams = FrameLayout.LayoutParams(context.dp(WIDTH * 0.6f), MATCH_PARENT)
        nameParams.leftMargin = context.dp(20f)
        card.addView(name, nameParams)

        // Group rows always take this branch, so the crown can only appear on node rows.
        if (item.childs.isNotEmpty()) {
            val state = TextView(context)
            // With state 1 (expanded) the label offers to collapse ("收起"); any other value offers
            // to expand ("展开").
            state.text = if (item.state == 1) "收起" else "展开"
            state.setTextColor(Color.parseColor("#FFFFFF").withAlpha(128))
            state.textSize = 13f
            val stateParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT or Gravity.CENTER_VERTICAL)
            stateParams.rightMargin = context.dp(20f)
            card.addView(state, stateParams)
        } else if (item.enable == 0) {
            val crown = ImageView(context)
            crown.setImageResource(R.drawable.crown)
            val crownParams = FrameLayout.LayoutParams(context.dp(24f), context.dp(24f), Gravity.RIGHT or Gravity.CENTER_VERTICAL)
            crownParams.rightMargin = context.dp(20f)
            card.addView(crown, crownParams)
        }
        return layout
    }
}
