/*
 * Plain JUnit tests of how ConnectionFailureGuidance picks a help string for a failed CarPlay
 * status, and of the line and token that each ConnectionProblem gives. The order of precedence
 * tested is: a required Wi-Fi reset, then a known cause, then the startup failure read against the
 * hotspot mode, and last the words in the failure message.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus.Failed
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionFailureGuidanceTest {
    /**
     * The defaults are a wireless link in MANUAL mode, so each case changes only the input it is
     * about.
     */
    private fun help(failure: Failed, wireless: Boolean = true, mode: WirelessHotspotMode = WirelessHotspotMode.MANUAL) =
        ConnectionFailureGuidance.message(failure, wireless, mode)

    @Test
    fun failedConnectionGetsTheHelpOfItsCause() {
        // A required Wi-Fi reset wins over everything, a known cause over a startup failure.
        assertEquals(R.string.connection_help_reset_wifi,
            help(Failed("bluetooth", ConnectionFailureCause.CAR_HOTSPOT_OFF, WirelessStartupFailure.FIRST_TCP_TIMEOUT, true)))
        // Without the reset flag, the cause CAR_HOTSPOT_OFF wins over the FIRST_TCP_TIMEOUT
        // startup failure.
        assertEquals(R.string.connection_help_car_hotspot_off,
            help(Failed("x", ConnectionFailureCause.CAR_HOTSPOT_OFF, WirelessStartupFailure.FIRST_TCP_TIMEOUT)))
        assertEquals(R.string.connection_help_hotspot, help(Failed("x", ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT)))
        // stage() maps a cause to its own string, separate from the help message.
        assertEquals(R.string.hotspot_control_timeout, ConnectionFailureGuidance.stage(ConnectionFailureCause.CAR_HOTSPOT_START_TIMED_OUT))
    }

    @Test
    fun startupFailuresFollowTheHotspotMode() {
        // HOTSPOT_NOT_READY gives the hotspot help in MANUAL mode and other help in EXISTING_WIFI
        // and LOCAL_ONLY_HOTSPOT modes.
        val notReady = Failed("x", startupFailure = WirelessStartupFailure.HOTSPOT_NOT_READY)
        assertEquals(R.string.connection_help_hotspot, help(notReady))
        assertEquals(R.string.connection_help_existing_wifi, help(notReady, mode = WirelessHotspotMode.EXISTING_WIFI))
        assertEquals(R.string.connection_help_wifi_direct, help(notReady, mode = WirelessHotspotMode.LOCAL_ONLY_HOTSPOT))
        // A first TCP timeout points at the iPhone's Wi-Fi, except in WIFI_P2P mode.
        val tcp = Failed("x", startupFailure = WirelessStartupFailure.FIRST_TCP_TIMEOUT)
        assertEquals(R.string.connection_help_iphone_wifi, help(tcp))
        assertEquals(R.string.connection_help_wifi_direct, help(tcp, mode = WirelessHotspotMode.WIFI_P2P))
    }

    @Test
    fun messageTextIsTheLastResort() {
        // "java.lang.SecurityException: permission" gets only the general help, while "Permission
        // DENIED" gets the permissions help.
        assertEquals(R.string.connection_help_general, help(Failed("java.lang.SecurityException: permission")))
        assertEquals(R.string.connection_help_permissions, help(Failed("Permission DENIED")))
        // USB text is matched only when wireless is false.
        assertEquals(R.string.connection_help_usb, help(Failed("iPhone USB configuration"), wireless = false))
        // USB words mean nothing on a wireless connection; Bluetooth wins over Wi-Fi.
        assertEquals(R.string.connection_help_general, help(Failed("usb cable")))
        assertEquals(R.string.connection_help_bluetooth, help(Failed("RFCOMM over Wi-Fi")))
        // "createGroup" leads to the Wi-Fi Direct help in WIFI_P2P mode.
        assertEquals(R.string.connection_help_wifi_direct, help(Failed("createGroup"), mode = WirelessHotspotMode.WIFI_P2P))
        // Text about a TCP reset points at the iPhone's Wi-Fi under the default MANUAL mode.
        assertEquals(R.string.connection_help_iphone_wifi, help(Failed("TCP reset")))
    }

    @Test
    fun problemsHaveTheirLineAndToken() {
        val cause = ConnectionProblem.Cause(ConnectionFailureCause.NO_PAIRED_IPHONE)
        assertEquals(R.string.pair_your_iphone, cause.line())
        // A Cause token is "cause:" followed by the enum name, and a Startup token is "startup:"
        // followed by the enum name.
        assertEquals("cause:NO_PAIRED_IPHONE", cause.token)
        val startup = ConnectionProblem.Startup(WirelessStartupFailure.HOTSPOT_CONFIGURATION)
        assertEquals(R.string.hotspot_network_not_ready, startup.line())
        assertEquals("startup:HOTSPOT_CONFIGURATION", startup.token)
        assertEquals(R.string.car_sees_no_usb_device, ConnectionProblem.UsbNotListed(false).line())
        // UsbNotListed(false) gives the no-USB-device line, and UsbNotListed(true) gives the token
        // usb:other.
        assertEquals("usb:other", ConnectionProblem.UsbNotListed(true).token)
    }
}
