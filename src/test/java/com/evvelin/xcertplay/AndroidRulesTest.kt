/*
 * Checks three separate sets of app rules under Robolectric with native graphics: cluster music
 * settings that bound saved values and notify observers, cluster music state that numbers track
 * changes and keeps artwork, and the ripple and AirPlay icon helpers. Each test drives the public
 * calls and asserts on what comes back.
 */
package com.evvelin.xcertplay

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import com.evvelin.xcertplay.media.CarPlayNowPlaying
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidRulesTest {
    @Test
    fun clusterMusicSettingsAreClampedAndObserved() {
        val app = RuntimeEnvironment.getApplication()
        var changes = 0
        // observe hands back a function that ends the subscription; changes counts how many times
        // the callback ran.
        val stop = ClusterMusicSettings.observe(app) { changes++ }
        ClusterMusicSettings.save(app, "x", 120)
        ClusterMusicSettings.save(app, "size", 10)
        // A saved x of 120 reads back as 95 and a size of 10 reads back as 50, so each value is
        // held within its own bounds.
        assertEquals(95, ClusterMusicSettings.x(app))
        assertEquals(50, ClusterMusicSettings.size(app))
        // Each of the two saves notified the observer once.
        assertEquals(2, changes)
        // A key other than the known settings makes save throw.
        assertTrue(runCatching { ClusterMusicSettings.save(app, "opacity", 1) }.isFailure)
        stop()
        ClusterMusicSettings.saveEnabled(app, true)
        // After stop() the saveEnabled change reaches no observer, so the count stays at 2.
        assertEquals(2, changes)
        assertTrue(ClusterMusicSettings.enabled(app))
    }

    @Test
    fun clusterMusicStateCountsTrackChangesAndKeepsArtwork() {
        val seen = mutableListOf<ClusterMusicState.Snapshot>()
        val stop = ClusterMusicState.observe { seen += it }
        // observe delivers the current snapshot at once, so its revision is the starting point.
        val start = seen.single().revision
        val art = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        ClusterMusicState.publish(CarPlayNowPlaying(title = "One", durationMillis = 1), art)
        ClusterMusicState.publish(CarPlayNowPlaying(title = "One", durationMillis = 1, elapsedMillis = 5), null)
        ClusterMusicState.publish(CarPlayNowPlaying(title = "Two"), null)
        ClusterMusicState.publish(CarPlayNowPlaying(), art)
        // Runs anything queued on the main looper, so every publish has reached the observer
        // before stop.
        ShadowLooper.idleMainLooper()
        stop()
        // The revision rises only when the track changes: "One" gives start+1, the same title with
        // elapsed 5 stays start+1, "Two" gives start+2 and the empty track gives start+3.
        assertEquals(listOf(start, start + 1, start + 1, start + 2, start + 3), seen.map { it.revision })
        assertSame(art, seen[2].artwork)
        // A null artwork keeps the earlier bitmap, even across the change to "Two".
        assertSame(art, seen[3].artwork)
        // An empty now-playing drops the artwork, although a bitmap was passed with it.
        assertNull(seen[4].artwork)
    }

    @Test
    fun rippleAndIconSizing() {
        // A ripple is still built when both the content and the mask are null.
        assertTrue(compatibleRipple(ColorStateList.valueOf(Color.RED), null, null) is RippleDrawable)

        fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val small = png(100, 100)
        // A 100x100 icon comes back as the very same array, without re-encoding.
        assertSame(small, AirPlayIconSizing.fit(small)!!.second)
        val (size, bytes) = AirPlayIconSizing.fit(png(1000, 1000))!!
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // A 1000x1000 icon is scaled down to 192x192, and the returned size is 192.
        assertEquals(listOf(192, 192, 192), listOf(size, decoded.width, decoded.height))
        // A non-square image and bytes that cannot be decoded both give null.
        assertNull(AirPlayIconSizing.fit(png(300, 200)))
        assertNull(AirPlayIconSizing.fit(byteArrayOf(1, 2, 3)))
    }
}
