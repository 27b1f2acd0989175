package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager

/**
 * Releases the channel through Channel.close(), which the platform added in API level 27.
 */
fun WifiP2pManager.Channel.closeIfSupported() {
    close()
}
