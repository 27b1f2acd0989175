/*
 * Stores the cluster music overlay settings in one private preferences file, with every key
 * sharing a prefix so that observe can filter changes. Reads clamp position to 5..95 and size to
 * 50..300, and save clamps values the same way, so callers never see out-of-range numbers.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.SharedPreferences

object ClusterMusicSettings {
    private const val PREFIX = "cluster_music_"

    private fun prefs(context: Context) = context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("${PREFIX}enabled", false)
    fun permanent(context: Context) = prefs(context).getBoolean("${PREFIX}permanent", false)
    fun x(context: Context) = prefs(context).getInt("${PREFIX}x", 50).coerceIn(5, 95)
    fun y(context: Context) = prefs(context).getInt("${PREFIX}y", 75).coerceIn(5, 95)
    fun size(context: Context) = prefs(context).getInt("${PREFIX}size", 100).coerceIn(50, 300)

    fun saveEnabled(context: Context, value: Boolean) = prefs(context).edit().putBoolean("${PREFIX}enabled", value).apply()
    fun savePermanent(context: Context, value: Boolean) = prefs(context).edit().putBoolean("${PREFIX}permanent", value).apply()

    fun save(context: Context, key: String, value: Int) {
        // Any key other than x, y or size throws IllegalArgumentException.
        require(key in setOf("x", "y", "size"))
        prefs(context).edit().putInt(
            "${PREFIX}$key",
            value.coerceIn(if (key == "size") 50..300 else 5..95)
        ).apply()
    }

    fun observe(context: Context, changed: () -> Unit): () -> Unit {
        val preferences = prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key.startsWith(PREFIX)) changed()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // SharedPreferences holds listeners only weakly, so the caller must keep this returned
        // unregister function to keep updates coming.
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
