/*
 * Stand-in (test class path only) for the head unit's Wi-Fi access point: the state that
 * WifiManager.getWifiApState reads from the Wi-Fi service, which Robolectric's ShadowWifiManager
 * does not keep. Each read takes the next queued state; the last one stays.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.WifiManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class ShadowWifiApState : ShadowWifiManager() {
    @Implementation
    protected fun getWifiApState(): Int = synchronized(states) {
        if (states.size > 1) states.removeFirst() else states.first()
    }

    companion object {
        const val DISABLED = 11
        const val ENABLING = 12
        const val ENABLED = 13

        private val states = ArrayDeque(listOf(DISABLED))

        /** The states the next reads give, in order. */
        fun set(vararg next: Int) = synchronized(states) {
            states.clear()
            states.addAll(next.toList())
        }
    }
}
