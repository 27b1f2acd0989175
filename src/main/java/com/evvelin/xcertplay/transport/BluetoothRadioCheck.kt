package com.evvelin.xcertplay.transport

import android.bluetooth.BluetoothAdapter
import com.evvelin.xcertplay.network.WirelessStartupException
import com.evvelin.xcertplay.network.WirelessStartupFailure
import java.io.IOException

/**
 * Decides whether the Bluetooth radio can carry the wireless link, and what to
 * report when it cannot.
 */
internal object BluetoothRadioCheck {
    /** Adapter absent or unreadable. */
    const val NO_ADAPTER =
        "Bluetooth adapter is unavailable: Android on this head unit cannot open " +
            "connections for apps"

    /** The needed radio is off and no pause explains it. [RADIO_OFF_MARK] is its
     *  leading part. */
    const val RADIO_OFF_MARK = "Turn on Bluetooth"
    /**
     * RADIO_OFF must keep RADIO_OFF_MARK as its leading part.
     */
    const val RADIO_OFF = "$RADIO_OFF_MARK in the head unit's settings, then reconnect"

    /**
     * Returns why the link cannot proceed, or null if it can.
     * @param enabled whether the needed radio is up.
     * @param pausedByDiPlay the radio is off only because DiPlay paused it; that
     *   state is not reported.
     */
    fun blocker(adapterPresent: Boolean, enabled: Boolean, pausedByDiPlay: Boolean): String? =
        when {
            // Absence is checked first, so a DiPlay pause never hides NO_ADAPTER.
            !adapterPresent -> NO_ADAPTER
            // off but not merely paused: nothing can reconnect until this is fixed
            !enabled && !pausedByDiPlay -> RADIO_OFF
            else -> null
        }

    /**
     * [blocker] for an adapter's `adapter.state`. An absent adapter or an
     * unknown state is [NO_ADAPTER]; STATE_OFF (10) and STATE_TURNING_OFF (13)
     * are [RADIO_OFF] unless it is [pausedByDiPlay]. Any other state is not a
     * blocker.
     */
    fun blockerForState(adapterPresent: Boolean, state: Int?, pausedByDiPlay: Boolean): String? =
        when {
            // An unreadable state counts as no adapter, not as a radio that is off.
            !adapterPresent || state == null -> NO_ADAPTER

            // A radio that is still turning off blocks as well. A DiPlay pause suppresses both
            // states.
            state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF ->
                if (pausedByDiPlay) null else RADIO_OFF

            else -> null
        }

    /**
     * The exception to throw for a blocker: a [WirelessStartupException] for an
     * unusable adapter, a plain [IOException] with the message otherwise.
     */
    fun failure(blocker: String): IOException =
        if (blocker == NO_ADAPTER) {
            // Only text equal to NO_ADAPTER gets the typed BLUETOOTH_UNUSABLE failure. RADIO_OFF
            // and any other text fall through to a plain IOException.
            WirelessStartupException(WirelessStartupFailure.BLUETOOTH_UNUSABLE, blocker)
        } else {
            IOException(blocker)
        }
}
