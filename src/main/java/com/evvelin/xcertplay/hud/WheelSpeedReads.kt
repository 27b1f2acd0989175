/*
 * Counts speed reads and how many produced a value, and keeps only the first failed speed reply
 * and the first failed gear reply. Each kept reply has its whitespace collapsed and is cut to 80
 * characters, so memory stays bounded. `describe` builds one summary line from these values.
 */
package com.evvelin.xcertplay.hud

import com.evvelin.xcertplay.transport.VehicleGear

/** Tracks meter success without retaining unbounded ADB output. */
class WheelSpeedReads {
    private var speedReads = 0
    private var speedValues = 0
    private var speedReply: String? = null
    private var gearReply: String? = null

    fun speed(reply: String?, value: Double?) {
        speedReads++
        if (value != null) {
            speedValues++
        } else if (speedReply == null) {
            // Later failed replies are ignored once one has been kept.
            speedReply = reply.shown()
        }
    }

    fun gear(reply: String?, value: VehicleGear?) {
        if (value == null && gearReply == null) gearReply = reply.shown()
    }

    fun describe(adb: String, gear: VehicleGear?): String = buildString {
        append("adb=").append(adb)
        append(" speed=").append(speedValues).append('/').append(speedReads)
        append(" gear=").append(gear?.letter ?: "none")
        // The reply is shown only when at least one read failed, which is when `speedReply` was
        // set.
        if (speedValues < speedReads) append(" speedReply=").append(speedReply)
        if (gear == null) append(" gearReply=").append(gearReply ?: "none")
    }

    private fun String?.shown(): String =
        this?.replace(Regex("\\s+"), " ")?.trim()?.take(MAX_REPLY_CHARS)?.let { "\"$it\"" }
            ?: "none"

    private companion object {
        const val MAX_REPLY_CHARS = 80
    }
}
