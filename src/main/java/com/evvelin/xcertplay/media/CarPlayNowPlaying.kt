package com.evvelin.xcertplay.media

/** What the iPhone reports as now playing. */
data class CarPlayNowPlaying(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val sourceApp: String? = null,
    val durationMillis: Long? = null,
    val elapsedMillis: Long? = null,
    val artworkTransferId: Int? = null,
)
