package com.evvelin.xcertplay

import android.content.Context
import android.content.res.Configuration
import android.text.format.DateUtils

import com.evvelin.xcertplay.host.R
import com.evvelin.xcertplay.network.WirelessStartupFailure
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.ConnectionFailureCause

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Remembers the single most recent reason a CarPlay connection could not be made. Only Failed and
 * IphoneNotListed statuses are recorded, and a later one simply replaces the stored one. Besides
 * the home-card line, the report uses English regardless of the app's UI locale.
 */
object LastConnectionProblem {
    private const val PREFS = "diplay_last_problem"
    private const val KEY_PROBLEM = "problem"
    private const val KEY_AT = "at"

    data class Record(val problem: ConnectionProblem, val atMillis: Long)

    /** Only Failed and IphoneNotListed move it; every other status leaves the stored record alone. */
    fun follow(context: Context, status: CarPlayStatus) {
        val problem = when (status) {
            is CarPlayStatus.Failed -> when {
                // When a failure carries both a known cause and a startup failure, the known cause
                // wins.
                status.knownCause != null -> ConnectionProblem.Cause(status.knownCause)
                status.startupFailure != null -> ConnectionProblem.Startup(status.startupFailure)
                // A failure without any recorded cause drops the stored record.
                else -> {
                    clear(context)
                    return
                }
            }
            is CarPlayStatus.IphoneNotListed -> ConnectionProblem.UsbNotListed(status.nonHubDeviceListed)
            else -> return
        }
        /**
         * The token stored here must be one that parse() reads back, or load() will discard the
         * record. The time is when the status was seen, not when the attempt began.
         */
        prefs(context).edit().putString(KEY_PROBLEM, problem.token).putLong(KEY_AT, System.currentTimeMillis()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun load(context: Context): Record? {
        val prefs = prefs(context)
        val token = prefs.getString(KEY_PROBLEM, null) ?: return null
        val problem = parse(token)
        // -1 stands for a missing time, which load() then treats as a broken record.
        val atMillis = prefs.getLong(KEY_AT, -1)
        // A value that can't be parsed or has no valid time is treated as no record and dropped.
        if (problem == null || atMillis < 0) {
            clear(context)
            return null
        }
        return Record(problem, atMillis)
    }

    /** The time of the last attempt together with the localized problem text, or null if none. */
    fun homeLine(context: Context): String? {
        val record = load(context) ?: return null
        // Shows only the time for today's attempts and only the date for earlier ones.
        val time = DateUtils.formatSameDayTime(record.atMillis, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT)
        return context.getString(R.string.last_connection_attempt, time, context.getString(record.problem.line()))
    }

    /** Fixed English text describing the last problem, its token and its time. */
    fun report(context: Context): String {
        val record = load(context) ?: return "Last problem: none recorded"
        // Only the locale changes; the rest of the configuration is kept.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.ENGLISH)
        val english = context.createConfigurationContext(configuration)
        // Locale.US keeps digits and the numeric zone offset the same on every device.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date(record.atMillis))
        return "Last problem: ${english.resources.getString(record.problem.line())} (${record.problem.token}) at $time"
    }

    private fun parse(token: String): ConnectionProblem? {
        // Tokens have the form "kind:value". Without a colon, kind and value both equal the whole
        // token, so no branch matches.
        val kind = token.substringBefore(':')
        val value = token.substringAfter(':')
        // For usb, "other" means a non-hub device was listed and "none" means none was, matching
        // the UsbNotListed flag.
        return when (kind) {
            "startup" -> WirelessStartupFailure.entries.firstOrNull { it.name == value }?.let(ConnectionProblem::Startup)
            "cause" -> ConnectionFailureCause.entries.firstOrNull { it.name == value }?.let(ConnectionProblem::Cause)
            "usb" -> when (value) {
                "none" -> ConnectionProblem.UsbNotListed(false)
                "other" -> ConnectionProblem.UsbNotListed(true)
                else -> null
            }
            else -> null
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
