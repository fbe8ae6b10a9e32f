// Stand-in for the DPreference library (not served): only the calls the app makes, kept in the app's SharedPreferences.
package me.dozen.dpreferences

import android.content.Context

class DPreference(context: Context, name: String) {
    /**
     * Reads and writes stay in this process's SharedPreferences, unlike DPreference, which shares
     * them across processes through a ContentProvider.
     */
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPrefString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue)!!

    fun setPrefString(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }
}
