/*
 * Drives WiredStartWatchdog through a fake scheduler whose timers run only when the test fires
 * them. It also checks WiredStartAgain.decide, ConnectionFailureException and
 * ManualHotspotProvisioning.generate. The watchdog takes a scheduling function, a timeout
 * callback, a predicate for whether a second start request can still go out, and a hold callback.
 * Watch wires each callback to a list of event names, so a test can read which callbacks ran and
 * in what order.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.transport.Iap2WiredControlClient.StartAgain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WiredStartTimingTest {
    /** A made-up scheduler: timers fire only when the test says so. */
    private class Scheduler {
        val timers = mutableListOf<Pair<Long, () -> Unit>>()
        var cancelled = 0
        /**
         * Records the delay and callback, then hands back a cancel function that counts the
         * cancellation and drops that timer from the list; cancelling after the timer has fired
         * finds nothing to remove but still counts.
         */
        val schedule: (Long, () -> Unit) -> () -> Unit = { delay, callback ->
            val timer = delay to callback
            timers += timer
            { cancelled++; timers.remove(timer) }
        }

        /**
         * Removes the timer before running it, so a callback that schedules a new timer leaves
         * only that one in the list, as the hold case relies on.
         */
        fun fire(index: Int = 0) = timers.removeAt(index).second()
    }

    private class Watch(canSendAgain: Boolean) {
        val scheduler = Scheduler()
        val events = mutableListOf<String>()
        val watchdog = WiredStartWatchdog(
            schedule = scheduler.schedule,
            onTimeout = { events += "timeout" },
            secondRequestCanStillGoOut = { canSendAgain },
            onHold = { events += "hold" },
        )
    }

    @Test
    fun watchdogTimesOutHoldsOnceAndIsCancelled() {
        // Times out after 30 s when no second request can go out.
        Watch(canSendAgain = false).apply {
            watchdog.startSessionSent()
            // Exactly one timer is armed, for 30 s.
            assertEquals(30_000L, scheduler.timers.single().first)
            scheduler.fire()
            assertEquals(listOf("timeout"), events)
        }
        // Holds once, for the rest of 45 s, then times out.
        Watch(canSendAgain = true).apply {
            watchdog.startSessionSent()
            scheduler.fire()
            // After the hold, a second timer is armed for 15 s; with the first 30 s this makes 45
            // s.
            assertEquals(15_000L, scheduler.timers.single().first)
            scheduler.fire()
            assertEquals(listOf("hold", "timeout"), events)
        }
        // A start answer cancels it for good.
        Watch(canSendAgain = true).apply {
            watchdog.startSessionSent()
            watchdog.sessionActive()
            // The active session cancels the armed timer once, and a later start arms nothing.
            assertEquals(1, scheduler.cancelled)
            assertTrue(scheduler.timers.isEmpty())
            watchdog.startSessionSent()
            assertTrue(scheduler.timers.isEmpty() && events.isEmpty())
        }
    }

    @Test
    fun watchdogRearmsOnceAndIgnoresStaleTimers() {
        Watch(canSendAgain = true).apply {
            watchdog.startSessionSentAgain() // before the first send: ignored
            assertTrue(scheduler.timers.isEmpty())
            watchdog.startSessionSent()
            watchdog.startSessionSent() // armed already: ignored
            val first = scheduler.timers.single().second
            // Sending again cancels the first timer and arms a new one; the repeat call changes
            // nothing, so the cancel count stays at one.
            watchdog.startSessionSentAgain()
            watchdog.startSessionSentAgain() // only once
            assertEquals(1, scheduler.cancelled)
            // A timer cancelled too late finds a stale generation and does nothing.
            first()
            assertTrue(events.isEmpty())
            // Once sent again, the expiry times out instead of holding.
            scheduler.fire()
            assertEquals(listOf("timeout"), events)
        }
        Watch(canSendAgain = false).apply {
            watchdog.startSessionSent()
            val timer = scheduler.timers.single().second
            // The captured callback is then run by hand, and after terminate it must raise no
            // event.
            watchdog.terminate()
            timer()
            assertTrue(events.isEmpty())
        }
    }

    @Test
    fun startAgainDecidesWaitSendAndDone() {
        val sent = 1_000_000_000L
        val opened = sent + 5_000_000L
        // Times are in nanoseconds, so QUIET_MILLIS is converted, and the boundary falls exactly
        // at opened plus the quiet period.
        val quiet = WiredStartAgain.QUIET_MILLIS * 1_000_000L
        // One nanosecond short of the quiet period gives WAIT, and reaching it gives SEND; a true
        // fourth argument turns that same moment into DONE.
        assertEquals(StartAgain.WAIT, WiredStartAgain.decide(opened + quiet - 1, sent, opened, false, false))
        assertEquals(StartAgain.SEND, WiredStartAgain.decide(opened + quiet, sent, opened, false, false))
        assertEquals(StartAgain.DONE, WiredStartAgain.decide(opened + quiet, sent, opened, true, false))
    }

    @Test
    fun startAgainRules() {
        val sent = 1_000_000_000L
        // With no opened time, the answer is WAIT even 10 s after the request.
        assertEquals(StartAgain.WAIT, WiredStartAgain.decide(sent + 10_000_000_000L, sent, null, false, false))
        // A true fifth argument gives DONE at once, even at the instant of sending.
        assertEquals(StartAgain.DONE, WiredStartAgain.decide(sent, sent, null, false, true))
        // A link that opened before the request is stale; one that opened with it is not.
        assertEquals(StartAgain.DONE, WiredStartAgain.decide(sent + 10_000_000_000L, sent, sent - 1, false, false))
        assertEquals(StartAgain.SEND, WiredStartAgain.decide(sent + 10_000_000_000L, sent, sent, false, false))
        // Clock readings that wrap still compare by difference.
        val wrapSent = Long.MAX_VALUE - 1_000L
        val wrapOpened = wrapSent + 2_000L
        assertEquals(StartAgain.WAIT, WiredStartAgain.decide(wrapOpened + 1_000L, wrapSent, wrapOpened, false, false))
    }

    @Test
    fun failureExceptionKeepsItsReasonAndProvisioningFitsItsAlphabets() {
        val cause = IllegalStateException("usb")
        val failure = ConnectionFailureException(ConnectionFailureCause.CAR_HOTSPOT_OFF, "off", cause)
        assertEquals(ConnectionFailureCause.CAR_HOTSPOT_OFF, failure.reason)
        // The exception is an IOException that keeps the given cause by identity and the message
        // unchanged.
        assertTrue(failure is java.io.IOException && failure.cause === cause && failure.message == "off")

        val generated = ManualHotspotProvisioning.generate(java.util.Random(7))
        // The allowed uppercase letters leave out I, L and O, the lowercase ones leave out l, and
        // the digits leave out 0 and 1.
        assertTrue(generated.ssid, generated.ssid.matches(Regex("DiPlay-[A-HJKMNP-Z2-9]{4}")))
        assertTrue(generated.passphrase, generated.passphrase.matches(Regex("[a-km-zA-HJKMNP-Z2-9]{16}")))
        // The same seed gives an equal result, so generate draws all its randomness from the
        // Random it is given.
        assertEquals(generated, ManualHotspotProvisioning.generate(java.util.Random(7)))
    }
}
