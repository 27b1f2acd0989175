/*
 * Plain JVM tests, with no Robolectric runner, of small rules: ClusterLaunchGate's wait for focus,
 * albumTrackChanged, DefaultConnectionMode and staleProjectionAction, nightModeOrNull,
 * LauncherBubbleLayout geometry and HevcSupport's decoder choice. The rules get times, flags,
 * sizes and decoder lists as arguments, so the checks need no device.
 */
package com.evvelin.xcertplay

import android.content.res.Configuration
import com.evvelin.xcertplay.LauncherBubbleLayout.Box
import com.evvelin.xcertplay.media.CarPlayNowPlaying
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmallRulesTest {
    @Test
    fun clusterLaunchWaitsForFocusAtMostTheWaitTime() {
        val gate = ClusterLaunchGate()
        // With no request pending, due is false even when the host is focused and visible.
        assertFalse(gate.due(0, hostFocused = true, hostVisible = true))
        // A request while the host lacks focus is refused for now and starts a wait at time 1000.
        assertFalse(gate.request(1_000, hostFocused = false))
        // A repeated request does not restart the clock.
        assertFalse(gate.request(2_000, hostFocused = false))
        assertFalse(gate.due(2_499, hostFocused = false, hostVisible = true))
        // due is still false at 2499 and true at 2500, 1500 ms after the first request rather than
        // the second. Once due, awaitingFocus clears.
        assertTrue(gate.due(2_500, hostFocused = false, hostVisible = true))
        assertFalse(gate.awaitingFocus)
        gate.request(0, hostFocused = false)
        // A host that is not visible makes a pending request due at once, 1 ms after it.
        assertTrue(gate.due(1, hostFocused = false, hostVisible = false))
        // A request while the host already has focus goes ahead immediately.
        assertTrue(gate.request(5, hostFocused = true))
    }

    @Test
    fun albumTrackChangesOnIdentityOrAJumpBack() {
        val playing = CarPlayNowPlaying("a", "b", "c", "music", 200_000, 20_000, 1)
        // A new artworkTransferId or album counts as a new track.
        assertTrue(albumTrackChanged(playing, playing.copy(artworkTransferId = 2)))
        assertTrue(albumTrackChanged(playing, playing.copy(album = "d")))
        // A field that was unknown before never counts as changed.
        assertFalse(albumTrackChanged(playing.copy(artist = null), playing))
        // A title change with elapsed time 20000 → 19000 is no change, but 20000 → 1000 is a jump
        // back and counts.
        assertFalse(albumTrackChanged(playing, playing.copy(title = "x", elapsedMillis = 19_000)))
        assertTrue(albumTrackChanged(playing, playing.copy(title = "x", elapsedMillis = 1_000)))
        // From 10000 the same drop to 1000 does not count, so the rule depends on how far the
        // earlier position was, not only on the new one.
        assertFalse(albumTrackChanged(playing.copy(elapsedMillis = 10_000), playing.copy(title = "x", elapsedMillis = 1_000)))
    }

    @Test
    fun connectionModeProjectionAndNightRules() {
        assertEquals(DefaultConnectionMode.LAST_USED, DefaultConnectionMode.fromKey("gone"))
        // "usb" stays wired whatever the last mode was, and WIRELESS is wireless whatever it was.
        assertFalse(DefaultConnectionMode.fromKey("usb").wireless(true))
        assertTrue(DefaultConnectionMode.fromKey(null).wireless(true))
        assertTrue(DefaultConnectionMode.WIRELESS.wireless(false))

        // The lambda supplies the live state. A null live value makes it return null from
        // staleProjectionAction's lambda, giving an unknown state.
        fun stale(held: Boolean = false, claimed: Boolean = true, map: Boolean = false, supported: Boolean = true, live: Boolean?) =
            staleProjectionAction(held, claimed, map, supported) { live ?: return@staleProjectionAction null }
        // Held, unclaimed or map projections need nothing. An unsupported one is forgotten
        // whatever its state. Otherwise an unknown state gives NONE, live gives HAND_BACK and not
        // live gives FORGET.
        assertEquals(StaleProjectionAction.NONE, stale(held = true, live = true))
        assertEquals(StaleProjectionAction.NONE, stale(claimed = false, live = true))
        assertEquals(StaleProjectionAction.NONE, stale(map = true, live = true))
        assertEquals(StaleProjectionAction.FORGET, stale(supported = false, live = true))
        assertEquals(StaleProjectionAction.NONE, stale(live = null))
        assertEquals(StaleProjectionAction.HAND_BACK, stale(live = true))
        assertEquals(StaleProjectionAction.FORGET, stale(live = false))

        // Only the night bits decide: NIGHT_YES gives true despite the car type bits, and a value
        // with no night bits gives null.
        assertEquals(true, nightModeOrNull(Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_CAR))
        assertEquals(false, nightModeOrNull(Configuration.UI_MODE_NIGHT_NO))
        assertNull(nightModeOrNull(Configuration.UI_MODE_TYPE_CAR))
    }

    @Test
    fun launcherBubbleStaysOnScreen() {
        // 14 snaps to 12, 9 to 8, and 40 is capped at 16.
        assertEquals(12, LauncherBubbleLayout.snapSizePercent(14))
        assertEquals(8, LauncherBubbleLayout.snapSizePercent(9))
        assertEquals(16, LauncherBubbleLayout.snapSizePercent(40))
        assertEquals(Box(350, 200, 602, 900), LauncherBubbleLayout.initialBox(1000, 2000, 10, 1.75f, 2f))
        // Never below 36 dp high, never an empty box.
        assertEquals(Box(1, 72, 951, 28), LauncherBubbleLayout.initialBox(1000, 100, 10, 0f, 2f))
        // drag keeps the box within the given limits, so a move past them is clamped.
        assertEquals(Box(500, 500, 0, 0), LauncherBubbleLayout.drag(Box(500, 500, 10, 10), 50, 50, 400, 400))
        assertEquals(Box(300, 100, 700, 700), LauncherBubbleLayout.drag(Box(300, 100, 0, 0), 900, 900, 1000, 800))
        val bubble = Box(100, 100, 0, 20)
        assertEquals(Box(60, 30, 20, 130), LauncherBubbleLayout.labelBox(bubble, 60, 30, 10, 1000))
        assertEquals(Box(60, 30, 40, 70), LauncherBubbleLayout.labelBox(bubble.copy(x = 20, y = 110), 60, 30, 10, 1000))
        assertEquals(1 to 500, LauncherBubbleLayout.area(100, 600, 60, 50, 60, 50))
        // A move of 7 in one axis beats the slop of 6. Exactly 6 in both axes is no drag.
        assertTrue(LauncherBubbleLayout.isDrag(0, -7, 6))
        assertFalse(LauncherBubbleLayout.isDrag(6, 6, 6))
    }

    @Test
    fun hevcNeedsHardwareOrChosenSoftware() {
        // A false first flag rules HEVC out. Otherwise a hardware decoder is enough, a
        // software-only list needs the second flag, and an empty list never works.
        val software = listOf(HevcSupport.Decoder("c2.android.hevc.decoder", false))
        val hardware = software + HevcSupport.Decoder("c2.vendor.hevc", true)
        assertFalse(HevcSupport.usable(false, true, hardware))
        assertTrue(HevcSupport.usable(true, false, hardware))
        assertFalse(HevcSupport.usable(true, false, software))
        assertTrue(HevcSupport.usable(true, true, software))
        assertFalse(HevcSupport.usable(true, true, emptyList()))
    }
}
