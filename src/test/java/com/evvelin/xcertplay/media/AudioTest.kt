/*
 * Robolectric tests of the navigation audio helpers. NavigationPromptFocus takes transient ducking
 * focus on duck and gives it back after unduck, close or a timeout, sending each step to a report
 * callback. NavigationAudioGain scales 16-bit PCM, and navigationRouteAttributes and
 * LegacyAudioFallback pick attributes and tracks. CaptureClock, AudioThreadPriority and
 * ParkingOutput cover capture timing, thread priority and an output surface. The focus tests move
 * the paused main looper's clock with idle, so delayed releases run only when the test advances
 * time.
 */
package com.evvelin.xcertplay.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Looper
import android.os.Process
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Collects the lines reported by every NavigationPromptFocus built in one test.
     */
    private val reports = ArrayList<String>()

    /**
     * The constructor takes prompt focus before audio focus, the reverse of this helper's
     * parameter order.
     */
    private fun focus(audioFocusEnabled: Boolean = true, promptFocusEnabled: Boolean = true) =
        NavigationPromptFocus(context, promptFocusEnabled, audioFocusEnabled, { navigationRouteAttributes(0) }, reports::add)

    /**
     * idleFor advances the main looper's clock and runs the tasks due by then.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun duckTakesTransientFocusAndUnduckOrCloseGivesItBack() {
        val prompts = focus()
        // A duck requests GAIN_TRANSIENT_MAY_DUCK with navigation guidance usage.
        prompts.onDuck()
        val held = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, held.focusGain)
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE, held.audioAttributes.usage)

        prompts.onUnduck()
        // unduck releases the focus after a delay of more than 900 ms and at most 1100 ms, not at
        // once.
        idle(900)
        assertNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
        idle(200)
        assertSame(held, shadowOf(audio).lastAbandonedAudioFocusRequest)

        prompts.onDuck()
        val again = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        // close releases the focus at once, without waiting.
        prompts.close()
        assertSame(again, shadowOf(audio).lastAbandonedAudioFocusRequest)
        // After close, a duck requests nothing: the last request is still the earlier one.
        prompts.onDuck()
        assertSame(again, shadowOf(audio).lastAudioFocusRequest.audioFocusRequest)
        // The report ends with the reason and the abandon result; 1 is AUDIOFOCUS_REQUEST_GRANTED.
        assertTrue(reports.last(), reports.last().endsWith("reason=closed result=1"))
    }

    @Test
    fun focusRulesAcrossTimeoutRefusalAndSettings() {
        // A lost unduck: the focus goes after the 30 s timeout; a second duck keeps the one request.
        val prompts = focus()
        prompts.onDuck()
        val held = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        // The second duck at 20 s reuses the held request and restarts the 30 s timeout. Nothing
        // is released at 49 s, and the release comes at 50 s, 30 s after the second duck.
        idle(20_000)
        prompts.onDuck()
        assertSame(held, shadowOf(audio).lastAudioFocusRequest.audioFocusRequest)
        idle(29_000)
        assertNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
        idle(1_000)
        assertSame(held, shadowOf(audio).lastAbandonedAudioFocusRequest)
        assertTrue(reports.last().contains("reason=timeout"))

        // A refused request is abandoned at once and leaves nothing for unduck to release.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        // setNextFocusRequestResponse makes the next request fail, and that request is abandoned
        // right away.
        prompts.onDuck()
        val refused = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        assertSame(refused, shadowOf(audio).lastAbandonedAudioFocusRequest)
        reports.clear()
        // No report follows, because no release was pending for unduck.
        prompts.onUnduck()
        idle(2_000)
        assertTrue(reports.isEmpty())

        // With audio focus off the skip is told once; with prompt focus off nothing happens.
        val skipped = focus(audioFocusEnabled = false)
        // The second duck with audio focus off reports nothing more.
        skipped.onDuck()
        skipped.onDuck()
        assertEquals(listOf("Audio: navigation prompt focus skipped audioFocus=off"), reports)
        // With prompt focus off, or with a null context, duck requests nothing: the last request
        // is still the refused one. The null-context constructor omits the report sink.
        focus(promptFocusEnabled = false).onDuck()
        NavigationPromptFocus(null, true, true, { navigationRouteAttributes(0) }).onDuck()
        assertSame(refused, shadowOf(audio).lastAudioFocusRequest.audioFocusRequest)
    }

    @Test
    fun gainScalesPcm16InPlace() {
        // -20 dB is a tenth; little-endian samples 1000, -32768 and 32767, then an odd byte left alone.
        val pcm = byteArrayOf(0x7f, 0xe8.toByte(), 0x03, 0x00, 0x80.toByte(), 0xff.toByte(), 0x7f, 0x55)
        // The region starts at offset 1 and spans 7 bytes: three samples and the trailing 0x55,
        // with byte 0 outside. A -30 request scales by a tenth, as -20 dB does. Results round to
        // nearest: 32767 becomes 3277 (0x0ccd) and -32768 becomes -3277 (0xf333).
        NavigationAudioGain.scalePcm16(pcm, 1, 7, -30)
        assertArrayEquals(byteArrayOf(0x7f, 100, 0, 0x33, 0xf3.toByte(), 0xcd.toByte(), 0x0c, 0x55), pcm)
        val unchanged = byteArrayOf(1, 2, 3, 4)
        // A positive gain of 5 leaves the samples as they were.
        NavigationAudioGain.scalePcm16(unchanged, 0, 4, 5)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), unchanged)
        // linear(-6) is 10^(-6/20), about 0.5012.
        assertEquals(0.5012, NavigationAudioGain.linear(-6).toDouble(), 1e-4)
    }

    @Test
    fun routeAttributesAndLegacyFallback() {
        // A legacy navigation channel pins the stream; none falls back to navigation speech.
        assertEquals(AudioManager.STREAM_ALARM, navigationRouteAttributes(AudioManager.STREAM_ALARM).volumeControlStream)
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, navigationRouteAttributes(11).contentType)
        // attributes(0) is null.
        assertNull(LegacyAudioFallback.attributes(0))

        val released = ArrayList<String>()
        // build takes the legacy maker, a readiness test, a release for rejected tracks and a
        // fallback maker.
        fun build(legacy: () -> String?) =
            LegacyAudioFallback.build(legacy, { it == "ready" }, { released += it }, { "fallback" })
        assertEquals("ready", build { "ready" })
        assertEquals("fallback", build { "broken" })
        assertEquals("fallback", build { null })
        assertEquals("fallback", build { throw IllegalStateException("no track") })
        // Only a track that exists but fails the readiness test is released. A null or a thrown
        // exception leaves nothing to release.
        assertEquals(listOf("broken"), released)
    }

    @Test
    fun captureClockThreadPriorityAndParkingOutput() {
        // Without a recorder timestamp a read ends 20 ms before now; 960 samples at 48 kHz span 20 ms.
        val clock = CaptureClock(48_000)
        // The buffer is 3840 bytes, which is 1920 mono 16-bit samples or 40 ms at 48 kHz.
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, 48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3_840)
        // read notes the time of a 960-sample read.
        clock.read(recorder, 960)
        val end = clock.frameEndNs(960)
        assertTrue(end <= System.nanoTime() - 20_000_000L)
        // frameEndNs(0) is 20 ms before frameEndNs(960), as 960 samples last 20 ms at 48 kHz.
        // frameEndNs(2000) equals the end, so counts above the last read are capped there.
        assertEquals(end - 20_000_000L, clock.frameEndNs(0))
        assertEquals(end, clock.frameEndNs(2_000))
        recorder.release()

        // apply returns true and leaves the calling thread at URGENT_AUDIO priority.
        assertTrue(AudioThreadPriority.apply("microphone"))
        assertEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, Process.getThreadPriority(Process.myTid()))

        // A zero size still gives a surface; close twice ends the listener thread once.
        val parking = ParkingOutput(0, 0)
        assertTrue(parking.surface.isValid)
        // The thread is kept before close so the test can join it afterwards.
        val thread = parking.listenerLooper.thread
        parking.close()
        // A second close returns without throwing.
        parking.close()
        // join waits up to 2 s for the listener thread to end.
        thread.join(2_000)
        assertFalse(thread.isAlive)
    }
}
