/*
 * Talks to the app's HTTP API and keeps what it learns in a private SharedPreferences store that
 * the screens read back. request form-POSTs to one domain after another until one answers 200.
 * updateInfo and updateUserInfo copy chosen JSON fields into the store through setLocalKV, and
 * isLogin, isVip, build_url and the tasks read those keys back. Two AsyncTasks refresh info and
 * check for updates off the main thread, throttled by the top-level timestamps. The rest are
 * dialog and URL-opening helpers.
 */
package com.network.xf853116714.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.util.MessageUtil

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/**
 * Seconds since the epoch when the last refresh started, kept only in memory; 0 lets the first
 * call in each process run.
 */
var lastCheckToken = 0
var lastGetUpdate = 0

/**
 * Tried in shuffled order on each request, before the backups.
 */
var default_random_domain = arrayOf(
    "https://www.primary-a.example:20000",
    "https://www.primary-b.example:20000",
    "https://www.primary-c.example:20000"
)

var default_backup_domain = arrayOf(
    "https://www.backup-a.example:20000",
    "https://www.backup-b.example:20000",
    "https://www.backup-c.example:20000"
)

/**
 * The app's API client and the helpers every screen shares. Requests run on the caller's thread and
 * return the response body, or "" when every domain failed.
 */
object CommUrlApi {
    // Copied under the same names; "code" is later read by build_url.
    private val INFO_KEYS = arrayOf(
        "code", "api_lines", "api_vips", "api_tickets", "api_forgot", "api_share", "api_share_qr",
        "api_share_url", "api_share_text", "share_num", "share_mz", "recomm_code", "user_links"
    )
    // response field to the stored key that LoginTask and the screens use
    private val USER_KEYS = arrayOf(
        "token" to "user_token", "level" to "user_level", "level_name" to "level_name",
        "endtime" to "user_endtime", "username" to "user_nick"
    )
    // Seconds: 5 minutes between info refreshes and 1 hour between update checks.
    private const val INFO_INTERVAL = 300
    private const val UPDATE_INTERVAL = 3600

