// Stand-in for the proxy core engine that carries the VPN's traffic through a node (no registry serves one).
// It takes the node config, refuses one it can't read, and says whether it runs; it moves no packets.
package com.network.xf853116714.stub

import org.json.JSONException
import org.json.JSONObject

class ProxyCore {
    var isRunning = false
        private set

    /** Starts on a node config ({"server": host, "port": 1..65535, ...}); false when the config can't be read. */
    fun start(config: String, tun: TunDevice): Boolean {
        val node = try {
            JSONObject(config)
        } catch (e: JSONException) {
            return false
        }
        if (node.optString("server") == "" || node.optInt("port") !in 1..65535 || !tun.isOpen) {
            return false
        }
        isRunning = true
        return true
    }

    fun stop() {
        isRunning = false
    }
}
