/*
 * Checks how SystemHotspotController.enableIfPossible reports on the car hotspot through a
 * shadowed Wi-Fi AP state. Each call goes through enable, which loads a sequence of states into
 * ShadowWifiApState and collects every line the controller reports. It returns those lines beside
 * the Boolean result, so a test can assert both the outcome and the exact wording.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiApState::class])
class SystemHotspotControllerTest {
    /**
     * Read on each access rather than stored, so every use gets the application Robolectric set up
     * for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun enable(vararg states: Int): Pair<Boolean, List<String>> {
        // The root attempt runs a su it finds; this machine must have none.
        assertFalse(listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() })
        // Each value is one AP state reading, taken in order, so passing DISABLED twice and then
        // ENABLED lets only a later reading see the hotspot on.
        ShadowWifiApState.set(*states)
        val lines = mutableListOf<String>()
        return SystemHotspotController.enableIfPossible(context) { lines += it } to lines
    }

    @Test
    fun saysWhenAlreadyOnAndReportsEachAttemptWhenItCannot() {
        assertEquals(true to listOf("car hotspot: already enabled"), enable(ShadowWifiApState.ENABLED))

        // Stays off: this Android has no setWifiApEnabled and no su, and each wait runs out.
        val (enabled, lines) = enable(ShadowWifiApState.DISABLED)
        assertFalse(enabled)
        // The first line reports the apConfiguration reading, before the lines for either attempt.
        assertTrue(lines[0], lines[0].startsWith("car hotspot: apConfiguration="))
        assertTrue(lines[1], lines[1].startsWith("car hotspot: setWifiApEnabled failed NoSuchMethodException"))
        // There is one 15000ms wait after each of the two attempts, and then a summary line that
        // gives both results as false.
        assertEquals("car hotspot: still off 15000ms after reflection", lines[2])
        assertEquals("car hotspot: still off 15000ms after root", lines[3])
        assertTrue(lines[4], lines[4].startsWith("car hotspot: could not be switched on automatically (reflection=false root=false)"))
        assertEquals(5, lines.size)
    }

    @Test
    fun enablingCountsAsOnAndAHotspotThatComesUpLaterIsSeen() {
        assertEquals(true to listOf("car hotspot: already enabled"), enable(ShadowWifiApState.ENABLING))
        // With readings DISABLED, DISABLED, ENABLED, a reading that follows the reflection attempt
        // sees the hotspot on, so the last line credits reflection.
        val (enabled, lines) = enable(ShadowWifiApState.DISABLED, ShadowWifiApState.DISABLED, ShadowWifiApState.ENABLED)
        assertTrue(enabled)
        assertEquals("car hotspot: enabled after reflection", lines.last())

        val noWifi = object : ContextWrapper(context) {
            // Answering null for every service name makes the WifiManager lookup fail, which the
            // controller reports in a single line while returning false.
            override fun getSystemService(name: String): Any? = null
        }
        val unavailable = mutableListOf<String>()
        assertFalse(SystemHotspotController.enableIfPossible(noWifi) { unavailable += it })
        assertEquals(listOf("car hotspot: WifiManager is unavailable"), unavailable)
    }
}
