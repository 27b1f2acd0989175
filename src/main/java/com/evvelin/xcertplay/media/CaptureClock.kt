/*
 * Estimates the monotonic end time of each microphone read so frames inside that read can be
 * timestamped. Call read after each recorder read and before frameEndNs. read prefers the
 * recorder's timestamp and otherwise subtracts a fixed latency from the current time.
 */
package com.evvelin.xcertplay.media

import android.media.AudioRecord
import android.media.AudioTimestamp
import android.os.Build
import com.evvelin.xcertplay.compat.realSdkInt

/** Estimates when each microphone read ended, using the recorder timestamp when available. */
internal class CaptureClock(private val sampleRate: Int) {
    private val timestamp = if (realSdkInt() >= Build.VERSION_CODES.N) AudioTimestamp() else null
    private var samplesRead = 0L
    private var lastReadSamples = 0
    private var lastReadEndNs = 0L

    fun read(recorder: AudioRecord, samples: Int) {
        samplesRead += samples
        lastReadSamples = samples
        val systemTime = System.nanoTime()
        val hasTimestamp = timestamp?.let { stamp ->
            realSdkInt() >= Build.VERSION_CODES.N &&
                runCatching { recorder.getTimestamp(stamp, AudioTimestamp.TIMEBASE_MONOTONIC) == 0 }
                    .getOrDefault(false)
        } ?: false
        lastReadEndNs = if (hasTimestamp && timestamp!!.nanoTime > 0) {
            // Extrapolates from the stamped frame to the total samples read. For example, at 48000
            // Hz, 960 samples past framePosition add 20 ms.
            timestamp.nanoTime + (samplesRead - timestamp.framePosition) * 1_000_000_000L / sampleRate
        } else {
            systemTime - FALLBACK_LATENCY_NS
        }
    }

    fun frameEndNs(samplesIntoRead: Int): Long {
        // Counts the samples left in the read after the offset. An offset past the read clamps to
        // zero, so the read's end time is returned unchanged.
        val samplesAfter = (lastReadSamples - samplesIntoRead).coerceAtLeast(0)
        return lastReadEndNs - samplesAfter * 1_000_000_000L / sampleRate
    }

    private companion object { const val FALLBACK_LATENCY_NS = 20_000_000L }
}
