/*
 * Reads the system status bar and navigation bar heights in pixels by looking up dimension ids in
 * the platform's internal resource class through reflection. Each method returns 0 when any lookup
 * step throws, after printing the stack trace.
 */
package com.network.xf853116714.ui

import android.content.Context

object StatusBarUtil {

    fun getStatusBarHeight(context: Context): Int {
        var statusBarHeight = 0
        try {
            val c = Class.forName("com.android.internal.R\$dimen")
            val obj = c.newInstance()
            val field = c.getField("status_bar_height")
            // The field holds a resource id, read as an int through its string form and then
            // resolved to a pixel size for the current display.
            val resourceId = Integer.parseInt(field.get(obj).toString())
            statusBarHeight = context.resources.getDimensionPixelSize(resourceId)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return statusBarHeight
    }

    fun getNavigationBarHeight(context: Context): Int {
        var navigationBarHeight = 0
        try {
            val c = Class.forName("com.android.internal.R\$dimen")
            val obj = c.newInstance()
            val field = c.getField("navigation_bar_height")
            val resourceId = Integer.parseInt(field.get(obj).toString())
            navigationBarHeight = context.resources.getDimensionPixelSize(resourceId)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return navigationBarHeight
    }

}
