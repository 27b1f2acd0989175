package com.evvelin.xcertplay

/** The categories the settings sections are grouped into, in display order. */
enum class SettingsCategory {
    OVERVIEW,
    CONNECTION,
    DISPLAY,
    AUDIO,
    NAVIGATION,
    VEHICLE,
    DIAGNOSTICS,
    ADVANCED,
}
