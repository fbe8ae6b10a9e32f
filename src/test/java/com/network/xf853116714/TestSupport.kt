package com.network.xf853116714

import android.os.Looper
import com.network.xf853116714.stub.BackendServer
import com.network.xf853116714.ui.default_backup_domain
import com.network.xf853116714.ui.default_random_domain
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in backend and points the app's domains at it. */
fun startBackend(port: Int = 0): BackendServer {
    val server = BackendServer(port).start()
    default_random_domain = arrayOf(server.baseUrl)
    default_backup_domain = arrayOf(server.baseUrl)
    return server
}

/** Runs the main looper (where AsyncTask results land) until [done] holds, for at most 10 s. */
fun <T> waitFor(what: String, done: () -> T?): T {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val value = done()
        if (value != null && value != false) {
            return value
        }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The first TextView under [view] showing [text]. */
fun findText(view: android.view.View, text: String): android.widget.TextView? {
    if (view is android.widget.TextView && view.text.toString() == text) {
        return view
    }
    if (view is android.view.ViewGroup) {
        for (i in 0 until view.childCount) {
            findText(view.getChildAt(i), text)?.let { return it }
        }
    }
    return null
}
