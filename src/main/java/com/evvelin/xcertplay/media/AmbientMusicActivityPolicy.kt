package com.evvelin.xcertplay.media

/**
 * True when the renderer is active, the track is known to be playing and the
 * phone has not reported that playback stopped (an unknown phone state counts
 * as playing).
 */
internal fun carRhythmPlaying(
    rendererActive: Boolean,
    trackPlaying: Boolean?,
    phonePlaying: Boolean?
): Boolean =
    rendererActive && trackPlaying == true && phonePlaying != false
