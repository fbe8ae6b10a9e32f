/*
 * Shows a loading screen while it records the first-run day and runs three background steps in a
 * fixed chain before opening MainActivity. onCreate resets the init_info, init_update and
 * init_node flags to "0" and starts InfoTask; each task's onPostExecute starts the next (InfoTask,
 * StartUpTask, NodeTask), and NodeTask ends by calling initComplete. A task sets its flag to "1"
 * only when its fetch returns a non-empty string, but the chain goes on either way. When the
 * top-level isRunningMain is true, the chain is skipped and MainActivity opens at once.
 */
package com.network.xf853116714.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent

import com.network.xf853116714.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Process-wide flag; when true, onCreate skips all initialization and goes straight to
 * MainActivity.
 */
var isRunningMain: Boolean = false

@Suppress("DEPRECATION")
class SplashActivity : BaseActivity() {

    /**
     * Returns the saved first-run day, or an empty string when none is stored, which is how
     * onCreate writes it only once.
     */
    fun getInstallTime(context: Context): String {
        return context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).getString("SUB_INSTALL_TIME", "")!!
    }

    fun setInstallTime(context: Context, install_time: String) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
        editor.putString("SUB_INSTALL_TIME", install_time)
        // commit writes synchronously, so a read right after this call sees the new value.
        editor.commit()
    }

    /**
     * Formats the current local day as yyyy-MM-dd; the pre-N branch builds the same text by hand,
     * padding month and day to two digits.
     */
    fun getToday(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat("yyyy-MM-dd").format(Date())
        } else {
            val today = Calendar.getInstance()
            // Calendar months start at 0, so month index 2 becomes "3" here and "03" after
            // padding.
            var month = (today.get(Calendar.MONTH) + 1).toString()
            var day = today.get(Calendar.DAY_OF_MONTH).toString()
            if (Integer.parseInt(month) < 10) {
                month = "0$month"
            }
            if (Integer.parseInt(day) < 10) {
                day = "0$day"
            }
            today.get(Calendar.YEAR).toString() + "-" + month + "-" + day
        }
    }

    /**
     * A key that was never set reads as an empty string.
     */
    fun getLocalKV(context: Context, key: String): String {
        return context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).getString(key, "")!!
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences("com.sub.shaowsocks", Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Reached only from NodeTask at the end of the chain; finishing here removes the splash screen
     * from the back stack.
     */
    fun initComplete() {
        val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
        this.startActivity(mainIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(this@SplashActivity.window)
        this@SplashActivity.setContentView(R.layout.layout_loading)
        val context = this@SplashActivity
        if (!isRunningMain) {
            if (getInstallTime(context) == "") {
                setInstallTime(context, getToday())
            }

            // Flags start at "0" on each fresh start, so a "1" left from an earlier run cannot
            // stand for this one.
            CommUrlApi.setLocalKV(context, "init_info", "0")
            CommUrlApi.setLocalKV(context, "init_update", "0")
            CommUrlApi.setLocalKV(context, "init_node", "0")

            // The activity itself is the Context passed down the chain; StartUpTask and NodeTask
            // later cast it back to SplashActivity.
            InfoTask().executeOnExecutor(Executors.newCachedThreadPool(), context)
        } else {
            this@SplashActivity.startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    // Consume the back key while loading; other keys are reported as unhandled
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    class InfoTask : AsyncTask<Context, Void, String>() {

        lateinit var context: Context
        lateinit var jsonObj: JSONObject

        override fun onPreExecute() {

        }

        /**
         * With a saved user_token it fetches and stores user info, otherwise general info; an
         * empty response is returned but not stored.
         */
        override fun doInBackground(vararg context: Context): String {
            this.context = context[0]
            var userToken = CommUrlApi.getLocalKV(this.context, "user_token")
            if (userToken != "") {
                val infoStr = CommUrlApi.getUserInfo(this.context)
                if (infoStr != "") {
                    CommUrlApi.updateUserInfo(this.context, infoStr)
                }
                return infoStr
            } else {
                val infoStr = CommUrlApi.getInfo(this.context)
                if (infoStr != "") {
                    CommUrlApi.updateInfo(this.context, infoStr)
                }
                return infoStr
            }
        }

        /**
         * Runs on the main thread after the fetch and hands the same context to the next task.
         */
        override fun onPostExecute(result: String) {
            if (result != "") {
                CommUrlApi.setLocalKV(this.context, "init_info", "1")
            }
            StartUpTask().executeOnExecutor(Executors.newCachedThreadPool(), this.context)
        }
    }

    class StartUpTask : AsyncTask<Context, Void, String>() {

        lateinit var _this: SplashActivity
        lateinit var context: Context

        override fun onPreExecute() {

        }

        fun getUpdate(context: Context): String {
            return CommUrlApi.getUpdate(context)
        }

        override fun doInBackground(vararg context: Context): String {
            this.context = context[0]
            // Precondition: the Context passed in must be a SplashActivity, or this cast throws.
            this._this = this.context as SplashActivity
            return getUpdate(this.context)
        }

        override fun onPostExecute(result: String) {
            if (result != "") {
                CommUrlApi.setLocalKV(this.context, "init_update", "1")
            }
            // Unlike the earlier executeOnExecutor calls, execute runs the task on AsyncTask's
            // default executor.
            NodeTask().execute(_this)
        }
    }

    class NodeTask : AsyncTask<Context, Void, String>() {
        lateinit var _this: SplashActivity
        lateinit var context: Context

        override fun onPreExecute() {

        }

        override fun doInBackground(vararg context: Context): String {
            this.context = context[0]
            this._this = this.context as SplashActivity
            return CommUrlApi.getNode(this.context)
        }

        /**
         * A non-empty node result is applied through switchNode before its flag is set;
         * initComplete runs even when no node came back.
         */
        override fun onPostExecute(result: String) {
            if (result != "") {
                CommUrlApi.switchNode(this.context, result)
                CommUrlApi.setLocalKV(this.context, "init_node", "1")
            }
            this._this.initComplete()
        }
    }

    /**
     * Left empty so the system back action does not close the screen while loading.
     */
    override fun onBackPressed() {

    }

}