    // A missing key yields the "" default, so absent and cleared keys both read as "".
    fun getLocalKV(context: Context, key: String): String {
        return context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).getString(key, "")!!
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        // commit writes synchronously, so a getLocalKV right after sees the new value.
        editor.commit()
    }

    /**
     * Posts the form to a random default_random_domain, then to the others, then to each
     * default_backup_domain, until one answers 200. The device id, user token and version go with it.
     */
    private fun request(context: Context, path: String, vararg params: Pair<String, String>): String {
        var deviceId = getLocalKV(context, "device_id")
        // The id is generated once and persisted, so later requests reuse it until app data is
        // cleared.
        if (deviceId == "") {
            deviceId = UUID.randomUUID().toString()
            setLocalKV(context, "device_id", deviceId)
        }
        // Caller params come after the three fixed fields; a repeated name is sent twice.
        val fields = arrayOf("device" to deviceId, "token" to getLocalKV(context, "user_token"), "version" to getVersionName(context)) + params
        // Only values are encoded: "a b&c" becomes "a+b%26c".
        val body = fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        // At most six attempts, for example primary B, C, A, then backup A, B, C.
        for (domain in default_random_domain.toList().shuffled() + default_backup_domain) {
            try {
                val conn = URL(domain + path).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Any status other than 200 moves on to the next domain without reading a body.
                if (conn.responseCode == 200) {
                    return conn.inputStream.bufferedReader().use { it.readText() }
                }
            } catch (e: IOException) {
                // Connection and read failures are only logged; the loop goes on to the next
                // domain.
                Log.e("TAG", "request $domain$path failed: $e")
            }
        }
        // Callers parsing this "" hit a JSONException, so the update methods store nothing.
        return ""
    }

    fun getInfo(context: Context): String = request(context, "/api/info")

    fun getUserInfo(context: Context): String = request(context, "/api/user_info")

    fun getUpdate(context: Context): String = request(context, "/api/update")

    /** The node of the stored area_id / country_id; "" unless the server gave a node config. */
    fun getNode(context: Context): String {
        val result = request(context, "/api/node", "area_id" to getLocalKV(context, "area_id"), "country_id" to getLocalKV(context, "country_id"))
        return try {
            // A reply that is not JSON, or that lacks "config", becomes "".
            if (JSONObject(result).has("config")) result else ""
        } catch (e: JSONException) {
            ""
        }
    }

    fun getNodeList(context: Context, action: String): String = request(context, "/api/nodes", "action" to action)

    fun getAction(context: Context, action: String): String = request(context, "/api/action", "action" to action)

    fun getRules(context: Context): String = request(context, "/api/rules")

    fun bindRecomm(context: Context, code: String): String = request(context, "/api/bind", "recomm" to code)

    fun sendVerify(context: Context, phone: String): String = request(context, "/api/send_verify", "phone" to phone)

    fun doLogin(context: Context, account: String, verify: String, passwd: String): String =
        request(context, "/api/login", "account" to account, "verify" to verify, "passwd" to passwd)

    fun doRegister(context: Context, account: String, verify: String, passwd: String): String =
        request(context, "/api/register", "account" to account, "verify" to verify, "passwd" to passwd)

    /** Stores the info fields the screens read, each under its own name. A body that isn't JSON stores nothing. */
    fun updateInfo(context: Context, json: String) {
        val obj = try {
            JSONObject(json)
        } catch (e: JSONException) {
            return
        }
        for (key in INFO_KEYS) {
            if (obj.has(key)) {
                // toString keeps the JSON form: the number 2 is stored as "2", and a nested object
                // as its JSON text.
                setLocalKV(context, key, obj.get(key).toString())
            }
        }
    }

    fun updateUserInfo(context: Context, json: String) {
        val obj = try {
            JSONObject(json)
        } catch (e: JSONException) {
            return
        }
        // Fields missing from the reply keep their stored values.
        for ((field, key) in USER_KEYS) {
            if (obj.has(field)) {
                setLocalKV(context, key, obj.get(field).toString())
            }
        }
        if (obj.has("code_info")) {
            // Nested info is stored as if getInfo had returned it.
            updateInfo(context, obj.get("code_info").toString())
        }
    }

    fun isLogin(context: Context): Boolean = getLocalKV(context, "user_token") != ""

    /** Only levels 2 and 3 are VIP. */
    fun isVip(context: Context): Boolean = getLocalKV(context, "user_level") in arrayOf("2", "3")

    fun logout(context: Context) {
        // Clears only the user fields; device_id, info keys and node settings stay.
        for ((_, key) in USER_KEYS) {
            setLocalKV(context, key, "")
        }
    }

    /** Stores the node config that getNode returned and its name; a running VPN restarts on it. */
    fun switchNode(context: Context, node: String) {
        val obj = try {
            JSONObject(node)
        } catch (e: JSONException) {
            return
        }
        // The config is stored as text; a missing name stores "".
        setLocalKV(context, "node_config", obj.get("config").toString())
        getDefaultDPreference(context).setPrefString("pref_v2ray_config_name", obj.optString("name"))
        MessageUtil.sendMsg2Service(context, 3, "")
    }

    fun build_alert(context: Context, message: String, cancelText: String, okText: String, onCancel: () -> Unit, onOk: () -> Unit) {
        // Both buttons dismiss the dialog after their callback; context must be able to show a
        // dialog.
        AlertDialog.Builder(context)
            .setMessage(message)
            .setNegativeButton(cancelText) { _, _ -> onCancel() }
            .setPositiveButton(okText) { _, _ -> onOk() }
            .show()
    }

    /** The url with the user token and the device's share code, then params ("&k=v..."). */
    fun build_url(context: Context, url: String, params: String): String {
        val token = URLEncoder.encode(getLocalKV(context, "user_token"), "UTF-8")
        val code = URLEncoder.encode(getLocalKV(context, "code"), "UTF-8")
        return url + (if (url.contains("?")) "&" else "?") + "token=" + token + "&code=" + code + params
    }

    fun openUrl(context: Context, url: String) {
        // With no app to handle the URL this throws ActivityNotFoundException; canOpenUrl checks
        // that first.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openCustomUrl(context: Context, url: String) {
        context.startActivity(Intent(context, WebActivity::class.java).putExtra("title", "").putExtra("url", url))
    }

    fun openWebUrl(context: Context, title: String, url: String, requestCode: Int) {
        // The context must be an Activity; the result comes back to its onActivityResult with
        // requestCode.
        val intent = Intent(context, WebViewActivity::class.java).putExtra("title", title).putExtra("url", url)
        (context as Activity).startActivityForResult(intent, requestCode)
    }

    fun openCustomUrlnew(context: Context, url: String, requestCode: Int) {
        openWebUrl(context, "", url, requestCode)
    }

    fun canOpenUrl(context: Context, url: String): Boolean =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null

    // Sent with every request and compared by UpdateTask.
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /** Refreshes the user's info at most once every INFO_INTERVAL seconds. */
    fun getMyInfoInterval(context: Context) {
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (now - lastCheckToken < INFO_INTERVAL) {
            return
        }
        // Stamped before the task starts, so a failed refresh still waits the full interval.
        lastCheckToken = now
        InfoTask().executeOnExecutor(Executors.newCachedThreadPool(), context)
    }

    /** Checks for an update at most once every UPDATE_INTERVAL seconds. */
    fun getUpdateInterval(context: Context) {
        val now = (System.currentTimeMillis() / 1000).toInt()
        if (now - lastGetUpdate < UPDATE_INTERVAL) {
            return
        }
        lastGetUpdate = now
        UpdateTask().executeOnExecutor(Executors.newCachedThreadPool(), context)
    }

    /** Whether version a ("1.2.10") is newer than b ("1.2.9"). */
    private fun isNewer(a: String, b: String): Boolean {
        // Parts that are not numbers count as 0, and missing parts also count as 0, so "1.2" vs
        // "1.2.0" gives false.
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) {
                return d > 0
            }
        }
        return false
    }

    /** Fetches and stores the user's info when a token is stored, else the device's info. */
    class InfoTask : AsyncTask<Context, Void, String>() {
        override fun doInBackground(vararg params: Context): String {
            val context = params[0]
            if (isLogin(context)) {
                val token = getLocalKV(context, "user_token")
                val result = getUserInfo(context)
                // a logout while the request ran stays a logout
                if (getLocalKV(context, "user_token") == token) {
                    updateUserInfo(context, result)
                }
                // No onPostExecute is defined, so this result is not used after storing.
                return result
            }
            val result = getInfo(context)
            updateInfo(context, result)
            return result
        }
    }

    class UpdateTask : AsyncTask<Context, Void, String>() {
        /**
         * Set in doInBackground; onPostExecute runs after it, so the value is present there.
         */
        lateinit var context: Context

        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            return getUpdate(context)
        }

        override fun onPostExecute(result: String) {
            val obj = try {
                JSONObject(result)
            } catch (e: JSONException) {
                return
            }
            // A reply without "version" gives "", which parses to 0 and is never newer.
            if (isNewer(obj.optString("version"), getVersionName(context))) {
                build_alert(context, "发现新版本 v" + obj.optString("version") + "\n" + obj.optString("desc"), "以后再说", "立即更新", {}, {
                    // The cancel button does nothing; the confirm button opens the reply's url
                    // outside the app.
                    openUrl(context, obj.optString("url"))
                })
            }
        }
    }
}
