/*
 * Checks when `P2pHotspotConflict.failure` turns a rejected Wi-Fi Direct group creation into a
 * `WIFI_DIRECT_BESIDE_HOTSPOT` failure. Among the cases tested, a failure comes back only at
 * `TIRAMISU` or later, with the hotspot known to be on, for a `BUSY` reason with a known reply
 * time. A reply time of 4,000 ms or of `PROMPT_REPLY_MILLIS` counts, while 999 ms does not. In
 * every other case tested the result is null. The same file checks the text of
 * `P2pCreateRejected`, which names the reason code and adds the reply time only when it is known.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class StartupFailureTest {
    private val tiramisu = Build.VERSION_CODES.TIRAMISU

    @Test
    fun slowBusyRejectionBesideHotspotIsAConflict() {
        // A `BUSY` rejection whose reply took 4,000 ms.
        val rejection = P2pCreateRejected(reason = WifiP2pManager.BUSY, replyMillis = 4_000L)
        val failure = P2pHotspotConflict.failure(tiramisu, hotspotOn = true, rejection)!!
        assertEquals(WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT, failure.reason)
        // No known cause is attached, but the rejection itself is kept as the exception's cause.
        assertNull(failure.knownCause)
        // The rejection stays reachable as the cause.
        assertSame(rejection, failure.cause)
        // The message shows the reason as its number, where `BUSY` is 2. "after …ms" is added only
        // when the reply time is not null.
        assertEquals("Wi-Fi Direct group creation rejected: reason=2 after 4000ms", rejection.message)
        assertEquals("Wi-Fi Direct group creation rejected: reason=2", P2pCreateRejected(WifiP2pManager.BUSY, null).message)
    }

    @Test
    fun otherRejectionsAreNoConflict() {
        val busy = P2pCreateRejected(WifiP2pManager.BUSY, P2pHotspotConflict.PROMPT_REPLY_MILLIS)
        assertEquals(
            WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT,
            P2pHotspotConflict.failure(tiramisu, true, busy)?.reason,
        )
        // One API level below `TIRAMISU` gives no conflict. So does a hotspot state that is
        // unknown (`null`) or off.
        assertNull(P2pHotspotConflict.failure(tiramisu - 1, true, busy))
        assertNull(P2pHotspotConflict.failure(tiramisu, null, busy))
        assertNull(P2pHotspotConflict.failure(tiramisu, false, busy))
        // An `ERROR` reason is not treated as a conflict, even with a 4,000 ms reply.
        assertNull(P2pHotspotConflict.failure(tiramisu, true, P2pCreateRejected(WifiP2pManager.ERROR, 4_000L)))
        // A quick 999 ms reply and an unknown reply time both give null.
        assertNull(P2pHotspotConflict.failure(tiramisu, true, P2pCreateRejected(WifiP2pManager.BUSY, 999L)))
        assertNull(P2pHotspotConflict.failure(tiramisu, true, P2pCreateRejected(WifiP2pManager.BUSY, null)))
    }
}
