package com.evvelin.xcertplay

import android.content.Context

/** The app's saved settings, in the same preferences file as ClusterMusicSettings. */
object AirPlayPersistence {
    private const val KEY_CARPLAY_SAME_TASK = "carplay_same_task"
    private const val KEY_DEBUG_LOGS = "debug_logs_enabled"
    private const val KEY_FLOATING_DOT = "floating_dot"

    private fun prefs(context: Context) = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    /** Whether the CarPlay screen opens in the launcher's task (SameTaskCarPlayHostActivity). */
    fun loadCarPlaySameTask(context: Context) = prefs(context).getBoolean(KEY_CARPLAY_SAME_TASK, false)

    fun loadDebugLogsEnabled(context: Context) = prefs(context).getBoolean(KEY_DEBUG_LOGS, false)

    fun loadFloatingDot(context: Context) = prefs(context).getBoolean(KEY_FLOATING_DOT, false)
    fun saveFloatingDot(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_FLOATING_DOT, value).apply()
}
