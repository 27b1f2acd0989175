/*
 * Tests how CarPlayScreen picks between the plain and the same-task host activity, using the
 * "carplay_same_task" preference. It keeps a single process-wide open screen and reports on it.
 * The tests follow a launch from the home button, forward a screen that was started in the wrong
 * class, close a screen when the setting changes and clear the registration on destroy. They check
 * the report, current() and intent() along the way.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarPlayScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * commit() writes the value synchronously, so CarPlayScreen reads the new setting on its very
     * next call.
     */
    private fun sameTask(on: Boolean) {
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("carplay_same_task", on).commit()
    }

    /**
     * Takes CarPlayScreen's intent, points it at the requested class and adds an "x" extra, then
     * runs the activity through setup so that it registers itself.
     */
    private fun <T : CarPlayHostActivity> open(type: Class<T>, extra: String? = null) =
        Robolectric.buildActivity(type, CarPlayScreen.intent(app).setClass(app, type).putExtra("x", extra)).setup()

    // The open screen is process-wide; a screen left by another test must not count here.
    @Before
    fun noOpenScreen() {
        // Sets the private "open" field of the CarPlayScreen object to null through reflection.
        CarPlayScreen::class.java.getDeclaredField("open").apply { isAccessible = true }.set(CarPlayScreen, null)
    }

    @Test
    fun carPlayButtonOpensTheScreenOfTheSameTaskSetting() {
        // Pairs each setting value with the host class that the button must start.
        for ((on, expected) in listOf(false to CarPlayHostActivity::class.java, true to SameTaskCarPlayHostActivity::class.java)) {
            sameTask(on)
            val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
            // The first Button in the home layout, found depth-first, is clicked as the CarPlay
            // button.
            findButton(home.window.decorView)!!.performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(expected.name, started.component!!.className)
            val screen = Robolectric.buildActivity(expected, started).setup()
            assertFalse(screen.get().isFinishing)
            // The report names the setting and the simple class name of the open screen, and the
            // full report is the failure message.
            assertTrue(CarPlayScreen.report(app), CarPlayScreen.report(app).contains("sameTask=$on open=${expected.simpleName}"))
            screen.pause().stop().destroy()
            // Destroying the screen removes its registration, so the report ends with open=none.
            assertTrue(CarPlayScreen.report(app).endsWith("open=none"))
        }
    }

    @Test
    fun screensForwardCloseAndClearByTheirOwnInstance() {
        val plain = open(CarPlayHostActivity::class.java)
        // The setting changed: the open plain screen is closed, with its task.
        sameTask(true)
        assertTrue(CarPlayScreen.closeIfElsewhere(app))
        assertTrue(plain.get().isFinishing)
        // The plain screen is already finishing, so a second call finds nothing to close and
        // returns false.
        assertFalse(CarPlayScreen.closeIfElsewhere(app))

        // A plain screen started now hands its launch, extras kept and flags dropped, to the
        // preferred class and finishes.
        val late = open(CarPlayHostActivity::class.java, extra = "kept")
        assertTrue(late.get().isFinishing)
        val forwarded = shadowOf(late.get()).nextStartedActivity
        assertEquals(SameTaskCarPlayHostActivity::class.java.name, forwarded.component!!.className)
        assertEquals("kept", forwarded.getStringExtra("x"))
        // The forwarded intent has no flags left, whatever flags the launch carried.
        assertEquals(0, forwarded.flags)

        val same = open(SameTaskCarPlayHostActivity::class.java)
        assertSame(same.get(), CarPlayScreen.current())
        // An open screen's class wins over the setting.
        sameTask(false)
        // While a same-task screen is open, intent() targets its class even though the setting now
        // prefers the plain one.
        assertEquals(SameTaskCarPlayHostActivity::class.java.name, CarPlayScreen.intent(app).component!!.className)
        // A plain screen started now forwards to the open class and finishes.
        assertTrue(open(CarPlayHostActivity::class.java).get().isFinishing)

        // A late destroy of an older screen keeps the newer registration.
        plain.pause().stop().destroy()
        // Clearing compares the destroyed instance with the registered one, so the destroy of the
        // older plain screen leaves the same-task registration in place.
        assertSame(same.get(), CarPlayScreen.current())
        // Closing a same-task screen only finishes it.
        assertTrue(CarPlayScreen.closeIfElsewhere(app))
        // The setting is false again, so the open same-task screen counts as being elsewhere and
        // gets closed.
        assertTrue(same.get().isFinishing)
        same.pause().stop().destroy()
        // Only the destroy of the registered screen itself clears current().
        assertNull(CarPlayScreen.current())
    }

    /**
     * Walks the children in order and returns the first Button it finds, or null.
     */
    private fun findButton(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
        else -> null
    }
}
