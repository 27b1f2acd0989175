/*
 * Reports Opus encoding as available when the platform lists an audio/opus encoder or the bundled
 * native encoder can be created.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodecList
import android.os.Build
import com.evvelin.xcertplay.compat.realSdkInt

object OpusEncoderSupport {
    /**
     * The native probe builds and closes an encoder, and it runs only when no platform encoder is
     * found.
     */
    fun isAvailable(): Boolean = hasPlatformEncoder() || NativeOpusEncoder.isAvailable

    private fun hasPlatformEncoder(): Boolean = runCatching {
        if (realSdkInt() < Build.VERSION_CODES.LOLLIPOP) return@runCatching false
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .any { info ->
                info.isEncoder && info.supportedTypes.any { it.equals("audio/opus", ignoreCase = true) }
            }
    }.getOrDefault(false)
}
