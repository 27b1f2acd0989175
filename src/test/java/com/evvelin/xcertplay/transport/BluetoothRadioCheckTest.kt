/*
 * Checks how BluetoothRadioCheck turns adapter presence, radio state and a pause flag into a
 * blocker, and how each blocker becomes an exception. With the pause flag set, or with the radio
 * on, blocker reports nothing. blockerForState reports a missing adapter for a null state even
 * while paused, and for an absent adapter even when the state is on.
 */
package com.evvelin.xcertplay.transport

import android.bluetooth.BluetoothAdapter
import com.evvelin.xcertplay.network.WirelessStartupException
import com.evvelin.xcertplay.network.WirelessStartupFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BluetoothRadioCheckTest {
    @Test
    fun blockersBecomeTheirFailures() {
        val missing = BluetoothRadioCheck.failure(BluetoothRadioCheck.blocker(false, true, true)!!)
        // A missing adapter becomes a WirelessStartupException with the BLUETOOTH_UNUSABLE reason,
        // and its message is the NO_ADAPTER text.
        assertEquals(WirelessStartupFailure.BLUETOOTH_UNUSABLE, (missing as WirelessStartupException).reason)
        assertEquals(BluetoothRadioCheck.NO_ADAPTER, missing.message)
        val off = BluetoothRadioCheck.failure(BluetoothRadioCheck.blocker(true, false, false)!!)
        // A radio that is off does not become a WirelessStartupException; it is told apart only by
        // the RADIO_OFF_MARK prefix of its message.
        assertFalse(off is WirelessStartupException)
        assertTrue(off.message!!.startsWith(BluetoothRadioCheck.RADIO_OFF_MARK))
    }

    @Test
    fun blockerRules() {
        assertNull(BluetoothRadioCheck.blocker(true, false, pausedByDiPlay = true))
        assertNull(BluetoothRadioCheck.blocker(true, true, false))
        assertEquals(BluetoothRadioCheck.NO_ADAPTER, BluetoothRadioCheck.blockerForState(true, null, true))
        assertEquals(BluetoothRadioCheck.NO_ADAPTER, BluetoothRadioCheck.blockerForState(false, BluetoothAdapter.STATE_ON, false))
        for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF)) {
            assertEquals(BluetoothRadioCheck.RADIO_OFF, BluetoothRadioCheck.blockerForState(true, state, false))
            assertNull(BluetoothRadioCheck.blockerForState(true, state, true))
        }
        // A radio that is still turning on is not a blocker.
        assertNull(BluetoothRadioCheck.blockerForState(true, BluetoothAdapter.STATE_TURNING_ON, false))
    }
}
