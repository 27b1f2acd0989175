package com.evvelin.xcertplay

import androidx.annotation.StringRes
import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause

/**
 * A connection problem to show on screen, with the line that explains it.
 * [token] identifies the problem.
 */
sealed interface ConnectionProblem {
    /**
     * The token is built from the enum name or the flag, so two problems with equal fields share a
     * token, e.g. "usb:none".
     */
    val token: String
        get() =
            when (this) {
                is Cause -> "cause:${cause.name}"
                is Startup -> "startup:${failure.name}"
                is UsbNotListed -> if (otherDevice) "usb:other" else "usb:none"
            }

    /**
     * The when expressions cover every subtype and enum value, so a new one will not compile until
     * it is given a line here.
     */
    @StringRes
    fun line(): Int =
        when (this) {
            is Cause -> ConnectionFailureGuidance.stage(cause)
            is Startup ->
                when (failure) {
                    // Both hotspot failures show the same line to the user.
                    WirelessStartupFailure.HOTSPOT_NOT_READY,
                    WirelessStartupFailure.HOTSPOT_CONFIGURATION -> R.string.hotspot_network_not_ready
                    WirelessStartupFailure.FIRST_TCP_TIMEOUT -> R.string.first_tcp_timeout
                    WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT -> R.string.wifi_direct_refused_beside_hotspot
                    WirelessStartupFailure.BLUETOOTH_UNUSABLE -> R.string.connection_help_bluetooth_unusable
                }
            is UsbNotListed ->
                if (otherDevice) R.string.car_sees_usb_device_not_iphone else R.string.car_sees_no_usb_device
        }

    /** A failure with a known cause. */
    data class Cause(val cause: ConnectionFailureCause) : ConnectionProblem

    /** The wireless connection could not start. */
    data class Startup(val failure: WirelessStartupFailure) : ConnectionProblem

    /** The car lists no iPhone on USB; [otherDevice] says whether it sees another device instead. */
    data class UsbNotListed(val otherDevice: Boolean) : ConnectionProblem
}
