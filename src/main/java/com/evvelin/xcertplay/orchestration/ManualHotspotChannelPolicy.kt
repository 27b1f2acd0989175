/*
 * Chosen by the caller and passed to HotspotChannelProbe.resolve, which checks only for
 * CONFIGURED_FALLBACK.
 */
package com.evvelin.xcertplay.orchestration

/**
 * Whether resolving the hotspot channel may fall back to the channel
 * configured in DiPlay when no channel could be observed.
 */
enum class ManualHotspotChannelPolicy {
    MEASURED_ONLY,
    CONFIGURED_FALLBACK,
}
