/*
 * Names each settings section; which category a section belongs to comes from
 * SettingsInformationArchitecture, not from this declaration order.
 */
package com.evvelin.xcertplay

enum class SettingsSection {
    CARPLAY_CONTROLS,
    WHEEL_KEYS,
    CONNECTION_SETUP,
    USB_BLUETOOTH,
    DIAGNOSTICS,
    AUTOMATIC_CONNECTION,
    BYD_ADB,
    DISPLAY_AND_PERFORMANCE,
    EXPERIMENTAL_DISPLAY,
    ADVANCED_MEDIA,
    ADVANCED_CONNECTION,
    CAR_BUTTON,
    AUDIO_ROUTING,
    LOCATION,
    CLUSTER_MAP,
    BYD_NAVIGATION,
    PERMISSIONS_AND_HELP,
    ABOUT,
    LANGUAGE,
}
