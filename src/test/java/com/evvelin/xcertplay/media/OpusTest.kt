/*
 * Runs under Robolectric and checks the Opus pieces. First it round-trips 20 ms mono 16-bit frames
 * at 48 kHz through `NativeOpusEncoder` and `NativeOpusDecoder`, comparing loudness. Then it
 * checks that bad lengths, bad rates, bad packets and use after `close` give empty or null results
 * instead of throwing. Last, it registers codecs with `ShadowMediaCodecList` and checks that
 * `OpusDecoderSupport` only counts a decoder entry.
 */
package com.evvelin.xcertplay.media

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class OpusTest {
    @Test
    fun twentyMillisecondFrameDecodesToTheSameLength() {
        // Encoder support is confirmed before `create`; the `!!` that follows relies on it.
        assertTrue(OpusEncoderSupport.isAvailable())
        val encoder = NativeOpusEncoder.create(64_000)!!
        // Sample rate 48,000 with 1 channel, matching the mono frames from `tone`.
        val decoder = NativeOpusDecoder.create(48_000, 1)!!
        var decoded = ByteArray(0)
        // A 440 Hz tone, 20 ms a frame; the codec's lookahead is passed after the first frames.
        for (frame in 0 until 5) {
            // Each frame starts at sample `frame × 960`, so the five frames form one continuous
            // tone.
            val pcm = tone(frame * FRAME_SAMPLES)
            val packets = encoder.encode(pcm)
            // One 20 ms frame in gives exactly one packet out.
            assertEquals(1, packets.size)
            decoded = decoder.decode(packets[0])!!
            // 960 mono samples × 2 bytes = 1,920 bytes in and out.
            assertEquals(pcm.size, decoded.size)
        }
        // The comparison uses the last decoded frame, the fifth, which is past the start-up
        // lookahead. Its RMS must be within 20% of the input's. For an amplitude of 8,000 the RMS
        // is about 5,657, so the tolerance is about 1,131.
        assertEquals(rms(tone(0)), rms(decoded), 0.2 * rms(tone(0)))
        encoder.close()
        decoder.close()
    }

    @Test
    fun nativeErrorPathsGiveNothing() {
        val encoder = NativeOpusEncoder.create(1_000)!!
        // 50 samples is no Opus frame length.
        assertTrue(encoder.encode(ByteArray(100)).isEmpty())
        // With the `1_000` argument the encoder still yields a single packet for a full 960-sample
        // frame. That packet is kept for the decoder checks below.
        val packet = encoder.encode(tone(0)).single()
        encoder.close()
        // A second `close` must not throw.
        encoder.close()
        // After `close`, `encode` returns an empty list instead of failing.
        assertTrue(encoder.encode(tone(0)).isEmpty())

        // 44.1 kHz is no Opus rate; a stereo decoder gives both channels of a mono packet.
        assertNull(NativeOpusDecoder.create(44_100, 1))
        val stereo = NativeOpusDecoder.create(48_000, 2)!!
        // 960 samples × 2 channels × 2 bytes = 3,840 bytes.
        assertEquals(FRAME_SAMPLES * 4, stereo.decode(packet)!!.size)
        // Three 0xff bytes are not a decodable packet, so `decode` returns null.
        assertNull(stereo.decode(byteArrayOf(0xff.toByte(), 0xff.toByte(), 0xff.toByte())))
        stereo.close()
        // `available` turns false once the decoder is closed, and `decode` then returns null.
        assertFalse(stereo.available)
        assertNull(stereo.decode(packet))
    }

    @Test
    fun decoderSupportCountsOnlyPlatformOpusDecoders() {
        // Only an encoder entry is registered at this point, so no decoder can be found.
        ShadowMediaCodecList.addCodec(codec("c2.test.opus.encoder", encoder = true))
        assertFalse(OpusDecoderSupport.isAvailable())
        // The platform reads its codec list once: reset clears it.
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(codec("c2.test.opus.encoder", encoder = true))
        // With a decoder entry added, support is reported.
        ShadowMediaCodecList.addCodec(codec("c2.test.opus.decoder", encoder = false))
        assertTrue(OpusDecoderSupport.isAvailable())
    }

    /**
     * Builds a shadow codec entry whose capabilities offer 48 kHz mono audio under the MIME text
     * "AUDIO/OPUS". The entry is flagged as encoder or decoder.
     */
    private fun codec(name: String, encoder: Boolean) =
        MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsEncoder(encoder)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat("AUDIO/OPUS", 48_000, 1))
                    .setIsEncoder(encoder)
                    // Without its required features the codec is not a regular one.
                    .setRequiredFeatures(arrayOf())
                    .build(),
            ).build()

    /**
     * Produces one 20 ms mono frame of a 440 Hz tone at amplitude 8,000, as 1,920 little-endian
     * bytes. `start` is the absolute sample index, so consecutive calls join without a phase jump.
     */
    private fun tone(start: Int) = ByteArray(FRAME_SAMPLES * 2).also { pcm ->
        for (i in 0 until FRAME_SAMPLES) {
            val value = (8_000 * sin(2 * PI * 440 * (start + i) / 48_000)).toInt()
            pcm[2 * i] = value.toByte()
            pcm[2 * i + 1] = (value shr 8).toByte()
        }
    }

    private fun rms(pcm: ByteArray): Double {
        var sum = 0.0
        for (i in 0 until pcm.size / 2) {
            // The high byte stays signed so the shift carries the sign, while the low byte is
            // masked to 0–255. For example, bytes 0x18 then 0xFC give (−4 shl 8) or 24 = −1,000.
            val value = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toDouble()
            sum += value * value
        }
        return sqrt(sum / (pcm.size / 2))
    }

    private companion object {
        /**
         * 960 samples at 48,000 Hz is 20 ms.
         */
        const val FRAME_SAMPLES = 960
    }
}
