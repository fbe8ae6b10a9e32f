/*
 * Draws membership plans as cards. The name, a middle note and a promo line sit on the left; the
 * sale price, the struck-through old price and a right note sit on the right. setList keeps the
 * caller's list itself, and getMList returns that same list. Edits through either reference, or
 * through addData and delData, therefore change what is shown once the list view is notified.
 */
package com.network.xf853116714.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import com.network.xf853116714.extension.dp

import java.util.ArrayList

import org.jetbrains.anko.withAlpha

/**
 * Rows are rebuilt on every getView. Each row's tag is a ViewHolder whose text view shows the
 * promo countdown, so VipActivity.UpdateUI can rewrite it without rebinding the list.
 */
class VipAdapter(val context: Context) : BaseAdapter() {
    private var mList = ArrayList<VipItem>(0)

    fun setList(list: ArrayList<VipItem>) {
        // Stores the reference, not a copy.
        mList = list
    }

    fun getMList(): ArrayList<VipItem> = mList

    fun addData(index: Int, item: VipItem) {
        mList.add(index, item)
    }

    /**
     * removeAt throws IndexOutOfBoundsException for an index outside 0 until size.
     */
    fun delData(index: Int) {
        mList.removeAt(index)
    }

    override fun getCount(): Int = mList.size

    override fun getItem(position: Int): Any? = mList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = mList[position]
        // Screen width in dp, worked out as in LineAdapter.
        val WIDTH = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val layout = FrameLayout(context)

        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = context.dp(16f).toFloat()
        gradientDrawable.setColor(Color.parseColor("#FFFFFF").withAlpha(25))
        val card = FrameLayout(context)
        card.background = gradientDrawable
        // The card is 88% of the width with a 6% left margin, and 96 dp tall: 316.8 dp wide at a
        // 360 dp screen.
        val cardParams = FrameLayout.LayoutParams(context.dp(WIDTH * 0.88f), context.dp(96f))
        cardParams.topMargin = context.dp(12f)
        cardParams.leftMargin = context.dp(WIDTH * 0.06f)
        layout.addView(card, cardParams)

        // Left-column texts get 55% of screen width (198 dp at 360), so long text is ellipsized
        // before it reaches the prices.
        val leftWidth = context.dp(WIDTH * 0.55f)
        // Left rows sit at tops 12, 40 and 66 dp; the right column uses 8, 40 and 66.
        card.addView(label(item.getName(), 16f, Color.parseColor("#FFFFFF")), params(leftWidth, Gravity.LEFT, 12f))
        card.addView(label(item.getMid_desc(), 13f, Color.parseColor("#FFFFFF").withAlpha(128)), params(leftWidth, Gravity.LEFT, 40f))
        // The promo label is added even when empty (isprom not 1), so the holder always has a view
        // to rewrite.
        val promo = label(if (item.getIsprom() == 1) item.getInsale_desc() else "", 12f, Color.parseColor("#FF6B6B"))
        card.addView(promo, params(leftWidth, Gravity.LEFT, 66f))

        // Prices are shown as the stored integer after ¥ with no decimal formatting: 30 shows as
        // ¥30.
        card.addView(label("¥" + item.getSale_price(), 20f, Color.parseColor("#FFD36B")), params(WRAP_CONTENT, Gravity.RIGHT, 8f))
        // An old price of 0 or less gives an empty label, so the strike-through draws nothing.
        val oldPrice = label(if (item.getOld_price() > 0) "¥" + item.getOld_price() else "", 12f, Color.parseColor("#FFFFFF").withAlpha(128))
        oldPrice.paintFlags = oldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        card.addView(oldPrice, params(WRAP_CONTENT, Gravity.RIGHT, 40f))
        card.addView(label(item.getRight_desc(), 12f, Color.parseColor("#FFFFFF").withAlpha(178)), params(WRAP_CONTENT, Gravity.RIGHT, 66f))

        val holder = ViewHolder()
        holder.setMTextView(promo)
        // The holder is put on the returned row itself, so it can be read from the list's child
        // views.
        layout.tag = holder
        return layout
    }

    private fun label(text: String, size: Float, color: Int): TextView {
        val view = TextView(context)
        view.text = text
        view.setSingleLine()
        view.ellipsize = TextUtils.TruncateAt.END
        view.setTextColor(color)
        view.textSize = size
        return view
    }

    /**
     * Places a child 16 dp in from the left or right edge of the card and top dp from its top.
     */
    private fun params(width: Int, side: Int, top: Float): FrameLayout.LayoutParams {
        // side is Gravity.LEFT or Gravity.RIGHT; both margins are set so the same params serve
        // either edge.
        val layoutParams = FrameLayout.LayoutParams(width, WRAP_CONTENT, side or Gravity.TOP)
        layoutParams.topMargin = context.dp(top)
        layoutParams.leftMargin = context.dp(16f)
        layoutParams.rightMargin = context.dp(16f)
        return layoutParams
    }

    /**
     * Attached as the row's tag; holds the promo countdown text view.
     */
    class ViewHolder {
        /**
         * getMTextView throws UninitializedPropertyAccessException until setMTextView runs;
         * getView always sets it.
         */
        private lateinit var mTextView: TextView

        fun getMTextView(): TextView = mTextView

        fun setMTextView(view: TextView) {
            mTextView = view
        }
    }
}
