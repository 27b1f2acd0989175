/*
 * Builds hotspot-configuration failures and maps the hotspot security chosen by the user to its
 * iAP2 wireless security value.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity

/**
 * Every exception from here has HOTSPOT_CONFIGURATION and CAR_HOTSPOT_DETAILS_DIFFER; only the
 * message changes.
 */
private fun detailsDiffer(
    message: String,
): WirelessStartupException =
    WirelessStartupException(
        reason = WirelessStartupFailure.HOTSPOT_CONFIGURATION,
        message = message,
        knownCause = ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER,
    )

/**
 * This when has no else branch, so a new security option will not compile until it is mapped here.
 */
private fun ManualHotspotSecurity.toIap2Security(): Iap2WirelessSecurity =
    when (this) {
        ManualHotspotSecurity.OPEN -> Iap2WirelessSecurity.NONE
        ManualHotspotSecurity.WPA2 -> Iap2WirelessSecurity.WPA_WPA2
        ManualHotspotSecurity.WPA3_TRANSITION -> Iap2WirelessSecurity.WPA3_TRANSITION
        ManualHotspotSecurity.WPA3 -> Iap2WirelessSecurity.WPA3_ONLY
    }
