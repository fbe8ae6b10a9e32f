/*
 * Runs the proxy core behind a VPN interface for as long as this service lives, and reports each
 * change of state as a MessageUtil broadcast. onCreate registers for service messages, and
 * onStartCommand starts the core only when it is not already running. startCore and stopCore work
 * as a pair: the interface built in startCore is kept in tun only when the core starts, and
 * stopCore closes it. A restart (3) is a stop followed by a start, so it reads the stored node
 * config again. A stop (4) and a revoked VPN permission both send 41 and end the service.
 */
package com.network.xf853116714.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService

import java.net.InetAddress

import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.stub.ProxyCore
import com.network.xf853116714.stub.TunDevice
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.util.MessageUtil

/**
 * Sets up the VPN interface and runs the proxy core on the stored node config; answers the
 * messages of MessageUtil.
 */
class ProxyVpnService : VpnService() {
    private val core = ProxyCore()
    /**
     * Non-null only between a successful startCore and the next stopCore, which closes and clears
     * it so a restart never keeps the old interface open.
     */
    private var tun: TunDevice? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent gives null and a missing extra gives 0; neither matches a branch, so
            // the message is ignored.
            when (intent?.getIntExtra("key", 0)) {
                1 -> MessageUtil.sendMsg2UI(this@ProxyVpnService, if (core.isRunning) 11 else 12, "")
                // Restarts only a running core; while stopped, message 3 does nothing.
                3 -> if (core.isRunning) {
                    stopCore()
                    startCore()
                }
                4 -> {
                    stopCore()
                    MessageUtil.sendMsg2UI(this@ProxyVpnService, 41, "")
                    stopSelf()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(receiver, IntentFilter(MessageUtil.ACTION_SERVICE))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Further start commands while the core runs leave the interface and core as they are.
        if (!core.isRunning) {
            startCore()
        }
        return START_NOT_STICKY
    }

    private fun startCore() {
        // The node name only labels the session; the proxy settings themselves come from
        // node_config below.
        val name = getDefaultDPreference(this).getPrefString("pref_v2ray_config_name", "")
        val builder = Builder().setSession(name).setMtu(1500)
            .addAddress(InetAddress.getByName("10.10.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val device = TunDevice(builder.establish())
        if (core.start(CommUrlApi.getLocalKV(this, "node_config"), device)) {
            tun = device
            MessageUtil.sendMsg2UI(this, 31, "")
        } else {
            // tun never held this device, so on failure it has to be closed here or it would stay
            // open.
            device.close()
            MessageUtil.sendMsg2UI(this, 32, "")
            stopSelf()
        }
    }

    private fun stopCore() {
        core.stop()
        tun?.close()
        tun = null
    }

    override fun onRevoke() {
        stopCore()
        MessageUtil.sendMsg2UI(this, 41, "")
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        stopCore()
        super.onDestroy()
    }
}
