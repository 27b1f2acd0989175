/*
 * Checks that safeStackTrace renders a throwable and its causes as text while capping frames per
 * cause and cause depth. It also survives a message getter that throws and a cause chain that
 * loops.
 */
package com.evvelin.xcertplay.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeStackTraceTest {
    @Test
    fun traceIsBoundedAndSurvivesCyclesAndThrowingAccessors() {
        val frame = StackTraceElement("a.B", "c", "B.kt", 1)
        val top = Exception("top").apply { stackTrace = Array(5) { frame } }
        // Its message getter throws, yet the rendered line shows null in its place.
        val inner = object : Exception() {
            override val message: String get() = throw IllegalStateException()
        }.apply { stackTrace = emptyArray() }
        top.initCause(inner)
        // Each exception becomes the other's cause, closing a loop.
        inner.initCause(top)
        val text = top.safeStackTrace(maxFramesPerCause = 3)
        // Five frames capped at three leave "... 2 more". The cycle is cut when top would be
        // printed again.
        assertEquals("java.lang.Exception: top\n\tat a.B.c(B.kt:1)\n\tat a.B.c(B.kt:1)\n\tat a.B.c(B.kt:1)\n\t... 2 more\n" +
            "Caused by: ${inner.javaClass.name}: null\n[cause chain truncated: cyclic cause]\n", text)

        var deep: Throwable = Exception("0")
        // Four nested exceptions, deeper than the two causes allowed.
        repeat(3) { deep = Exception("$it", deep) }
        val clipped = deep.safeStackTrace(maxCauses = 2)
        assertTrue(clipped.endsWith("[cause chain truncated: too deep]\n"))
        assertEquals(2, Regex("java.lang.Exception: ").findAll(clipped).count())
    }
}
