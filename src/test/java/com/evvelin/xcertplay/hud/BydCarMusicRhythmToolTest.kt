/*
 * Runs BydCarMusicRhythmTool in separate JVMs on the test's classpath and talks to it through
 * stdin and stdout. Each request line gets its answer followed by "done", while stderr carries the
 * audio service's trace. The probe and the session of a test run at the same time, and finish
 * reads their output before waiting for exit.
 */
package com.evvelin.xcertplay.hud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.TimeUnit

/** The tool as the app runs it: a command in a process of its own, answering on stdout. */
class BydCarMusicRhythmToolTest {
    private fun command(vararg args: String, onCar: Boolean = true): Process {
        // The child uses the same Java installation and classpath as the test run.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // On the car it starts through app_process (the stand-in); without it, it runs on a bare JVM.
        val entry = if (onCar) listOf("standin.AppProcess", BydCarMusicRhythmTool::class.java.name) else listOf(BydCarMusicRhythmTool::class.java.name)
        return ProcessBuilder(listOf(java, "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path")) + entry + args)
            .start()
    }

    /**
     * Both streams are read to their end before waitFor, so the exit check comes after the child
     * closed its output. A nonzero exit fails with stderr as the message.
     */
    private fun Process.finish(): Pair<List<String>, List<String>> {
        val out = inputStream.bufferedReader().readLines()
        val err = errorStream.bufferedReader().readLines()
        assertTrue(waitFor(60, TimeUnit.SECONDS))
        assertEquals(err.joinToString("\n"), 0, exitValue())
        return out to err
    }

    @Test
    fun answersProbeAndRequestsWithTheCarsAudioService() {
        val probe = command("--probe")
        val session = command("--stdin")
        // Closing the writer ends the session's input, which also ends the session.
        session.outputStream.bufferedWriter().use {
            it.write("ping\nstart\nstart\nbands 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 15\nbands 1 2\nstop\nhello\nstart\n")
        }
        // Each request gets its reply then "done". A second start also answers started; 16 levels
        // pass, 2 give "error bands", and an unknown word gives "error request". Only one service
        // start precedes the first stop, and the last start is stopped when input ends.
        val (out, err) = session.finish()
        assertEquals(
            listOf("ready", "started", "started", "bands", "error bands", "stopped", "error request", "started")
                .flatMap { listOf(it, "done") },
            out,
        )
        // The service saw one start per stop, the last stop when input ended; the bands reached the driver.
        assertEquals(
            listOf(
                "audio output started com.byd.mediacenter",
                "bydauto audio " + BydCarMusicRhythmBands.featureIds().contentToString() +
                    " = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 15]",
                "audio output stopped com.byd.mediacenter",
                "audio output started com.byd.mediacenter",
                "audio output stopped com.byd.mediacenter",
            ),
            err.filter { it.startsWith("audio output") || it.startsWith("bydauto") },
        )
        // The probe ran alongside the session and answers a single line.
        assertEquals(listOf("supported"), probe.finish().first)
    }

    @Test
    fun withoutTheCarProbeSaysUnsupportedAndStdinEndsWithAnError() {
        val probe = command("--probe", onCar = false)
        val session = command("--stdin", onCar = false)
        // Closing stdin at once sends no requests. Without the car's services the session still
        // answers one error and "done", and exits with 0.
        session.outputStream.close()
        assertEquals(listOf("unsupported"), probe.finish().first)
        val out = session.finish().first
        assertTrue(out.toString(), out.size == 2 && out[0].startsWith("error ") && out[1] == "done")
    }
}
