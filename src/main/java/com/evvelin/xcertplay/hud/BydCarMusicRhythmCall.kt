package com.evvelin.xcertplay.hud

import android.content.Context

/** A way of driving the BYD music rhythm. */
interface BydCarMusicRhythmCall {
    fun supported(context: Context): Boolean
    fun start(context: Context): Boolean
    fun stop(context: Context)
    // By default the bands are not sent.
    fun sendBands(context: Context, bands: IntArray): Boolean = false
}
