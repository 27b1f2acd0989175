/*
 * Holds the latest now-playing snapshot on the main thread. publish can be called from any thread;
 * it posts to the main looper, rebuilds the snapshot there and notifies each listener. observe
 * must run on the main thread, and it replays the current snapshot at once. trackChanged decides
 * when changedAt and revision advance.
 */
package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.media.CarPlayNowPlaying

/** Latest track state for the cluster overlay, replayed to each new observer. */
object ClusterMusicState {
    data class Snapshot(
        val info: CarPlayNowPlaying = CarPlayNowPlaying(),
        val artwork: Bitmap? = null,
        val changedAt: Long = 0L,
        val revision: Long = 0L,
    )

    private val main = Handler(Looper.getMainLooper())
    private val listeners = linkedSetOf<(Snapshot) -> Unit>()
    private var state = Snapshot()

    fun publish(info: CarPlayNowPlaying, artwork: Bitmap?) {
        main.post {
            val trackChanged = trackChanged(state.info, info)
            val hasIdentity = !info.title.isNullOrBlank() || !info.artist.isNullOrBlank()
            val nextArtwork = if (hasIdentity) {
                // If the update has no artwork, the previous bitmap is reused unless it has been
                // recycled.
                artwork ?: state.artwork?.takeIf { !it.isRecycled }
            } else {
                // Without a title or artist, no artwork is kept.
                null
            }
            // Updates to the same track keep the old changedAt and revision, so revision counts
            // only track changes.
            state = Snapshot(info, nextArtwork, if (trackChanged) SystemClock.elapsedRealtime() else state.changedAt, state.revision + if (trackChanged) 1 else 0)
            // Iterates a copy so that a listener can unsubscribe during notification.
            listeners.toList().forEach { it(state) }
        }
    }

    fun observe(listener: (Snapshot) -> Unit): () -> Unit {
        check(Looper.myLooper() == Looper.getMainLooper())
        listeners += listener
        listener(state)
        return { listeners -= listener }
    }

    /**
     * Duration counts only when both sides know it, so a duration arriving later (null to 180000)
     * does not count as a new track.
     */
    fun trackChanged(old: CarPlayNowPlaying, next: CarPlayNowPlaying) =
        old.title != next.title || old.artist != next.artist || old.album != next.album ||
            old.sourceApp != next.sourceApp || old.durationMillis != null && next.durationMillis != null &&
            old.durationMillis != next.durationMillis
}
