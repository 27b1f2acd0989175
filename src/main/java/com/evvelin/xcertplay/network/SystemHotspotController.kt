/*
 * Tries to switch the device hotspot on in two stages and reports each step through a diagnostic
 * callback. It first checks the current state, then calls a hidden WifiManager setter by
 * reflection. If that setter is rejected or the state does not change, it runs a shell command
 * through the first su binary it finds. After a stage that does not report success, it polls the
 * access-point state for up to 15 s, so a complete failure can block the calling thread for about
 * 38 s. Reflection and process failures are caught and turned into false results.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.util.Log
import java.io.File

/**
 * Turns the car hotspot on when it is off: first through the hidden
 * `WifiManager.setWifiApEnabled`, then through `svc wifi ap enable` run under an available `su`
 * binary. When neither works the caller keeps waiting for the car settings.
 */
object SystemHotspotController {
    private const val TAG = "DiPlay-Hotspot"

    /** `WifiManager.WIFI_AP_STATE_ENABLING` / `WIFI_AP_STATE_ENABLED`, read reflectively. */
    private const val AP_STATE_ENABLING = 12
    private const val AP_STATE_ENABLED = 13

    /**
     * The root command gets 8 s to exit and is polled every 100 ms. After each stage, the hotspot
     * state gets 15 s to turn on and is polled every 500 ms, or about 30 checks.
     */
    private const val ROOT_TIMEOUT_SECONDS = 8L
    private const val ROOT_POLL_MILLIS = 100L
    private const val ENABLE_TIMEOUT_MILLIS = 15_000L
    private const val ENABLE_POLL_MILLIS = 500L

    /**
     * Enables the car hotspot when it is off and reports what happened. Returns true only when the
     * hotspot is on or a switch was initiated; false means the caller should keep the previous
     * behaviour of waiting for the car settings.
     */
    fun enableIfPossible(appContext: Context, onDiagnostic: (String) -> Unit): Boolean {
        // A null service or an exception here stops the method before either stage is attempted.
        val wifi = runCatching { appContext.getSystemService(WifiManager::class.java) }
            .getOrNull()
        if (wifi == null) {
            onDiagnostic("car hotspot: WifiManager is unavailable")
            return false
        }
        // Returns at once when the hotspot is already on or enabling, so neither the setter nor
        // root is touched.
        if (isEnabled(appContext, wifi)) {
            onDiagnostic("car hotspot: already enabled")
            return true
        }
        val reflection = tryReflectionEnable(wifi, onDiagnostic)
        // A true return from the setter counts as success without polling. Only a false or failed
        // call waits for the state, which still catches a switch that takes effect despite the
        // result.
        val reflectionSucceeded = reflection || awaitEnabled(appContext, wifi, onDiagnostic, "reflection")
        if (reflectionSucceeded) return true
        val root = tryRootEnable(onDiagnostic)
        // For root, a command that exits within 8 s counts as success whatever its output.
        // Otherwise the state is polled for another 15 s, and this happens even when no su binary
        // was found.
        val rootSucceeded = root || awaitEnabled(appContext, wifi, onDiagnostic, "root")
        if (rootSucceeded) return true
        onDiagnostic(
            "car hotspot: could not be switched on automatically " +
                "(reflection=$reflection root=$root); keeping the previous behaviour of waiting for the car settings",
        )
        return false
    }

    private fun tryReflectionEnable(wifi: WifiManager, onDiagnostic: (String) -> Unit): Boolean {
        // A null configuration is still passed to the setter; only whether it could be read is
        // reported.
        val config = readApConfiguration(wifi)
        onDiagnostic("car hotspot: apConfiguration=${if (config == null) "unreadable" else "read"}")
        var accepted = false
        val error = runCatching {
            val method = WifiManager::class.java.getMethod(
                "setWifiApEnabled",
                WifiConfiguration::class.java,
                java.lang.Boolean.TYPE,
            )
            // A null or non-Boolean return counts as not accepted.
            accepted = method.invoke(wifi, config, true) as? Boolean ?: false
        }.exceptionOrNull()
        if (error == null) {
            onDiagnostic("car hotspot: setWifiApEnabled returned $accepted")
        } else {
            // Reflective invoke wraps the setter's own exception, so the underlying cause is
            // reported when there is one.
            val cause = error.cause ?: error
            onDiagnostic("car hotspot: setWifiApEnabled failed ${cause.javaClass.simpleName}: ${cause.message ?: "no message"}")
        }
        return accepted
    }

