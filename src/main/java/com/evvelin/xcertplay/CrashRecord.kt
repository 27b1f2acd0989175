package com.evvelin.xcertplay

import android.content.Context
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap

/**
 * On-device record of the last uncaught crash, installed as the process default handler.
 *
 * The block keeps the top of the stack, a cause chain capped at 4, and DiPlay's own frames from
 * further down the trace.
 */
object CrashRecord {
    private const val FILE = "logs/last-crash.txt"
    /** Frames kept verbatim from the top of the trace. */
    private const val MAX_FRAMES = 12
    /** From the remaining frames, keep this many of DiPlay's own at most. */
    private const val MAX_OWN_FRAMES = 6
    private const val MAX_CAUSES = 4
    /** Longest part of a throwable's first message line that is kept. */
    private const val MAX_MESSAGE = 120
    private var installed = false

    /** Idempotent. */
    @Synchronized
    fun install(context: Context) {
        // Set before installing, so a repeat call never wraps the handler around itself.
        if (installed) return
        installed = true
        val file = File(context.applicationContext.filesDir, FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                file.parentFile?.mkdirs()
                // writeText overwrites, so only the latest crash is kept.
                file.writeText(format(thread.name, error, System.currentTimeMillis()))
            }
            // Hand off to the previous handler.
            previous?.uncaughtException(thread, error)
        }
    }

    internal fun format(threadName: String, error: Throwable, atMillis: Long): String = buildString {
        // The thread name is cut to 40 characters.
        appendLine("crash atEpochMs=$atMillis thread=${threadName.take(40)}")
        // Identity-keyed so that a cyclic cause chain stops instead of repeating.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        // Stops after 4 throwables, on a repeat in a cycle, or at the end of the chain.
        while (current != null && seen.size < MAX_CAUSES && seen.add(current)) {
            // First line only, bounded in length.
            val message = current.message?.lineSequence()?.firstOrNull()?.take(MAX_MESSAGE)
            // The size is 1 only right after adding the top throwable, so only it lacks "caused
            // by".
            appendLine("${if (seen.size == 1) "" else "caused by "}${current.javaClass.name}" +
                if (message != null) ": $message" else "")
            val frames = current.stackTrace
            frames.take(MAX_FRAMES).forEach { appendLine("  at $it") }
            // Beyond the top frames, only DiPlay's own frames are shown by name.
            val ownFurtherDown = frames.drop(MAX_FRAMES).filter { it.ownFrame() }.take(MAX_OWN_FRAMES)
            if (ownFurtherDown.isNotEmpty()) {
                appendLine("  ... DiPlay frames further down:")
                ownFurtherDown.forEach { appendLine("  at $it") }
            }
            // E.g. 30 frames with 2 own further down gives 30 - 12 - 2 = 16 more. Traces of 12
            // frames or fewer give zero or less, so no line.
            val clipped = frames.size - MAX_FRAMES - ownFurtherDown.size
            if (clipped > 0) appendLine("  ... $clipped more")
            current = current.cause
        }
    }

    /** DiPlay's own code, recognised by package prefix. */
    private fun StackTraceElement.ownFrame(): Boolean =
        className.startsWith("com.evvelin.") || className.startsWith("com.melvolin.")

    /** The stored trace, redacted line by line. */
    fun report(context: Context): String {
        val file = File(context.filesDir, FILE)
        if (!file.isFile) return "No crash recorded by this version."
        return runCatching {
            // Lines for which redact returns null are dropped.
            file.readLines().mapNotNull(DiagnosticRedactor::redact).joinToString("\n")
        }.getOrElse { "Crash record unreadable: ${it.javaClass.simpleName}" }
    }
}
