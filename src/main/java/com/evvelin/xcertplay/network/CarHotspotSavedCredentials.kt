package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity

/**
 * Saved credentials of a car hotspot: its SSID, passphrase and security mode.
 */
data class CarHotspotSavedCredentials(
    val ssid: String,
    val passphrase: String,
    val security: ManualHotspotSecurity,
)
