package com.evvelin.xcertplay.hud

import android.content.Context
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Turns the BYD music rhythm on and off with playback, and retries the start after a failure. */
object BydCarMusicRhythm {
    private const val TAG = "DiPlay-CarRhythm"
    private const val MAX_RETRIES = 3
    private const val RETRY_MILLIS = 2_000L
    internal var direct: BydCarMusicRhythmCall = BydCarMusicRhythmDirect
    internal var helper: BydCarMusicRhythmCall = BydCarMusicRhythmHelper

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { command ->
        Thread(command, "diplay-car-rhythm").apply { isDaemon = true }
    }
    /**
     * Only this field is read outside the executor. startedBy and failures are used only on the
     * executor thread.
     */
    @Volatile private var wanted = false
    private var startedBy: BydCarMusicRhythmCall? = null
    private var failures = 0
    private val waitingBands = AtomicReference<IntArray?>()

    /** Turns the rhythm on or off depending on whether music is playing. */
    fun setPlaying(context: Context, value: Boolean) {
        // Repeated calls with the same state do nothing, so the retry count is not reset by them.
        if (wanted == value) return
        wanted = value
        val appContext = context.applicationContext
        executor.execute {
            // A new request starts with a fresh retry budget.
            failures = 0
            apply(appContext)
        }
    }

    /** Sends the bands through the helper while the rhythm runs. */
    fun sendBands(context: Context, bands: IntArray) {
        if (!BydCarMusicRhythmBands.valid(bands)) return
        val appContext = context.applicationContext
        // At most one task is queued, and it always takes the newest bands.
        if (waitingBands.getAndSet(bands) != null) return
        executor.execute {
            val current = waitingBands.getAndSet(null)
            // Pending bands are thrown away if the rhythm is not running.
            if (current != null && startedBy != null && !helper.sendBands(appContext, current)) {
                Log.w(TAG, "rhythm bands not sent")
            }
        }
    }

    /** Finds out in the background whether the rhythm is supported. */
    fun checkSupport(context: Context): CompletableFuture<Boolean> {
        val future = CompletableFuture<Boolean>()
        val appContext = context.applicationContext
        executor.execute {
            // Any exception counts as unsupported, so the future always completes.
            val supported = runCatching {
                direct.supported(appContext) || helper.supported(appContext)
            }.getOrDefault(false)
            Log.i(TAG, "check supported=$supported")
            future.complete(supported)
        }
        return future
    }

    private fun apply(context: Context) {
        val active = startedBy
        // This does nothing when the running state already matches the wanted state. A late retry
        // after setPlaying(false) therefore does not start anything.
        if (wanted == (active != null)) return
        if (active == null) {
            // The first way that starts is used.
            val transport = listOf(direct, helper).firstOrNull { it.start(context) }
            startedBy = transport
            if (transport == null) retry(context) else failures = 0
        } else {
            active.stop(context)
            startedBy = null
        }
        val now = startedBy
        Log.i(TAG, "car music rhythm ${when (now) { null -> "off"; direct -> "on (direct)"; else -> "on (adb helper)" }}")
    }

    // Retries the start with a growing delay, at most MAX_RETRIES times.
    private fun retry(context: Context) {
        if (!wanted || failures >= MAX_RETRIES) return
        failures += 1
        // The delays are 2000, 4000 and 6000 ms. After three failed retries it gives up until
        // setPlaying changes state again.
        val delay = RETRY_MILLIS * failures
        Log.i(TAG, "start again in $delay ms (attempt $failures)")
        executor.schedule(Runnable { apply(context) }, delay, TimeUnit.MILLISECONDS)
    }
}
