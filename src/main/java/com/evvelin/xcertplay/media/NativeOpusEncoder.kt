/*
 * Builds a native Opus encoder through create, which clamps the bitrate and returns null when the
 * library or native setup fails. encode and close are synchronized. Any encode failure is logged
 * and returned as an empty list.
 */
package com.evvelin.xcertplay.media

import android.util.Log
import java.io.Closeable

/** Software Opus encoder backed by the bundled native library. */
internal class NativeOpusEncoder private constructor(private var handle: Long) : Closeable {
    val available get() = handle != 0L

    @Synchronized fun encode(pcm: ByteArray): List<ByteArray> {
        if (!available) return emptyList()
        return runCatching {
            // Each call yields at most one packet, and a null native result becomes an empty list.
            nativeEncode(handle, pcm)?.let(::listOf).orEmpty()
        }.onFailure { Log.w(TAG, "Native Opus encode failed", it) }
            .getOrDefault(emptyList())
    }

    @Synchronized override fun close() {
        val h = handle; handle = 0L
        if (h != 0L) nativeDestroy(h)
    }

    companion object {
        private const val TAG = "xcertplay-usb"
        private const val DEFAULT_COMPLEXITY = 3

        /**
         * Every read creates and closes a 48 kbps probe encoder, so each check costs a native
         * setup.
         */
        val isAvailable: Boolean get() = create(48_000)?.use { it.available } == true

        fun create(bitrate: Int): NativeOpusEncoder? {
            if (!loaded) return null
            return runCatching {
                // For example, 200000 is clamped to 128000 and 1000 is raised to 6000.
                nativeCreate(bitrate.coerceIn(6_000, 128_000), DEFAULT_COMPLEXITY)
            }.onFailure { Log.w(TAG, "Software Opus initialization failed", it) }
                .getOrDefault(0L)
                .takeIf { it != 0L }
                ?.let(::NativeOpusEncoder)
        }

        private val loaded by lazy {
            runCatching { System.loadLibrary("opus_microphone"); true }
                .onFailure { Log.w(TAG, "Software Opus library unavailable", it) }
                .getOrDefault(false)
        }

        @JvmStatic private external fun nativeCreate(bitrate: Int, complexity: Int): Long

        @JvmStatic private external fun nativeEncode(handle: Long, pcm: ByteArray): ByteArray?

        @JvmStatic private external fun nativeDestroy(handle: Long)
    }
}
