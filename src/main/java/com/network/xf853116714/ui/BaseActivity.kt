/*
 * Base for the app's activities: every resource lookup is forced onto a default Configuration, and
 * helpers make the status and navigation bars transparent and choose light or dark status-bar
 * icons.
 */
package com.network.xf853116714.ui

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Runs on every call and overwrites the configuration with setToDefaults values, so settings
     * such as the user's font scale do not reach layouts.
     */
    override fun getResources(): Resources {

        var resources: Resources = super.getResources()
        var configuration = Configuration()
        configuration.setToDefaults()
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    /**
     * light = true clears LIGHT_STATUS_BAR, giving light icons for dark backgrounds; false sets
     * it, giving dark icons. Below API 23 the flag does not exist and nothing changes.
     */
    fun setStatusBarTextColor(window: Window, light: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = if (light)
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            else
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    // Transparent Status Bar
    fun transparentStatusBar(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The bar colours below only take effect with this flag set and the translucent flag
        // cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Dark icons, so they stay visible over content behind the now transparent bar.
        setStatusBarTextColor(window, false)
    }
}
