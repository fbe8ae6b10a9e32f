/*
 * Renders each SettingItem as a rounded, translucent card built in code, holding a crown icon, a
 * single-line title and description, and an on/off switch image. setList must be called before the
 * ListView asks for getCount; the list is kept by reference, and addData inserts into that same
 * list. For each row, getView picks the switch image from the value stored under "ng_" plus the
 * action. It also tags the row with a ViewHolder pointing at that image, so SettingActivity can
 * swap it after a tap.
 */
package com.network.xf853116714.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.network.xf853116714.R

import java.util.ArrayList

import org.jetbrains.anko.withAlpha

class SettingAdapter(val context: Context): BaseAdapter() {
    /**
     * lateinit: reading it before setList throws UninitializedPropertyAccessException.
     */
    lateinit var mList: ArrayList<SettingItem>

    fun setList(list: ArrayList<SettingItem>){
        mList = list
    }
    fun addData(index: Int, item: SettingItem){
        // Follows ArrayList.add: index must be from 0 to the current size, or
        // IndexOutOfBoundsException is thrown.
        mList.add(index, item)
    }
    override fun getCount(): Int {
        return mList.size
    }

    /**
     * Builds a fresh row on every call; convertView is not read.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mItem = getItem(position) as SettingItem
        val WIDTH = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val HEIGHT = context.resources.displayMetrics.heightPixels
        val density = context.resources.displayMetrics.density

        val layout = FrameLayout(context)

        val gradientDrawable = GradientDrawable()
        // 16 dp in pixels plus 2 px, e.g. 48 + 2 = 50 px at density 3.
        gradientDrawable.cornerRadius = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt() + 2).toFloat()
        // Anko's withAlpha sets the alpha byte, giving white at alpha 25 of 255.
        gradientDrawable.setColor(Color.parseColor("#FFFFFF").withAlpha(25))

        val item_view = FrameLayout(context)
        item_view.background = gradientDrawable
        val layoutparams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        layoutparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
        // On a 360 dp screen the card starts 21.6 dp in and is 316.8 dp wide, 20 dp down and 80 dp
        // tall, so its bottom is at 100 dp.
        layoutparams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.06).toFloat(), context.resources.displayMetrics).toInt()
        layoutparams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.88).toFloat(), context.resources.displayMetrics).toInt()
        layoutparams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, context.resources.displayMetrics).toInt()
        layout.addView(item_view, layoutparams)

        val crown = ImageView(context)
        crown.setImageResource(R.drawable.crown)
        val crownlayoutparams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        crownlayoutparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, context.resources.displayMetrics).toInt()
        // 144 dp right of the card edge (24 dp text inset plus 120), e.g. 165.6 dp on a 360 dp
        // screen.
        crownlayoutparams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.06 + 24 + 120).toFloat(), context.resources.displayMetrics).toInt()
        crownlayoutparams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()
        crownlayoutparams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()
        layout.addView(crown, crownlayoutparams)


        val title_text = TextView(context)
        title_text.text = mItem.title
        title_text.setSingleLine()
        title_text.ellipsize = TextUtils.TruncateAt.END
        title_text.setTextColor(Color.parseColor("#FFFFFF"))
        val titletextLayoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        titletextLayoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f, context.resources.displayMetrics).toInt()
        // Title and description share a left edge 24 dp inside the card; longer text is cut to one
        // line with an end ellipsis.
        titletextLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.06 + 24).toFloat(), context.resources.displayMetrics).toInt()
        titletextLayoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.7 ).toFloat(), context.resources.displayMetrics).toInt()
        titletextLayoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, context.resources.displayMetrics).toInt()
        title_text.textSize = 17f
        layout.addView(title_text, titletextLayoutParams)

        val content_text = TextView(context)
        content_text.text = mItem.content
        content_text.setSingleLine()
        content_text.ellipsize = TextUtils.TruncateAt.END
        content_text.setTextColor(Color.parseColor("#80FFFFFF"))
        val contenttextLayoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // At 65 dp, its 30 dp box ends at 95 dp, inside the card's 100 dp bottom.
        contenttextLayoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, context.resources.displayMetrics).toInt()
        contenttextLayoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.06 + 24).toFloat(), context.resources.displayMetrics).toInt()
        contenttextLayoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.7 ).toFloat(), context.resources.displayMetrics).toInt()
        contenttextLayoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics).toInt()
        content_text.textSize = 13f
        layout.addView(content_text, contenttextLayoutParams)
        
        val switch = ImageView(context)
        switch.setImageResource(R.drawable.switch_off)
        val switchlayoutparams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        val lockey = "ng_"+mItem.action
        val localSetting = CommUrlApi.getLocalKV(context, lockey)
        Log.e("TAG", "setting action = "+lockey)
        // Only the exact value "1" shows switch_on; anything else keeps switch_off.
        if (localSetting == "1"){
            switch.setImageResource(R.drawable.switch_on)
        }

        switchlayoutparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, context.resources.displayMetrics).toInt()
        // E.g. 316.8 − 44 = 272.8 dp, so the 60 dp switch ends 5.6 dp inside the card's right edge
        // at 338.4 dp.
        switchlayoutparams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (WIDTH * 0.88 -44).toFloat(), context.resources.displayMetrics).toInt()
        switchlayoutparams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, context.resources.displayMetrics).toInt()
        switchlayoutparams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
        layout.addView(switch, switchlayoutparams)
        val holder = ViewHolder()
        holder.mImageView = switch
        // SettingActivity reads this tag to reach the switch; without it taps are ignored.
        layout.tag = holder

        return layout
    }

    override fun getItem(position: Int): Any? {
        return mList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Holds only the switch image, set by getView before the holder is attached to the row.
     */
    class ViewHolder {
        lateinit var mImageView: ImageView
    }
}
