/*
 * Decides whether two now-playing snapshots describe different tracks. A title change alone counts
 * only when elapsed time drops from over 15 seconds to under 3.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.CarPlayNowPlaying

internal fun albumTrackChanged(previous: CarPlayNowPlaying, next: CarPlayNowPlaying): Boolean {
    if (previous.artworkTransferId != next.artworkTransferId) return true
    if (
        previous.sourceApp.changed(next.sourceApp) ||
        previous.artist.changed(next.artist) ||
        previous.album.changed(next.album) ||
        previous.durationMillis.changed(next.durationMillis)
    ) {
        return true
    }
    val previousElapsed = previous.elapsedMillis
    val nextElapsed = next.elapsedMillis
    return previous.title != next.title &&
        previousElapsed != null &&
        previousElapsed > 15_000L &&
        nextElapsed != null &&
        nextElapsed < 3_000L
}

/**
 * A null previous value never counts as a change, so a field that only now gains a value does not
 * mark a new track.
 */
private fun Any?.changed(next: Any?): Boolean = this != null && this != next
