/*
 * Checks that LoggingGate takes the saved "debug_logs_enabled" value when init runs. It also
 * checks that SettingsInformationArchitecture lists every SettingsSection exactly once, grouped by
 * SettingsCategory in enum order.
 */
package com.evvelin.xcertplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsAndLoggingTest {
    @Test
    fun loggingGateFollowsTheSavedSetting() {
        val app = RuntimeEnvironment.getApplication()
        // The application's start has read the (unsaved) setting: off.
        assertFalse(LoggingGate.enabled)
        // commit writes synchronously, so init reads the new value at once.
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("debug_logs_enabled", true).commit()
        LoggingGate.init(app)
        assertTrue(LoggingGate.enabled)
    }

    @Test
    fun everySettingsSectionHasOneCategory() {
        val byCategory = SettingsInformationArchitecture.sectionsByCategory
        assertEquals(SettingsCategory.entries, byCategory.keys.toList())
        // The per-category counts sum to 19. With the set and size checks below, adding a section
        // means placing it in one category and updating this list.
        assertEquals(listOf(2, 5, 1, 1, 2, 3, 1, 4), byCategory.values.map { it.size })
        val listed = byCategory.values.flatten()
        assertEquals(SettingsSection.entries.toSet(), listed.toSet())
        // Equal sets with equal sizes rule out a section listed twice.
        assertEquals(SettingsSection.entries.size, listed.size)
        assertEquals(listOf(SettingsSection.ABOUT, SettingsSection.LANGUAGE), byCategory[SettingsCategory.OVERVIEW]!!.toList())
    }
}
