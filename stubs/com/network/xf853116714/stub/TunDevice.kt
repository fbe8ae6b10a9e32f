// Stand-in for the tun device where the host (Robolectric) gives the VPN service none:
// it holds the interface VpnService.Builder.establish() returned, or stands open in its place.
package com.network.xf853116714.stub

import android.os.ParcelFileDescriptor

class TunDevice(private val fd: ParcelFileDescriptor?) {
    var isOpen = true
        private set

    fun close() {
        fd?.close()
        isOpen = false
    }
}
