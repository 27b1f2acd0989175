/*
 * Checks LastConnectionProblem, which keeps the latest connection problem and its time in the
 * "diplay_last_problem" preferences. follow takes CarPlayStatus values, load reads a Record back,
 * and homeLine and report turn it into text for DiPlayActivity and for reports. The problem is
 * stored as "kind:name" text under "problem" with its time under "at". load drops a record whose
 * name it cannot read.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LastConnectionProblemTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("diplay_last_problem", 0)

    @Test
    fun failedStatusShowsOnTheHomeScreenOfANewLaunch() {
        // The record is written before the activity is built, so the home screen reads it at
        // creation, as on a new launch.
        LastConnectionProblem.follow(app, CarPlayStatus.Failed("no tcp", startupFailure = WirelessStartupFailure.FIRST_TCP_TIMEOUT))
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        val texts = mutableListOf<String>()
        // Walks the view tree depth first, collecting visible TextView texts. Children of a hidden
        // group are still visited here.
        fun collect(view: android.view.View) {
            if (view is TextView && view.visibility == android.view.View.VISIBLE) texts += view.text.toString()
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(home.window.decorView)
        // The message argument is the whole list, so a failure prints every collected line.
        assertTrue(texts.toString(), texts.any { it.startsWith("Last connection attempt ") && it.endsWith(": The iPhone did not connect over Wi-Fi") })
        assertTrue(texts.any { it.contains("Last problem: The iPhone did not connect over Wi-Fi (startup:FIRST_TCP_TIMEOUT) at ") })
    }

    @Test
    fun onlyProblemsMoveTheRecordAndBrokenRecordsAreDropped() {
        // When both a cause and a startup failure are given, the record keeps the Cause.
        LastConnectionProblem.follow(app, CarPlayStatus.Failed("x", ConnectionFailureCause.CAR_HOTSPOT_OFF, WirelessStartupFailure.HOTSPOT_NOT_READY))
        assertEquals(ConnectionProblem.Cause(ConnectionFailureCause.CAR_HOTSPOT_OFF), LastConnectionProblem.load(app)!!.problem)
        // An IphoneNotListed status replaces the earlier record; nonHubDeviceListed = true is
        // reported as "usb:other".
        LastConnectionProblem.follow(app, CarPlayStatus.IphoneNotListed(nonHubDeviceListed = true))
        assertEquals(ConnectionProblem.UsbNotListed(true), LastConnectionProblem.load(app)!!.problem)
        assertTrue(LastConnectionProblem.report(app).startsWith("Last problem: The car sees a USB device, but not an iPhone (usb:other) at "))
        // A failure without a cause drops the record.
        LastConnectionProblem.follow(app, CarPlayStatus.Failed("x"))
        assertNull(LastConnectionProblem.load(app))
        // With no record, homeLine gives null and report falls back to "none recorded".
        assertNull(LastConnectionProblem.homeLine(app))
        assertEquals("Last problem: none recorded", LastConnectionProblem.report(app))

        // Writes the preferences directly. "GONE" is not a name load knows, so it returns null and
        // clears every key, the time as well.
        prefs.edit().putString("problem", "startup:GONE").putLong("at", 1L).commit()
        assertNull(LastConnectionProblem.load(app))
        assertTrue(prefs.all.isEmpty())
        // Without an "at" time, load returns null. With one, "usb:none" reads as
        // UsbNotListed(false) at time 5.
        prefs.edit().putString("problem", "usb:none").commit()
        assertNull(LastConnectionProblem.load(app))
        prefs.edit().putString("problem", "usb:none").putLong("at", 5L).commit()
        assertEquals(LastConnectionProblem.Record(ConnectionProblem.UsbNotListed(false), 5L), LastConnectionProblem.load(app))
    }
}
