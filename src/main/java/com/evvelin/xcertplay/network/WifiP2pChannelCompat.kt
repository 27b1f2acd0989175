package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import com.evvelin.xcertplay.compat.realSdkInt

/**
 * Releases the channel through Channel.close(), which the platform added in API level 27; before
 * that it does nothing.
 */
fun WifiP2pManager.Channel.closeIfSupported() {
    if (realSdkInt() >= Build.VERSION_CODES.O_MR1) close()
}
