/*
 * Shared helpers for the Robolectric tests. startBackend starts a BackendServer and points both
 * domain arrays of the ui package at it. BackendTest does the same before each test and stops the
 * server after it. The view helpers walk a view tree depth-first to find text, lists or views of a
 * given type. waitFor keeps running the main looper while it polls, so that results posted there
 * are delivered. MainThreadList records whether it was ever grown from another thread.
 */
package com.network.xf853116714

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.network.xf853116714.stub.BackendServer
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.ui.default_backup_domain
import com.network.xf853116714.ui.default_random_domain
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in backend and points the app's domains at it. */
fun startBackend(port: Int = 0): BackendServer {
    // Port 0 lets the system pick a free port. The server's baseUrl reports the bound port only
    // after start(), so it is read after this call.
    val server = BackendServer(port).start()
    // Both arrays hold the same single URL, so whichever domain the app picks, random or backup,
    // its requests reach this server.
    default_random_domain = arrayOf(server.baseUrl)
    default_backup_domain = arrayOf(server.baseUrl)
    return server
}

/** A test against the stand-in backend, which runs from before each test until after it. */
abstract class BackendTest {
    lateinit var server: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = startBackend()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun kv(key: String) = CommUrlApi.getLocalKV(app, key)
}

/** Runs the main looper (where AsyncTask results land) until [done] holds, for at most 10 s. */
fun <T> waitFor(what: String, done: () -> T?): T {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        // Idling first runs any posted work, such as AsyncTask results, before done is checked on
        // each pass.
        shadowOf(Looper.getMainLooper()).idle()
        val value = done()
        // Both null and a Boolean false count as not done. This lets done return either a flag or
        // the value being awaited.
        if (value != null && value != false) {
            return value
        }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** [view] and every view under it that is a [type], parents before their children. */
fun <T : View> allViews(view: View, type: Class<T>): List<T> {
    val found = if (type.isInstance(view)) listOf(type.cast(view)) else listOf()
    // The group's own match goes into found before its children are searched, so parents come
    // before their children at every level.
    return if (view is ViewGroup) found + (0 until view.childCount).flatMap { allViews(view.getChildAt(it), type) } else found
}

/** The first TextView under [view] showing [text]. */
fun findText(view: View, text: String): TextView? = allViews(view, TextView::class.java).firstOrNull { it.text.toString() == text }

/** The first ListView under [view]. */
fun findList(view: View): ListView? = allViews(view, ListView::class.java).firstOrNull()

/** A list that notes a change made off the main thread, where a ListView showing it throws on its next layout. */
class MainThreadList<T> : ArrayList<T>() {
    @Volatile var changedOffMain = false
    // The flag only goes from false to true. Once a change off the main thread has been seen,
    // later changes on the main thread cannot clear it.
    private fun note() { changedOffMain = changedOffMain || Looper.myLooper() != Looper.getMainLooper() }
    override fun add(element: T): Boolean = super.add(element).also { note() }
    override fun add(index: Int, element: T) = super.add(index, element).also { note() }
    // Only these three add overloads record a change. Every other mutating method passes through
    // without noting which thread called it.
    override fun addAll(elements: Collection<T>): Boolean = super.addAll(elements).also { note() }
}
