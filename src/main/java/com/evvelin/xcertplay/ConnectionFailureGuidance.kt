/*
 * Picks the string resource id for help text about a failed connection, and a short stage label
 * for a known failure cause. `message` checks its sources in a fixed order: the Wi-Fi reset flag,
 * then the known cause, then the wireless startup failure, and last keywords in the failure
 * message. The hotspot mode runs network and Wi-Fi advice through `network` and `iphoneWifi`, so
 * the same failure gives different text for manual hotspot, existing Wi-Fi or Wi-Fi Direct setups.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import java.util.Locale

object ConnectionFailureGuidance {
    fun message(
        failure: CarPlayStatus.Failed,
        wireless: Boolean,
        mode: WirelessHotspotMode = WirelessHotspotMode.MANUAL,
    ): Int {
        // The reset flag wins over every other field, even when a known cause is also set.
        if (failure.wifiResetRequired) return R.string.connection_help_reset_wifi
        // The `return` inside `let` leaves `message` at once, and the `when` covers the whole
        // enum, so any known cause ends the lookup here.
        failure.knownCause?.let { return when (it) {
            ConnectionFailureCause.CHOSEN_IPHONE_NOT_PAIRED -> R.string.connection_help_chosen_iphone_not_paired
            ConnectionFailureCause.NO_PAIRED_IPHONE -> R.string.on_your_iphone_open_settings_bluetooth_and_pair_with_the_c
            ConnectionFailureCause.IPHONE_NOT_CHOSEN -> R.string.connection_help_choose_iphone
            ConnectionFailureCause.WIFI_DIRECT_CHANNEL_UNAVAILABLE -> R.string.connection_help_wifi_direct_channel
            ConnectionFailureCause.CAR_HOTSPOT_OFF -> R.string.connection_help_car_hotspot_off
            ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER -> R.string.connection_help_car_hotspot_details_differ
            ConnectionFailureCause.HOTSPOT_INTERFACE_NOT_FOUND -> R.string.connection_help_hotspot_interface_not_found
            // A timeout and a failure to start the car hotspot share one help text; `stage` still
            // tells them apart.
            ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT,
            ConnectionFailureCause.CAR_HOTSPOT_START_FAILED -> R.string.connection_help_hotspot
        } }
        failure.startupFailure?.let { return when (it) {
            WirelessStartupFailure.BLUETOOTH_UNUSABLE -> R.string.connection_help_bluetooth_unusable
            WirelessStartupFailure.WIFI_DIRECT_BESIDE_HOTSPOT ->
                R.string.connection_help_wifi_direct_beside_hotspot
            // Example: HOTSPOT_NOT_READY with mode EXISTING_WIFI gives
            // connection_help_existing_wifi.
            WirelessStartupFailure.HOTSPOT_NOT_READY,
            WirelessStartupFailure.HOTSPOT_CONFIGURATION -> network(mode)
            WirelessStartupFailure.FIRST_TCP_TIMEOUT -> iphoneWifi(mode)
        } }
        // Keyword fallback. Lowercasing with Locale.ROOT keeps the matching the same whatever the
        // device locale is.
        val text = failure.message.lowercase(Locale.ROOT)
        return when {
            // This test must stay ahead of the plain "permission" test, so that a
            // SecurityException message gets the general help and not the permissions text.
            text.contains("securityexception") || text.contains("lacks permission") ->
                R.string.connection_help_general
            text.contains("permission") || text.contains("denied") ->
                R.string.connection_help_permissions
            // USB keywords apply only to wired connections. Example: a wired "iPhone not found"
            // message gives connection_help_usb.
            !wireless && listOf("usb", "ncm", "configuration", "iphone", "cable")
                .any(text::contains) -> R.string.connection_help_usb
            wireless && (text.contains("bluetooth") || text.contains("rfcomm") ||
                text.contains("paired")) -> R.string.connection_help_bluetooth
            wireless && (text.contains("hotspot") || text.contains("access point") ||
                text.contains("creategroup")) -> network(mode)
            // Example: a wireless "tcp timeout" message gives connection_help_iphone_wifi in
            // MANUAL mode and connection_help_wifi_direct in WIFI_P2P mode.
            wireless && (text.contains("wifi") || text.contains("wi-fi") ||
                text.contains("tcp") || text.contains("airplay")) -> iphoneWifi(mode)
            else -> R.string.connection_help_general
        }
    }

    /**
     * Gives one distinct label for each cause, unlike `message`.
     */
    fun stage(cause: ConnectionFailureCause): Int = when (cause) {
        ConnectionFailureCause.CHOSEN_IPHONE_NOT_PAIRED -> R.string.chosen_iphone_not_paired
        ConnectionFailureCause.NO_PAIRED_IPHONE -> R.string.pair_your_iphone
        ConnectionFailureCause.IPHONE_NOT_CHOSEN -> R.string.choose_your_iphone
        ConnectionFailureCause.WIFI_DIRECT_CHANNEL_UNAVAILABLE -> R.string.wifi_direct_channel_unavailable
        ConnectionFailureCause.CAR_HOTSPOT_OFF -> R.string.car_hotspot_is_off
        ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER -> R.string.car_hotspot_details_differ
        ConnectionFailureCause.HOTSPOT_INTERFACE_NOT_FOUND -> R.string.hotspot_interface_not_found
        ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT -> R.string.hotspot_control_timeout
        ConnectionFailureCause.CAR_HOTSPOT_START_FAILED -> R.string.hotspot_control_failed
    }

    /**
     * WIFI_P2P and LOCAL_ONLY_HOTSPOT share the Wi-Fi Direct help.
     */
    private fun network(mode: WirelessHotspotMode): Int = when (mode) {
        WirelessHotspotMode.MANUAL -> R.string.connection_help_hotspot
        WirelessHotspotMode.EXISTING_WIFI -> R.string.connection_help_existing_wifi
        WirelessHotspotMode.WIFI_P2P,
        WirelessHotspotMode.LOCAL_ONLY_HOTSPOT -> R.string.connection_help_wifi_direct
    }

    /**
     * Only MANUAL mode has advice about the iPhone's Wi-Fi; every other mode falls back to the
     * network help.
     */
    private fun iphoneWifi(mode: WirelessHotspotMode): Int =
        if (mode == WirelessHotspotMode.MANUAL) {
            R.string.connection_help_iphone_wifi
        } else {
            network(mode)
        }
}
