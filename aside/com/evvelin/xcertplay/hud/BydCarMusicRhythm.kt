package com.evvelin.xcertplay.hud

import android.content.Context
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Zapíná a vypíná BYD hudební rytmus podle přehrávání a po neúspěchu zkouší start znovu. */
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

    /** Zapne nebo vypne rytmus podle toho, zda se přehrává. */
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

    /** Pošle pásma přes helper, pokud rytmus běží. */
    fun sendBands(context: Context, bands: IntArray) {
        if (!BydCarMusicRhythmBands.valid(bands)) return
        val appContext = context.applicationContext
        // Ve frontě je nejvýš jedna úloha; ta vezme vždy nejnovější pásma.
        if (waitingBands.getAndSet(bands) != null) return
        executor.execute {
            val current = waitingBands.getAndSet(null)
            // Pending bands are thrown away if the rhythm is not running.
            if (current != null && startedBy != null && !helper.sendBands(appContext, current)) {
                Log.w(TAG, "rhythm bands not sent")
            }
        }
    }

    /** Zjistí na pozadí, zda je rytmus podporován. */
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
            // Použije se první způsob, který se podaří spustit.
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

    // Opakuje start s rostoucím odstupem, nejvýš MAX_RETRIES krát.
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
