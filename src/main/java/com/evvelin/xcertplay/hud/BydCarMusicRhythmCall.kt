package com.evvelin.xcertplay.hud

import android.content.Context

/** Způsob ovládání BYD hudebního rytmu. */
interface BydCarMusicRhythmCall {
    fun supported(context: Context): Boolean
    fun start(context: Context): Boolean
    fun stop(context: Context)
    // Ve výchozím stavu se pásma neposílají.
    fun sendBands(context: Context, bands: IntArray): Boolean = false
}
