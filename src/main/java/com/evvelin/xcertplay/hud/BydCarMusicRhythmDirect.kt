/*
 * Reaches the rhythm start and stop calls inside this process through the tool's reflective
 * lookup. Start and stop share one Binder token, and each failure is logged and reported as false.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.os.Binder
import android.util.Log

/** Calls the audio service's rhythm methods directly from this process. */
object BydCarMusicRhythmDirect : BydCarMusicRhythmCall {
    private const val TAG = "DiPlay-CarRhythm"
    /**
     * One token for the whole object, so `stopRhythm` passes the same binder that `startRhythm`
     * registered.
     */
    private val token = Binder()

    override fun supported(context: Context): Boolean =
        runCatching { BydCarMusicRhythmTool.audio() }
            .onFailure { Log.i(TAG, "no direct call: ${it.describe()}") }
            .isSuccess

    override fun start(context: Context): Boolean = call(start = true)

    override fun stop(context: Context) {
        call(start = false)
    }

    private fun call(start: Boolean): Boolean =
        runCatching {
            val audio = BydCarMusicRhythmTool.audio()
            if (start) audio.startRhythm(token) else audio.stopRhythm(token)
        }.onFailure {
            Log.w(TAG, "direct ${if (start) "start" else "stop"} failed: ${it.describe()}")
        }.isSuccess

    /**
     * Reflective `invoke` wraps the exception thrown by the service, so the cause is reported when
     * there is one.
     */
    private fun Throwable.describe(): String =
        (cause ?: this).let { "${it.javaClass.simpleName}: ${it.message}" }
}
