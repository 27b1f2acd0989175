/*
 * Asks the platform to raise the calling thread to urgent-audio priority, logs the outcome with
 * the caller's role, and returns whether the request was accepted without throwing.
 */
package com.evvelin.xcertplay.media

import android.os.Process
import android.util.Log

internal object AudioThreadPriority {
    private const val TAG = "DiPlay-AudioPriority"

    fun apply(role: String): Boolean =
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            Log.i(TAG, "thread priority=URGENT_AUDIO role=$role")
            true
        } catch (failure: Throwable) {
            Log.w(
                TAG,
                "thread priority request failed role=$role error=${failure.javaClass.simpleName}",
            )
            false
        }
}
