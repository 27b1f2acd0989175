/*
 * Checks BydCarMusicRhythmDirect against the binder registered as "audio". supported and start
 * fail on the stock IAudioService and succeed once BydAudioService takes its place. Repeated
 * starts share one token, and a failed stop is logged as a warning under "DiPlay-CarRhythm" rather
 * than thrown.
 */
package com.evvelin.xcertplay.hud

import android.media.IAudioService
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import standin.BydAudioService

@RunWith(RobolectricTestRunner::class)
class BydCarMusicRhythmDirectTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun callsTheCarsAudioServiceFromThisProcess() {
        // The stock audio service has no rhythm output.
        assertFalse(BydCarMusicRhythmDirect.supported(context))
        assertFalse(BydCarMusicRhythmDirect.start(context))
        // Clearing the log keeps anything logged in the unsupported case out of failures().
        ShadowLog.clear()

        // addBinderService changes what the service manager returns for "audio" in this process.
        ShadowServiceManager.addBinderService("audio", IAudioService::class.java, BydAudioService.create())
        assertTrue(BydCarMusicRhythmDirect.supported(context))
        assertTrue(BydCarMusicRhythmDirect.start(context))
        assertTrue(BydCarMusicRhythmDirect.start(context))
        // One token for the process: the stop releases what the starts took, and a second stop has nothing.
        BydCarMusicRhythmDirect.stop(context)
        assertEquals(emptyList<String>(), failures())
        // A stop with nothing left to release logs a warning and returns normally.
        BydCarMusicRhythmDirect.stop(context)
        assertEquals(listOf("direct stop failed: IllegalStateException: no audio output of com.byd.mediacenter for this token"), failures())
    }

    /**
     * Only WARN messages under the class's tag count.
     */
    private fun failures() = ShadowLog.getLogsForTag("DiPlay-CarRhythm").filter { it.type == Log.WARN }.map { it.msg }
}
