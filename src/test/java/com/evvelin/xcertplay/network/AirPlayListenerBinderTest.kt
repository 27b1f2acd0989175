/*
 * Checks `AirPlayListenerBinder.bind` against real loopback sockets. It binds the preferred port
 * when free, retries every `retryDelayMillis` while that port is taken, and after
 * `retryWindowMillis` falls back to any free port. A second test checks that out-of-range ports
 * and negative timings throw `IllegalArgumentException`. It also checks that
 * `AirPlayPortPreference` only remembers ports in the valid range.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class AirPlayListenerBinderTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    /**
     * Port 0 lets the system pick a free port; the backlog is 1.
     */
    private fun takenPort(): ServerSocket = ServerSocket(0, 1, loopback)

    @Test
    fun bindsPreferredPortWaitsWhileTakenThenFallsBack() {
        // A configured port of 0 means any port until one has been remembered.
        val preference = AirPlayPortPreference(configuredPort = 0)
        // Nothing remembered yet: the configured port (0, any) is used, and the bound one is kept.
        AirPlayListenerBinder.bind(loopback, preference.preferred()).use { first ->
            preference.remember(first.localPort)
            assertEquals(first.localPort, preference.preferred())
        }
        val stable = preference.preferred()
        // The first socket was closed by `use`, so binding the remembered port right away must
        // give that same port.
        AirPlayListenerBinder.bind(loopback, stable).use { assertEquals(stable, it.localPort) }

        // Taken for a while: the binder waits and gets it once it is released.
        val holder = ServerSocket().apply { bind(InetSocketAddress(loopback, stable)) }
        // The port is freed after about 300 ms, well inside the 5,000 ms window. With 50 ms
        // between tries, the binder gets it within a few attempts.
        val releaser = thread { Thread.sleep(300); holder.close() }
        AirPlayListenerBinder.bind(loopback, stable, retryWindowMillis = 5_000, retryDelayMillis = 50)
            .use { assertEquals(stable, it.localPort) }
        releaser.join()

        // Taken for good: after the window any free port.
        takenPort().use { held ->
            val started = System.nanoTime()
            AirPlayListenerBinder.bind(loopback, held.localPort, retryWindowMillis = 300, retryDelayMillis = 50).use {
                // At least 300 ms must pass, showing the whole window was spent retrying before
                // the fallback.
                assertTrue((System.nanoTime() - started) / 1_000_000 >= 300)
                assertNotEquals(held.localPort, it.localPort)
                assertTrue(it.isBound)
            }
        }
    }

    @Test
    fun rejectsBadArgumentsAndKeepsOnlyValidPorts() {
        // Each call must throw `IllegalArgumentException`. 65,536 is above the highest TCP port,
        // −1 is below 0, and the last two pass negative timings.
        for (call in listOf<() -> Unit>(
            { AirPlayListenerBinder.bind(loopback, 65_536) },
            { AirPlayListenerBinder.bind(loopback, -1) },
            { AirPlayListenerBinder.bind(loopback, 7_000, retryWindowMillis = -1) },
            { AirPlayListenerBinder.bind(loopback, 7_000, retryDelayMillis = -1) },
        )) {
            try {
                call()
                // `fail` throws an `AssertionError`, which the catch below does not take, so an
                // accepted bad argument fails the test.
                fail("accepted a bad argument")
            } catch (_: IllegalArgumentException) {
            }
        }
        val preference = AirPlayPortPreference(configuredPort = 7_000)
        // Neither 0 nor 70,000 is kept, so the configured 7,000 stays preferred. A valid 7,100
        // then replaces it.
        preference.remember(0)
        preference.remember(70_000)
        assertEquals(7_000, preference.preferred())
        preference.remember(7_100)
        assertEquals(7_100, preference.preferred())
        assertEquals(7_100, preference.getStablePort())
    }
}
