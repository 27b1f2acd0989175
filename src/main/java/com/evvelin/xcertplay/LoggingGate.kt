/*
 * Holds a process-wide debug-logging flag, on until init loads the saved setting.
 */
package com.evvelin.xcertplay

import android.content.Context

object LoggingGate {
    @Volatile
    var enabled: Boolean = true
        private set

    fun init(context: Context) {
        enabled = AirPlayPersistence.loadDebugLogsEnabled(context)
    }
}
