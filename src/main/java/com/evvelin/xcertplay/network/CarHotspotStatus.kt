package com.evvelin.xcertplay.network

import android.content.Context
import android.net.ConnectivityManager

/** Whether the car hotspot is on, read from the tethered interfaces when the Wi-Fi AP state can't be. */
object CarHotspotStatus {
    /** True when a Wi-Fi interface is tethered, false when none is, null when the list can't be read. */
    fun isEnabled(context: Context): Boolean? {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val tethered = runCatching {
            @Suppress("UNCHECKED_CAST")
            (ConnectivityManager::class.java.getMethod("getTetheredIfaces").invoke(connectivity) as Array<String>)
        }.getOrNull() ?: return null
        return tethered.any(::wirelessInterfaceName)
    }
}
