/*
 * Wraps a native Opus decoder held by a handle and built only through create, which returns null
 * if the library fails to load or creation fails. decode and close are synchronized on the
 * instance, so a decode never overlaps destruction. After close, decode returns null.
 */
package com.evvelin.xcertplay.media

import android.util.Log
import java.io.Closeable

class NativeOpusDecoder private constructor(private var handle: Long) : Closeable {
    val available get() = handle != 0L

    @Synchronized fun decode(packet: ByteArray): ByteArray? {
        if (!available) return null
        return runCatching { nativeDecode(handle, packet) }
            .onFailure { Log.w(TAG, "Software Opus decode failed", it) }
            .getOrNull()
    }

    @Synchronized override fun close() {
        val current = handle
        // Zeroing the handle first means a repeated close does nothing and later decodes return
        // null.
        handle = 0L
        if (current != 0L) nativeDestroy(current)
    }

    companion object {
        private const val TAG = "xcertplay-usb"

        fun create(sampleRate: Int, channels: Int): NativeOpusDecoder? {
            if (!loaded) return null
            val created = runCatching { nativeCreate(sampleRate, channels) }
                .onFailure { Log.w(TAG, "Software Opus decoder initialization failed", it) }
                .getOrDefault(0L)
            // A zero handle from the native side, or a thrown error, is treated as failure.
            return if (created != 0L) NativeOpusDecoder(created) else null
        }

        private val loaded by lazy {
            runCatching { System.loadLibrary("opus_microphone"); true }
                .onFailure { Log.w(TAG, "Software Opus library unavailable", it) }
                .getOrDefault(false)
        }

        @JvmStatic private external fun nativeCreate(sampleRate: Int, channels: Int): Long
        @JvmStatic private external fun nativeDecode(handle: Long, packet: ByteArray): ByteArray?
        @JvmStatic private external fun nativeDestroy(handle: Long)
    }
}
