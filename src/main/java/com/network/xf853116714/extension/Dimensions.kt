package com.network.xf853116714.extension

import android.content.Context
import android.util.TypedValue

/** value dp in pixels on this context's display. */
fun Context.dp(value: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
