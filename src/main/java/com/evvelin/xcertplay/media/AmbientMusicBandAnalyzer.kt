package com.evvelin.xcertplay.media

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Turns decoded PCM16 frames into 16 peak-normalized display levels (`1..15`).
 *
 * Each band is a second-order Goertzel magnitude at one of [FREQUENCIES] over
 * the newest 2,048 mono-mixed frames, recomputed every 1,920 frames. Levels are
 * scaled over a fixed 36 dB range below a slowly decaying peak.
 */
internal class AmbientMusicBandAnalyzer(
    private val sampleRate: Int,
    private val channels: Int
) {
    companion object {
        const val BAND_COUNT = 16
        const val MAX_LEVEL = 15

        /** Center frequencies of the bands, in Hz. */
        val FREQUENCIES = intArrayOf(40, 80, 120, 200, 250, 300, 400, 500, 600, 700, 800, 900, 1_200, 1_600, 1_800, 3_500)

        private const val WINDOW_FRAMES = 2_048
        private const val ANALYSIS_FRAMES = 1_920

        // Normalization span below the decaying peak, and the peak's decay per analysis.
        private const val RANGE_DB = 36.0
        private const val PEAK_DECAY_DB = 0.16
        private const val SILENCE_DB = -80.0
    }

    private val ring = DoubleArray(WINDOW_FRAMES)
    private var next = 0
    private var filled = 0
    private var framesSinceAnalysis = 0
    private var envelopeDb = SILENCE_DB
    /**
     * Goertzel coefficient 2·cos(2πf/fs); at 48 kHz and 40 Hz this is about 1.99993. A zero or
     * negative rate is clamped to 1 to avoid division by zero.
     */
    private val coefficients = DoubleArray(FREQUENCIES.size) { band ->
        2.0 * cos(2.0 * PI * FREQUENCIES[band] / sampleRate.coerceAtLeast(1))
    }
    private var last = IntArray(BAND_COUNT) { 1 }

    fun analyze(data: ByteArray, offset: Int, length: Int): IntArray {
        val channelCount = channels.coerceAtLeast(1)
        val bytesPerFrame = channelCount * 2
        // Rejects negative offsets, slices too short for one frame and slices past the array end,
        // returning the previous levels unchanged.
        if (offset < 0 || length < bytesPerFrame || offset > data.size - length) {
            return last
        }
        var index = offset
        var addedFrames = 0
        // A trailing partial frame is ignored.
        while (index + bytesPerFrame <= offset + length) {
            var sum = 0.0
            for (channel in 0 until channelCount) {
                val byteIndex = index + channel * 2
                // Little-endian PCM16: the low byte is masked, and the high byte keeps its sign so
                // toShort yields -32768..32767.
                val sample = ((data[byteIndex].toInt() and 0xff) or
                        (data[byteIndex + 1].toInt() shl 8)).toShort()
                sum += sample.toDouble() / 32768.0
            }
            // Channels are averaged to mono, so the value stays within -1..1.
            ring[next] = sum / channelCount
            next = (next + 1) % WINDOW_FRAMES
            if (filled < WINDOW_FRAMES) {
                filled++
            }
            addedFrames++
            index += bytesPerFrame
        }
        framesSinceAnalysis += addedFrames
        // No levels are computed until the window holds 2,048 frames; after that, a fresh analysis
        // runs about every 1,920 frames, which is 40 ms at 48 kHz.
        if (filled >= WINDOW_FRAMES && framesSinceAnalysis >= ANALYSIS_FRAMES) {
            framesSinceAnalysis = 0
            last = levels()
        }
        return last
    }

    private fun levels(): IntArray {
        val block = DoubleArray(BAND_COUNT)
        var blockPeak = SILENCE_DB
        for (band in block.indices) {
            block[band] = bandDb(band).coerceAtLeast(SILENCE_DB)
            if (block[band] > blockPeak) blockPeak = block[band]
        }
        // Follow louder blocks at once, otherwise decay the peak slowly.
        envelopeDb = max(blockPeak, envelopeDb - PEAK_DECAY_DB)
        // Within 6 dB of the -80 dB floor, all bars show level 1.
        if (envelopeDb <= SILENCE_DB + 6.0) {
            // Peak barely above the silence floor: show idle bars.
            return IntArray(BAND_COUNT) { 1 }
        }
        val floorDb = envelopeDb - RANGE_DB
        // Linear map over 36 dB: a band 18 dB below the peak gives (0.5 × 14) + 1 = 8; the peak
        // band gives 15.
        return IntArray(BAND_COUNT) { band ->
            ((block[band] - floorDb) / RANGE_DB)
                .coerceIn(0.0, 1.0)
                .times(MAX_LEVEL - 1)
                .toInt() + 1
        }
    }

    /** dBFS magnitude of one bin (doubled Goertzel magnitude over the ring). */
    private fun bandDb(band: Int): Double {
        val coefficient = coefficients[band]
        var s1 = 0.0
        var s2 = 0.0
        // Goertzel needs frames oldest first, so the walk starts at next and wraps.
        var idx = next // the ring is full here, so next is the oldest frame
        repeat(WINDOW_FRAMES) {
            val s = ring[idx] + coefficient * s1 - s2
            idx++
            if (idx == WINDOW_FRAMES) idx = 0
            s2 = s1
            s1 = s
        }
        val power = squaredMagnitude(s1, s2, coefficient)
        // The 1e-9 keeps log10 finite on silence. The factor 2/N scales a full-scale sine to about
        // 0 dBFS.
        return 20.0 * log10(2.0 * sqrt(power) / WINDOW_FRAMES + 1e-9)
    }

    // Squared Goertzel magnitude of one bin, kept non-negative.
    private fun squaredMagnitude(s1: Double, s2: Double, coefficient: Double): Double {
        val value = s1 * s1 + s2 * s2 - coefficient * s1 * s2
        // abs guards against a tiny negative value from rounding before sqrt.
        return abs(value)
    }
}
