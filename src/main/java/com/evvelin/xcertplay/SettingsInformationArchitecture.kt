/*
 * Groups the settings sections into categories, one fixed set of sections per category. Each of
 * the nineteen SettingsSection values appears in exactly one category: Overview holds 2,
 * Connection 5, Display 1, Audio 1, Navigation 2, Vehicle 3, Diagnostics 1 and Advanced 4. A value
 * added to the enum is in no category until it is listed here.
 */
package com.evvelin.xcertplay

internal object SettingsInformationArchitecture {
    /**
     * mapOf and setOf keep insertion order, so iterating yields categories and their sections in
     * the order written here.
     */
    val sectionsByCategory: Map<SettingsCategory, Set<SettingsSection>> = mapOf(
        SettingsCategory.OVERVIEW to setOf(
            SettingsSection.ABOUT,
            SettingsSection.LANGUAGE,
        ),
        SettingsCategory.CONNECTION to setOf(
            SettingsSection.CONNECTION_SETUP,
            SettingsSection.USB_BLUETOOTH,
            SettingsSection.AUTOMATIC_CONNECTION,
            SettingsSection.BYD_ADB,
            SettingsSection.PERMISSIONS_AND_HELP,
        ),
        SettingsCategory.DISPLAY to setOf(
            SettingsSection.DISPLAY_AND_PERFORMANCE,
        ),
        SettingsCategory.AUDIO to setOf(
            SettingsSection.AUDIO_ROUTING,
        ),
        SettingsCategory.NAVIGATION to setOf(
            SettingsSection.LOCATION,
            SettingsSection.BYD_NAVIGATION,
        ),
        SettingsCategory.VEHICLE to setOf(
            SettingsSection.CARPLAY_CONTROLS,
            SettingsSection.WHEEL_KEYS,
            SettingsSection.CAR_BUTTON,
        ),
        SettingsCategory.DIAGNOSTICS to setOf(
            SettingsSection.DIAGNOSTICS,
        ),
        SettingsCategory.ADVANCED to setOf(
            SettingsSection.CLUSTER_MAP,
            SettingsSection.EXPERIMENTAL_DISPLAY,
            SettingsSection.ADVANCED_MEDIA,
            SettingsSection.ADVANCED_CONNECTION,
        ),
    )
}
