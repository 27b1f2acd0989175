package com.evvelin.xcertplay

import android.media.MediaCodecList
import android.os.Build

/**
 * Decides whether a requested HEVC stream has a usable video decoder on this device.
 *
 * A hardware decoder always qualifies; a software one only when software decoding was chosen.
 */
internal object HevcSupport {

    /** One installed HEVC decoder, identified by name and by whether it is hardware accelerated. */
    internal data class Decoder(val name: String, val hardware: Boolean)

    /**
     * Whether HEVC is requested and a fitting decoder exists.
     *
     * @param requested HEVC was requested.
     * @param softwareChosen Software decoding was chosen, so any HEVC decoder is enough.
     * @param decoders The decoders found for HEVC playback.
     */
    fun usable(requested: Boolean, softwareChosen: Boolean, decoders: List<Decoder>): Boolean {
        /**
         * Without a request the answer is false, even when a hardware decoder exists.
         */
        if (!requested) return false
        /**
         * A software-only list gives true only when software decoding was chosen; an empty list
         * always gives false.
         */
        return decoders.any { it.hardware } || (softwareChosen && decoders.isNotEmpty())
    }

    /**
     * Every installed decoder able to play HEVC, marked hardware where the device reports it.
     *
     * Before API 29 the known software codec name prefixes decide.
     */
    fun decoders(): List<Decoder> = runCatching {
        // Any failure while listing codecs gives an empty list, so usable() returns false.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals("video/hevc", ignoreCase = true) } }
            .map {
                Decoder(
                    name = it.name,
                    hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        it.isHardwareAccelerated
                    } else {
                        // Names with these platform software prefixes count as software; every
                        // other name counts as hardware.
                        !it.name.startsWith("OMX.google.") && !it.name.startsWith("c2.android.")
                    }
                )
            }
    }.getOrDefault(emptyList())
}
