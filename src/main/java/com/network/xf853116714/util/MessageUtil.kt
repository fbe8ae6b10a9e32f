/*
 * Each message goes out as a broadcast kept to this app's package, with the number in "key" and
 * text in "content". The service listens on ACTION_SERVICE and the screens listen on
 * ACTION_ACTIVITY.
 */
package com.network.xf853116714.util

import android.content.Context
import android.content.Intent

/**
 * Messages between the UI and the VPN service, as broadcasts whose int extra "key" is the message.
 * To the service: 1 asks the state, 3 restarts on the stored node, 4 stops.
 * To the UI: 11 running, 12 not running, 31 start success, 32 start failure, 41 stop success.
 */
object MessageUtil {
    const val ACTION_SERVICE = "com.network.xf853116714.action.service"
    const val ACTION_ACTIVITY = "com.network.xf853116714.action.activity"

    fun sendMsg2Service(context: Context, what: Int, content: String) {
        send(context, ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(context: Context, what: Int, content: String) {
        send(context, ACTION_ACTIVITY, what, content)
    }

    private fun send(context: Context, action: String, what: Int, content: String) {
        // setPackage limits delivery to receivers in this app; the receivers shown read only
        // "key".
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra("key", what).putExtra("content", content))
    }
}
