/*
 * Starts the VPN service directly and stops it by message.
 */
package com.network.xf853116714.util

import android.content.Context
import android.content.Intent

import com.network.xf853116714.service.ProxyVpnService
import com.network.xf853116714.ui.CommUrlApi

object Utils {
    /** Starts the VPN service on the stored node config; false when none is stored. */
    fun startVService(context: Context): Boolean {
        // Checks only that node_config is non-empty; the service reads it again when it starts the
        // core.
        if (CommUrlApi.getLocalKV(context, "node_config") == "") {
            return false
        }
        context.startService(Intent(context, ProxyVpnService::class.java))
        return true
    }

    fun stopVService(context: Context) {
        // Stops by message 4 rather than stopService, so the service closes its interface and
        // sends 41 before ending.
        MessageUtil.sendMsg2Service(context, 4, "")
    }
}
