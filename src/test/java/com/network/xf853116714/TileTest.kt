/*
 * Drives the quick-settings tile and ProxyVpnService together under Robolectric. The tile follows
 * the VPN only through int keys broadcast by MessageUtil. The tests expect keys 11 and 31 to make
 * it active, labelled with the stored config name, and keys 12, 32 and 41 to make it inactive,
 * labelled with the app name. A tap starts the service only when node_config is stored. The
 * service's answers reach the tile only while it is listening.
 */
package com.network.xf853116714

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.service.quicksettings.Tile
import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.service.ProxyVpnService
import com.network.xf853116714.service.QSTileService
import com.network.xf853116714.ui.CommUrlApi
import com.network.xf853116714.util.MessageUtil
import com.network.xf853116714.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TileTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val appName get() = app.getString(R.string.app_name)

    @Before
    fun setUp() {
        // the VPN permission is already granted
        ShadowVpnService.setPrepareResult(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun storeNode() {
        // A tap checks node_config before it starts the service. An active tile shows the name
        // stored under pref_v2ray_config_name as its label.
        CommUrlApi.setLocalKV(app, "node_config", """{"protocol":"vmess","server":"jp1.nodes.example","port":443}""")
        getDefaultDPreference(app).setPrefString("pref_v2ray_config_name", "日本 东京 免费")
    }

    private fun listeningTile(): QSTileService =
        Robolectric.buildService(QSTileService::class.java).create().get().also { it.onStartListening() }

    private fun assertTile(tile: QSTileService, state: Int, label: String) {
        assertEquals(state, tile.qsTile.state)
        assertEquals(label, tile.qsTile.label)
    }

    /** The answers the VPN service broadcasts to the UI. */
    private fun answers(): MutableList<Int> {
        val keys = ArrayList<Int>()
        // The receiver stays registered for the rest of the test. It records every key broadcast
        // on ACTION_ACTIVITY in arrival order, and 0 where the extra is missing.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                keys.add(intent.getIntExtra("key", 0))
            }
        }, IntentFilter(MessageUtil.ACTION_ACTIVITY))
        return keys
    }

    @Test
    fun tapsStartAndStopTheVpn() {
        storeNode()
        val tile = listeningTile()
        idle()
        assertTile(tile, Tile.STATE_INACTIVE, appName)

        tile.onClick()
        // Robolectric records a started service instead of running it, so the test builds the
        // service from the same intent the tap produced.
        val start = shadowOf(app).nextStartedService
        assertEquals(ProxyVpnService::class.java.name, start.component!!.className)
        // Flags 0 and start id 1 are passed. The service's broadcast answer is only delivered on
        // the next idle.
        val vpn = Robolectric.buildService(ProxyVpnService::class.java, start).create().startCommand(0, 1).get()
        idle()
        assertTile(tile, Tile.STATE_ACTIVE, "日本 东京 免费")

        // reopening the panel asks the running service for its state
        tile.onStopListening()
        tile.onStartListening()
        // Right after onStartListening the tile shows inactive. It becomes active only when the
        // service's answer to the state query is delivered on idle.
        assertTile(tile, Tile.STATE_INACTIVE, appName)
        idle()
        assertTile(tile, Tile.STATE_ACTIVE, "日本 东京 免费")

        tile.onClick()
        idle()
        assertTile(tile, Tile.STATE_INACTIVE, appName)
        // The second tap has made the running service call stopSelf.
        assertTrue(shadowOf(vpn).isStoppedBySelf)
    }

    @Test
    fun tileFollowsEveryServiceAnswer() {
        storeNode()
        val tile = listeningTile()
        // Each pair is a key and whether the tile should be active after it. Key 11 comes twice to
        // show that the tile turns active again after being made inactive.
        for ((key, active) in listOf(11 to true, 12 to false, 31 to true, 41 to false, 11 to true, 32 to false)) {
            MessageUtil.sendMsg2UI(app, key, "")
            idle()
            if (active) assertTile(tile, Tile.STATE_ACTIVE, "日本 东京 免费") else assertTile(tile, Tile.STATE_INACTIVE, appName)
        }
        tile.onStopListening()
        // Without listening, even an active-state key leaves the tile inactive.
        MessageUtil.sendMsg2UI(app, 11, "")
        idle()
        assertTile(tile, Tile.STATE_INACTIVE, appName)
    }

    @Test
    fun tapWithoutNodeConfigToasts() {
        val tile = listeningTile()
        idle()
        tile.onClick()
        // With no node_config, a tap starts no service and shows a toast instead.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.app_tile_first_use), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun vpnServiceAnswersStartStateAndStop() {
        val keys = answers()
        storeNode()
        val running = Robolectric.buildService(ProxyVpnService::class.java).create().startCommand(0, 1)
        idle()
        // Key 1 sent to the service asks for its state. The service answers 11 while running, or
        // 12 after a refused start.
        MessageUtil.sendMsg2Service(app, 1, "")
        idle()
        Utils.stopVService(app)
        idle()
        // The expected order is start accepted (31), then the state answer (11), then stopped
        // (41).
        assertEquals(listOf(31, 11, 41), keys)
        assertTrue(shadowOf(running.get()).isStoppedBySelf)
        // The second half expects exactly [32, 12], so the first service is destroyed before the
        // next one is built.
        running.destroy()

        keys.clear()
        // A value that does not parse as a config makes the start refused. The service answers 32,
        // then 12 to the state query, and still stops itself.
        CommUrlApi.setLocalKV(app, "node_config", "not a config")
        val refused = Robolectric.buildService(ProxyVpnService::class.java).create().startCommand(0, 1)
        idle()
        MessageUtil.sendMsg2Service(app, 1, "")
        idle()
        assertEquals(listOf(32, 12), keys)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    }
}
