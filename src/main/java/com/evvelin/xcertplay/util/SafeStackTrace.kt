/*
 * Renders a throwable and its cause chain as text in stack-trace form, but bounded: at most
 * maxCauses levels and maxFramesPerCause frames each, with a set of visited throwables stopping
 * cycles.
 */
package com.evvelin.xcertplay.util

fun Throwable.safeStackTrace(maxCauses: Int = 16, maxFramesPerCause: Int = 120): String {
    val out = StringBuilder()
    val seen = HashSet<Throwable>()
    var cur: Throwable? = this
    var causeLevel = 0

    while (cur != null && causeLevel < maxCauses) {
        if (!seen.add(cur)) {
            out.appendLine("[cause chain truncated: cyclic cause]")
            cur = null
            break
        }

        if (causeLevel > 0) {
            out.append("Caused by: ")
        }

        // Accessors of custom throwables may themselves throw
        val message = runCatching { cur?.message }.getOrNull()
        out.append(cur.javaClass.name).append(": ").append(message).appendLine()

        val frames = runCatching { cur?.stackTrace }.getOrNull().orEmpty()
        // With 200 frames and the default limit of 120, 120 lines print, then "... 80 more".
        val limit = minOf(frames.size, maxFramesPerCause)
        for (i in 0 until limit) {
            out.append("\tat ").appendLine(frames[i])
        }
        if (frames.size > limit) {
            out.append("\t... ").append(frames.size - limit).appendLine(" more")
        }

        cur = runCatching { cur?.cause }.getOrNull()
        causeLevel++
    }

    // The cyclic branch sets cur to null, so cur is still set here only when the loop stopped at
    // maxCauses with causes left.
    if (cur != null) {
        out.appendLine("[cause chain truncated: too deep]")
    }
    return out.toString()
}