    @Suppress("DEPRECATION")
    private fun readApConfiguration(wifi: WifiManager): WifiConfiguration? =
        runCatching {
            WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(wifi) as? WifiConfiguration
        }.getOrNull()

    private fun tryRootEnable(onDiagnostic: (String) -> Unit): Boolean {
        // Only file existence is checked, in this order. With no match, the root stage returns
        // false without a diagnostic.
        val su = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su")
            .firstOrNull { runCatching { File(it).exists() }.getOrDefault(false) }
        if (su == null) return false
        onDiagnostic("car hotspot: trying root via $su")
        return runCatching {
            val process = ProcessBuilder(su, "-c", "svc wifi ap enable")
                .redirectErrorStream(true)
                .start()
            val finished = waitFor(process, ROOT_TIMEOUT_SECONDS * 1_000L)
            if (!finished) {
                // On timeout the process is destroyed and its output is never read.
                process.destroy()
                onDiagnostic("car hotspot: root command timed out")
                return false
            }
            // Standard error was merged into standard output, so this one read captures both once
            // the process has exited.
            val output = process.inputStream.bufferedReader().use { it.readText().trim() }
            onDiagnostic("car hotspot: root output=${output.ifEmpty { "empty" }}")
            true
        }.getOrElse { failure ->
            onDiagnostic("car hotspot: root command failed ${failure.javaClass.simpleName}")
            false
        }
    }

    /**
     * exitValue throws until the process ends, so a successful call means it finished.
     * Interruption restores the flag and counts as not finished.
     */
    private fun waitFor(process: Process, timeoutMillis: Long): Boolean {
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        while (System.nanoTime() < deadline) {
            if (runCatching { process.exitValue() }.isSuccess) return true
            try {
                Thread.sleep(ROOT_POLL_MILLIS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    private fun awaitEnabled(
        appContext: Context,
        wifi: WifiManager,
        onDiagnostic: (String) -> Unit,
        source: String,
    ): Boolean {
        val deadline = System.nanoTime() + ENABLE_TIMEOUT_MILLIS * 1_000_000L
        while (System.nanoTime() < deadline) {
            if (isEnabled(appContext, wifi)) {
                onDiagnostic("car hotspot: enabled after $source")
                return true
            }
            try {
                Thread.sleep(ENABLE_POLL_MILLIS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                // The interrupt flag is kept for the caller, and the stage is treated as failed.
                return false
            }
        }
        onDiagnostic("car hotspot: still off ${ENABLE_TIMEOUT_MILLIS}ms after $source")
        return false
    }

    /**
     * Enabling counts as on, so a switch still in progress ends the wait. If the reflective state
     * read fails, the result falls back to CarHotspotStatus, where anything other than true means
     * off.
     */
    private fun isEnabled(appContext: Context, wifi: WifiManager): Boolean {
        val state = runCatching {
            WifiManager::class.java.getMethod("getWifiApState").invoke(wifi) as? Int
        }.getOrNull()
        return when (state) {
            AP_STATE_ENABLED, AP_STATE_ENABLING -> true
            null -> CarHotspotStatus.isEnabled(appContext) == true
            else -> false
        }
    }

    /** Logs one attempt line. */
    fun logAttempt(message: String) {
        // Writes the message to the platform log at info level under this object's tag;
        // enableIfPossible reports only through its callback.
        Log.i(TAG, message)
    }
}
