package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import android.os.Build

/** Pure classification of a Wi-Fi Direct group creation rejected while the car hotspot is on.
 * Only a BUSY rejection on Android 13+ that took at least [PROMPT_REPLY_MILLIS] to arrive is
 * reported; anything else is not classified as a hotspot conflict. */
object P2pHotspotConflict {
    /** A rejection arriving faster than this is not treated as an answer to a user prompt. */
    const val PROMPT_REPLY_MILLIS = 1000L

    fun failure(
        sdk: Int,
        hotspotOn: Boolean?,
        rejection: P2pCreateRejected,
    ): WirelessStartupException? {
        // Below Android 13 a BUSY rejection is never read as a hotspot conflict, whatever the
        // hotspot state.
        if (sdk < Build.VERSION_CODES.TIRAMISU) return null
        // An unknown hotspot state (null) is treated like off, so no conflict is reported.
        if (hotspotOn != true) return null
        if (rejection.reason != WifiP2pManager.BUSY) return null
        // A missing reply time counts as an immediate reply.
        if ((rejection.replyMillis ?: 0L) < PROMPT_REPLY_MILLIS) return null
        // The returned exception keeps the rejection as its cause, so its reason and reply time
        // stay reachable.
        return WirelessStartupException(
            reason = WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT,
            message = "Android was not allowed to turn the car hotspot off for Wi-Fi Direct",
        ).apply { initCause(rejection) }
    }
}
