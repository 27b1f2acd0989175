package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity

/** Caller-supplied manual hotspot credentials. */
data class HotspotCredentials(
    val ssid: String,
    val passphrase: String,
    val security: ManualHotspotSecurity,
    val band: ManualHotspotBand = ManualHotspotBand.AUTO,
)
