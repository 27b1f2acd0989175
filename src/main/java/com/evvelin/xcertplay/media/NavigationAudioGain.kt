/*
 * Clamps a dB attenuation to -20..0, converts it to linear gain, and scales little-endian 16-bit
 * PCM in place.
 */
package com.evvelin.xcertplay.media

import kotlin.math.pow
import kotlin.math.roundToInt

/** Attenuation for navigation audio, in dB. */
internal object NavigationAudioGain {
    const val MIN_DB = -20
    const val MAX_DB = 0

    fun clamp(db: Int): Int = db.coerceIn(MIN_DB, MAX_DB)

    fun linear(db: Int): Float = 10.0.pow(clamp(db) / 20.0).toFloat()

    fun scalePcm16(data: ByteArray, offset: Int, length: Int, db: Int) {
        val gain = linear(db)
        // 0 dB gives gain 1, leaving data untouched.
        if (gain >= 1f) return
        // Masking the low bit skips an odd trailing byte: length 7 scales three samples.
        val end = offset + (length and 1.inv())
        var i = offset
        while (i < end) {
            val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xff)).toFloat()
            val scaled = (sample * gain).roundToInt()
            data[i] = scaled.toByte()
            data[i + 1] = (scaled ushr 8).toByte()
            i += 2
        }
    }
}
