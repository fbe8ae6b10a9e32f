/*
 * Runs a Quick Settings tile that shows whether the VPN service is running and starts or stops it
 * when tapped. While the tile is listening, a broadcast receiver turns the service's reply keys
 * into tile states through setState: 11 and 31 mean active, while 12, 32 and 41 mean inactive. The
 * receiver is created in onStartListening and dropped in onStopListening, so those two calls must
 * stay paired. onClick reads the tile state that setState last wrote.
 */
package com.network.xf853116714.service

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

import com.network.xf853116714.R
import com.network.xf853116714.extension.getDefaultDPreference
import com.network.xf853116714.util.MessageUtil
import com.network.xf853116714.util.Utils

import java.lang.ref.SoftReference

@TargetApi(Build.VERSION_CODES.N)
class QSTileService : TileService() {

    private var mMsgReceive: BroadcastReceiver? = null

    /**
     * Only 1 (inactive, app name) and 2 (active, stored config name) change the tile; any other
     * value just re-pushes the current tile. qsTile is null outside listening, so ?. skips the
     * update then.
     */
    fun setState(state: Int) {
        // update tile state
        if (state == 1) {
            qsTile?.state = Tile.STATE_INACTIVE
            qsTile?.label = getString(R.string.app_name)
            qsTile?.icon = Icon.createWithResource(applicationContext, R.drawable.avatar)
        }
        if (state == 2) {
            qsTile?.state = Tile.STATE_ACTIVE
            // The name comes from the preference that CommUrlApi.switchNode writes; "NG" is shown
            // until one is stored.
            qsTile?.label = getDefaultDPreference(this).getPrefString("pref_v2ray_config_name", "NG")
            qsTile?.icon = Icon.createWithResource(applicationContext, R.drawable.avatar)
        }
        qsTile?.updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        // The tile shows inactive until the service answers, so an active look left from an
        // earlier session does not linger.
        setState(1)
        // init msg handler
        mMsgReceive = ReceiveMessageHandler(this)

        // Registered before the query below so the reply cannot arrive while no receiver exists.
        registerReceiver(mMsgReceive, IntentFilter(MessageUtil.ACTION_ACTIVITY))
        // ask the service for its current state
        MessageUtil.sendMsg2Service(this, 1, "")
    }

    override fun onStopListening() {
        super.onStopListening()
        // Relies on onStartListening having registered this receiver first.
        unregisterReceiver(mMsgReceive)
        mMsgReceive = null
    }

    override fun onClick() {
        super.onClick()
        // Other tile states, such as unavailable, ignore taps.
        when (qsTile.state) {
            Tile.STATE_ACTIVE -> {
                Utils.stopVService(this)
            }
            Tile.STATE_INACTIVE -> {
                val intent = VpnService.prepare(this)
                // prepare returns null only when VPN permission is already granted; the toast
                // shows only when permission exists but startVService returns false. Without
                // permission nothing is started and no toast appears.
                val result = intent == null && !Utils.startVService(this)
                if (result) {
                    val toast = Toast.makeText(this, R.string.app_tile_first_use, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            else -> {
            }
        }
    }

    private class ReceiveMessageHandler(context: QSTileService) : BroadcastReceiver() {
        /**
         * A soft reference lets the receiver not hold the tile service reachable; once cleared,
         * get() returns null and every message is ignored.
         */
        internal var mReference: SoftReference<QSTileService> = SoftReference<QSTileService>(context)

        override fun onReceive(ctx: Context?, intent: Intent?) {
            val service = mReference.get()
            // A null intent or missing key gives null or 0, which match no branch.
            when (intent?.getIntExtra("key", 0)) {
                11 -> {
                    service?.setState(2)
                }
                12 -> {
                    service?.setState(1)
                }
                31 -> {
                    service?.setState(2)
                }
                32 -> {
                    service?.setState(1)
                }
                41 -> {
                    service?.setState(1)
                }
            }
        }
    }
}
