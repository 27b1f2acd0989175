/*
 * Enumerates the user-facing reasons an orchestration attempt can fail; ConnectionFailureException
 * carries exactly one of them as its reason.
 */
package com.evvelin.xcertplay.orchestration

/**
 * User-facing causes of a failed orchestration attempt.
 */
enum class ConnectionFailureCause {
    CHOSEN_IPHONE_NOT_PAIRED,
    NO_PAIRED_IPHONE,
    IPHONE_NOT_CHOSEN,
    WIFI_DIRECT_CHANNEL_UNAVAILABLE,
    CAR_HOTSPOT_OFF,
    CAR_HOTSPOT_DETAILS_DIFFER,
    HOTSPOT_INTERFACE_NOT_FOUND,
    CAR_HOTSPOT_START_TIMED_OUT,
    CAR_HOTSPOT_START_FAILED,
}
