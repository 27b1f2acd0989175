package com.evvelin.xcertplay.media

import android.media.AudioAttributes
import android.util.Log

internal object LegacyAudioFallback {
    private const val TAG = "xcertplay-usb"

    fun <T> build(
        createLegacy: () -> T?,
        isInitialized: (T) -> Boolean,
        release: (T) -> Unit,
        createFallback: () -> T,
    ): T {
        // A constructor that throws is treated like one returning null, so the fallback gets built
        // instead.
        val legacy = try { createLegacy() } catch (e: RuntimeException) { null }
        if (legacy != null) {
            if (isInitialized(legacy)) return legacy
            // An object that failed to initialize is released before the fallback is created.
            release(legacy)
        }
        return createFallback()
    }

    /**
     * Builds attributes pinned to the given legacy stream type (1-10). Returns null
     * when the type is out of range or rejected, leaving routing to the usage.
     */
    fun attributes(streamType: Int): AudioAttributes? {
        if (streamType !in 1..10) return null
        return try {
            AudioAttributes.Builder().setLegacyStreamType(streamType).build()
        } catch (e: Exception) {
            Log.w(TAG, "legacy audio stream $streamType rejected; keeping usage routing", e)
            null
        }
    }
}
