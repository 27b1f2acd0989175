/*
 * Checks three media rules: the 16-band ambient analyzer, the dropout-driven buffer tuner and the
 * car rhythm predicate. `tone` builds 20 ms slices of 16-bit little-endian stereo PCM and passes
 * each slice to one shared analyzer, so the levels reflect every slice fed so far. The test then
 * checks which index of the returned levels is loudest against its place in `FREQUENCIES`.
 * `MediaBufferAutoTuner` is an object whose state outlives a single test, so its test resets it
 * before and after.
 */
package com.evvelin.xcertplay.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class MediaRulesTest {
    /**
     * Built for 48,000 Hz and 2 channels, matching what `tone` writes. It is one instance per
     * test, so history carries from slice to slice.
     */
    private val analyzer = AmbientMusicBandAnalyzer(48_000, 2)
    /**
     * Counts frames across `tone` calls so each slice continues the sine where the last one ended.
     * JUnit creates a fresh test instance per test method, so it starts at 0 in each test.
     */
    private var frame = 0

    /** 20 ms of a stereo tone, the right channel at half the left. */
    private fun tone(hz: Int): IntArray {
        // 960 frames × 2 channels × 2 bytes = 3,840 bytes, which is 20 ms at 48 kHz.
        val pcm = ByteArray(960 * 4)
        for (i in 0 until 960) {
            // An amplitude of 16,000 stays inside the signed 16-bit range, with headroom.
            val left = (16_000 * sin(2 * PI * hz * frame++ / 48_000)).toInt()
            for ((channel, value) in listOf(left, left / 2).withIndex()) {
                // Each sample is little-endian: the low byte goes at 4·i + 2·channel and the high
                // byte right after it. Channel 0 is left and channel 1 is right.
                pcm[4 * i + 2 * channel] = value.toByte()
                pcm[4 * i + 2 * channel + 1] = (value shr 8).toByte()
            }
        }
        return analyzer.analyze(pcm, 0, pcm.size)
    }

    /**
     * `maxBy` returns the first index when levels tie.
     */
    private fun loudest(levels: IntArray) = levels.indices.maxBy { levels[it] }

    @Test
    fun sixteenLevelsFollowTheTonesBand() {
        // Nothing is measured until 2,048 frames are in.
        assertArrayEquals(IntArray(16) { 1 }, tone(1_200))
        // The first call gave 960 frames. Four more bring the total to 4,800, so by the next call
        // the 2,048-frame threshold has long been passed.
        repeat(4) { tone(1_200) }
        val high = tone(1_200)
        assertEquals(16, high.size)
        assertEquals(AmbientMusicBandAnalyzer.FREQUENCIES.indexOf(1_200), loudest(high))
        // The tone's own band reaches the top level, 15, while the two outer bands stay below 4.
        assertEquals(15, high.max())
        assertTrue(high[0] < 4 && high[15] < 4)

        // The tone changes to 300 Hz. Six slices are fed before checking, giving the levels time
        // to follow.
        repeat(5) { tone(300) }
        val low = tone(300)
        assertEquals(AmbientMusicBandAnalyzer.FREQUENCIES.indexOf(300), loudest(low))
        assertTrue(low.all { it in 1..15 })
        // A slice that is out of range or shorter than a frame leaves the levels as they were.
        assertSame(low, analyzer.analyze(ByteArray(8), -1, 4))
        // Offset 6 plus length 4 reaches byte 10, which is past the 8-byte array.
        assertSame(low, analyzer.analyze(ByteArray(8), 6, 4))
        // Three bytes are less than one 4-byte stereo frame.
        assertSame(low, analyzer.analyze(ByteArray(8), 0, 3))
    }

    @Test
    fun bufferTunerRaisesOnceOnEnoughDropouts() {
        // The tuner is a singleton, so earlier tests could have left state behind.
        MediaBufferAutoTuner.reset()
        // Two dropouts over 5,000 ms do not raise the buffer. Neither do three dropouts over 0 ms.
        assertFalse(MediaBufferAutoTuner.reportDropouts(2, 5_000))
        assertFalse(MediaBufferAutoTuner.reportDropouts(3, 0))
        assertEquals(0, MediaBufferAutoTuner.suggestedMillis())
        // Three dropouts over 5,000 ms raise it, and the call returns true.
        assertTrue(MediaBufferAutoTuner.reportDropouts(3, 5_000))
        // Once raised, even more dropouts return false and the suggestion stays at 1,000 ms.
        assertFalse(MediaBufferAutoTuner.reportDropouts(9, 5_000))
        assertEquals(1_000, MediaBufferAutoTuner.suggestedMillis())
        MediaBufferAutoTuner.reset()
        assertEquals(0, MediaBufferAutoTuner.suggestedMillis())
    }

    @Test
    fun carRhythmPlaysOnlyForAPlayingTrackTheRendererShows() {
        // An unknown phone state (`null`) does not block the rhythm. An explicit `false`, an
        // unknown track state or an inactive renderer each do.
        assertTrue(carRhythmPlaying(rendererActive = true, trackPlaying = true, phonePlaying = null))
        assertFalse(carRhythmPlaying(rendererActive = true, trackPlaying = true, phonePlaying = false))
        assertFalse(carRhythmPlaying(rendererActive = true, trackPlaying = null, phonePlaying = true))
        assertFalse(carRhythmPlaying(rendererActive = false, trackPlaying = true, phonePlaying = true))
    }
}
