/*
 * Reports whether the platform lists a MediaCodec decoder for audio/opus, matching the type
 * case-insensitively. Any exception while querying counts as unavailable.
 */
package com.evvelin.xcertplay.media

import android.media.MediaCodecList
import android.os.Build
import com.evvelin.xcertplay.compat.realSdkInt

object OpusDecoderSupport {
    fun isAvailable(): Boolean = runCatching {
        if (realSdkInt() >= Build.VERSION_CODES.Q) {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals("audio/opus", ignoreCase = true) }
            }
        } else if (realSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Q, the codec list is walked by index with the deprecated static accessors.
            @Suppress("DEPRECATION")
            (0 until MediaCodecList.getCodecCount()).any { index ->
                val info = MediaCodecList.getCodecInfoAt(index)
                !info.isEncoder && info.supportedTypes.any { it.equals("audio/opus", ignoreCase = true) }
            }
        } else {
            // Before Lollipop, no platform decoder is reported.
            false
        }
    }.getOrDefault(false)
}
