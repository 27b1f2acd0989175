/*
 * Checks FloatingDotOverlay, a process-wide object driven by setEnabled, restoreIfEnabled and the
 * activity lifecycle. The dot shows only with overlay permission and while no app activity is
 * started. A tap opens DiPlayActivity, and a drag clamps the dot to the screen and saves its
 * place. The test reaches private fields by reflection, so renaming appRegistered, activityCount
 * or dotView in the overlay breaks it.
 */
package com.evvelin.xcertplay

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingDotOverlayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * getDeclaredField finds only fields declared on FloatingDotOverlay's own class. isAccessible
     * lets the test read and reset private state.
     */
    private fun field(name: String) = FloatingDotOverlay::class.java.getDeclaredField(name).apply { isAccessible = true }

    // The overlay's state is process-wide: start from a fresh process for this test's application.
    @Before
    fun freshProcess() {
        FloatingDotOverlay.hide()
        // Robolectric gives each test a new application, but the overlay object outlives it.
        // Without this reset, an activity count left by another test could keep the dot hidden.
        field("appRegistered").setBoolean(FloatingDotOverlay, false)
        field("activityCount").setInt(FloatingDotOverlay, 0)
    }

    @Test
    fun dotShowsOnlyOutsideTheAppAndOpensIt() {
        // Enabling without overlay permission shows nothing. restoreIfEnabled then shows the dot
        // once permission exists, so the enabled setting was kept although showing failed.
        ShadowSettings.setCanDrawOverlays(false)
        FloatingDotOverlay.setEnabled(app, true)
        assertFalse(FloatingDotOverlay.isShowing())
        ShadowSettings.setCanDrawOverlays(true)
        FloatingDotOverlay.restoreIfEnabled(app)
        assertTrue(FloatingDotOverlay.isShowing())

        // setup takes the activity to resumed, which hides the dot; pausing and stopping it shows
        // the dot again.
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        assertFalse(FloatingDotOverlay.isShowing())
        home.pause().stop()
        assertTrue(FloatingDotOverlay.isShowing())

        val dot = field("dotView").get(FloatingDotOverlay) as View
        fun touch(action: Int, x: Float, y: Float) =
            dot.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        // A tap whose pointer moved only 2 px and 1 px still counts as a tap, not a drag, and
        // starts DiPlayActivity.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 12f, 11f)
        assertEquals(DiPlayActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A drag moves the dot within the screen and keeps where it ended.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // The move is dx = -100 and dy = +9990. The x lands at its start (width − dot − 16 dp
        // margin) minus 100, while y is clamped to the bottom edge.
        touch(MotionEvent.ACTION_MOVE, -90f, 10_000f)
        touch(MotionEvent.ACTION_UP, -90f, 10_000f)
        val metrics = app.resources.displayMetrics
        // The dot is 48 dp; with density 1 that is 48 px, so the saved x would be width − 48 − 16
        // − 100.
        val size = (48 * metrics.density).toInt()
        val position = app.getSharedPreferences("diplay_floating_dot", 0)
        assertEquals(metrics.widthPixels - size - (16 * metrics.density).toInt() - 100, position.getInt("dot_x", -1))
        assertEquals(metrics.heightPixels - size, position.getInt("dot_y", -1))
        // A drag starts no activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // Disabling hides the dot at once and saves false, as AirPlayPersistence reads it back.
        FloatingDotOverlay.setEnabled(app, false)
        assertFalse(FloatingDotOverlay.isShowing())
        assertFalse(AirPlayPersistence.loadFloatingDot(app))
    }
}
