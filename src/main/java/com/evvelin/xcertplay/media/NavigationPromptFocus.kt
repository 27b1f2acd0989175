/*
 * Holds transient may-duck audio focus while navigation prompts duck other audio, and releases it
 * from a main-looper timer. onDuck requests focus only when none is held and re-arms a long
 * timeout. onUnduck replaces that with a short release delay, and close releases at once and makes
 * every later call a no-op. The public methods synchronize on the instance, and posted release
 * tasks take the same lock and act only if they are still the pending task.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvelin.xcertplay.compat.AudioFocusRequestCompat

/** Holds transient may-duck audio focus around navigation prompts. */
internal class NavigationPromptFocus(
    context: Context?,
    private val promptFocusEnabled: Boolean,
    private val audioFocusEnabled: Boolean,
    private val attributes: () -> AudioAttributes,
    private val report: (String) -> Unit = {},
    private val releaseDelayMillis: Long = RELEASE_DELAY_MILLIS,
    private val timeoutMillis: Long = TIMEOUT_MILLIS
) {
    private val manager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // Created on first use and bound to the main looper, so focus callbacks and delayed releases
    // run on the main thread.
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var request: AudioFocusRequestCompat? = null
    private var pendingRelease: Runnable? = null
    private var closed = false
    private var skipReported = false

    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        runCatching { report("Audio: navigation prompt focus change=$change") }
    }

    @Synchronized
    fun onDuck() {
        if (closed) return
        if (!promptFocusEnabled) return
        if (!audioFocusEnabled) {
            // The skip is reported at most once per instance, however many ducks arrive.
            if (!skipReported) {
                skipReported = true
                runCatching { report("Audio: navigation prompt focus skipped audioFocus=off") }
            }
            return
        }
        val owner = manager ?: return
        // Repeated ducks while focus is held make no new request; they only push the timeout back,
        // so focus is released 30 seconds after the last duck if no unduck arrives.
        if (request == null && !requestFocus(owner)) return
        scheduleRelease(reason = "timeout", delayMillis = timeoutMillis)
    }

    @Synchronized
    fun onUnduck() {
        if (closed || request == null) return
        scheduleRelease(reason = "unduck", delayMillis = releaseDelayMillis)
    }

    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        release(reason = "closed")
    }

    private fun requestFocus(owner: AudioManager): Boolean {
        val requestedAttributes = attributes()
        val candidate = AudioFocusRequestCompat(
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            requestedAttributes,
            listener,
            handler
        )
        // A thrown request counts as failed. The candidate is then abandoned and request stays
        // null, so the next duck tries again.
        val result = runCatching { candidate.request(owner) }.getOrDefault(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) {
            request = candidate
        } else {
            runCatching { candidate.abandon(owner) }
        }
        val message = "Audio: navigation prompt focus requested gain=3 usage=${requestedAttributes.usage} " +
            "contentType=${requestedAttributes.contentType} granted=$result"
        Log.i(TAG, message)
        runCatching { report(message) }
        return granted
    }

    private fun scheduleRelease(reason: String, delayMillis: Long) {
        cancelRelease()
        val task = object : Runnable {
            override fun run() {
                synchronized(this@NavigationPromptFocus) {
                    // The identity check makes a task that was superseded, or that was already
                    // running when it was cancelled, do nothing once it gets the lock.
                    if (pendingRelease === this) release(reason)
                }
            }
        }
        pendingRelease = task
        handler.postDelayed(task, delayMillis)
    }

    private fun cancelRelease() {
        pendingRelease?.let(handler::removeCallbacks)
        pendingRelease = null
    }

    private fun release(reason: String) {
        cancelRelease()
        // With no focus held this only clears the timer, and nothing is logged.
        val current = request ?: return
        request = null
        // The result is null when there is no audio manager or when abandon throws.
        val result = manager?.let { owner -> runCatching { current.abandon(owner) }.getOrNull() }
        val message = "Audio: navigation prompt focus released reason=$reason result=$result"
        Log.i(TAG, message)
        runCatching { report(message) }
    }

    companion object {
        const val TAG = "DiPlay-AudioFocus"
        const val RELEASE_DELAY_MILLIS = 1_000L
        const val TIMEOUT_MILLIS = 30_000L
    }
}
