/*
 * Lets callers request and abandon audio focus the same way on every API level. From Android 8,
 * one AudioFocusRequest carries the gain, attributes, listener and handler. Before Android 8, the
 * deprecated listener calls take the gain and the music stream, and the attributes and handler go
 * unused.
 */
package com.evvelin.xcertplay.compat

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler

/** An audio focus request: AudioFocusRequest from Android 8, the stream-type calls before it. */
class AudioFocusRequestCompat(
    private val gain: Int,
    private val attributes: AudioAttributes,
    private val listener: AudioManager.OnAudioFocusChangeListener,
    private val handler: Handler,
) {
    /**
     * Built once in the constructor, so abandon passes the same request object that request used.
     * Null below API 26, which picks the legacy branch in both methods.
     */
    private val request: AudioFocusRequest? =
        if (realSdkInt() >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(gain)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(listener, handler)
                .build()
        } else {
            null
        }

    fun request(manager: AudioManager): Int =
        if (request != null) {
            manager.requestAudioFocus(request)
        } else {
            // AudioAttributes.getVolumeControlStream is Android 8 too: older focus goes by the music stream.
            @Suppress("DEPRECATION")
            manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, gain)
        }

    fun abandon(manager: AudioManager): Int =
        if (request != null) {
            manager.abandonAudioFocusRequest(request)
        } else {
            // On the legacy path, the listener is what tells the manager which focus request to
            // drop.
            @Suppress("DEPRECATION")
            manager.abandonAudioFocus(listener)
        }
}
