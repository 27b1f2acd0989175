/*
 * Tests CrashRecord under Robolectric. The handler that Application.onCreate installs writes a
 * crash record, and the home screen shows it with addresses masked, the cause's text left out and
 * only the first message line kept. format() is checked for its bounds on the thread name, the
 * cause chain and the stack frames. DiagnosticRedactor is checked for MAC and IPv4 masking and for
 * dropping secret lines.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashRecordTest {
    @Test
    fun crashRecordedByTheInstalledHandlerShowsRedactedInTheDiagnostics() {
        val app = RuntimeEnvironment.getApplication()
        // The handler is installed once per process, with the files of the first test's
        // application: install it again for this one, without the earlier handlers.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Resets the private installed flag through reflection, so onCreate installs the handler
        // again.
        CrashRecord::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(CrashRecord, false)
        // With no default handler set, the newly installed handler has no earlier one to pass the
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            app.onCreate()
            val cause = IllegalStateException("wifi password hunter2 rejected")
            val crash = RuntimeException("dongle 00:1A:7D:DA:71:13 at 192.168.43.1 failed\nsecond line", cause)
            // Calls the handler directly instead of crashing a thread, and finally puts back the
            // handler that was there before.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }

        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        // Takes the single view whose text contains the crash record's prefix.
        val diagnostics = home.window.decorView.findViewsWithText("crash atEpochMs=").text.toString()
        // The MAC and IPv4 address are masked, and the message ends after its first line.
        assertTrue(diagnostics, diagnostics.contains("java.lang.RuntimeException: dongle XX:XX:XX:XX:XX:XX at x.x.x.x failed\n"))
        assertTrue(diagnostics.contains("at com.evvelin.xcertplay.CrashRecordTest.crashRecordedByTheInstalledHandler"))
        // The cause's message, with its password text, does not appear.
        assertFalse(diagnostics.contains("hunter2"))
        assertFalse(diagnostics.contains("second line"))
    }

    @Test
    fun formatBoundsTheCauseChainAndFrames() {
        val own = StackTraceElement("com.melvolin.Own", "run", "Own.java", 1)
        val other = StackTraceElement("java.Other", "run", "Other.java", 1)
        // Twenty frames, with the own-package frames at positions 15 and 17.
        val top = Exception("top").apply { stackTrace = Array(20) { if (it == 15 || it == 17) own else other } }
        // A cycle: top -> a -> top.
        val a = Exception("a", top)
        top.initCause(a)
        var text = CrashRecord.format("t".repeat(50), top, 7L)
        // The 50-character thread name is cut to 40 characters.
        assertTrue(text.startsWith("crash atEpochMs=7 thread=${"t".repeat(40)}\njava.lang.Exception: top\n"))
        // Below the printed head of the stack, the two own-package frames are still listed, and
        // the rest are counted as "6 more".
        assertTrue(text.contains("  ... DiPlay frames further down:\n  at com.melvolin.Own.run(Own.java:1)\n  at com.melvolin.Own.run(Own.java:1)\n  ... 6 more\n"))
        // The cause cycle is printed only once.
        assertEquals(1, Regex("caused by ").findAll(text).count())

        var deep: Throwable = Exception("e0")
        for (i in 1..6) deep = Exception("e$i", deep)
        text = CrashRecord.format("t", deep, 0L)
        assertTrue(text.contains("caused by java.lang.Exception: e3\n"))
        // In the chain e6 through e0, causes are printed down to e3 and stop before e2.
        assertFalse(text.contains("Exception: e2"))

        assertEquals("a XX:XX:XX:XX:XX:XX x.x.x.x", DiagnosticRedactor.redact("a 0a:1b:2c:3d:4e:5f 10.0.0.255"))
        // A line that holds a PSK is dropped entirely and gives null.
        assertEquals(null, DiagnosticRedactor.redact("PSK: abc"))
        // A stack frame line that names getToken passes through unchanged.
        assertEquals("  at a.ConnectionProblem.getToken(C.kt:3)", DiagnosticRedactor.redact("  at a.ConnectionProblem.getToken(C.kt:3)"))
    }

    private fun android.view.View.findViewsWithText(prefix: String): TextView {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, prefix, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.single() as TextView
    }
}
