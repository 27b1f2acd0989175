/*
 * Runs the rhythm tool in `--stdin` mode as a separate `app_process` over a local adb connection,
 * and caches that connection and its interactive shell in two fields that later calls reuse.
 * `start` and `sendBands` open a session on demand through `open`, which first clears any earlier
 * session and then waits for the tool to answer "ready". On a failed step or an unexpected reply,
 * `close` resets both fields so the next call opens a fresh session. `supported` uses its own
 * short-lived connection in `--probe` mode and never touches the cached session.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.util.Log
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb

/** Runs the rhythm tool in a worker process over a local adb shell and keeps that shell open. */
object BydCarMusicRhythmHelper : BydCarMusicRhythmCall {
    private const val TAG = "DiPlay-CarRhythm"

    private var adb: LocalAdb? = null
    private var shell: LocalAdb.InteractiveShell? = null

    /**
     * The connection is closed by `use` once the probe finishes, and any exception thrown along
     * the way gives false.
     */
    override fun supported(context: Context): Boolean =
        runCatching {
            LocalAdb(AdbKeys.load(context)).use { adb ->
                adb.connect(false) == LocalAdb.Access.READY &&
                    BydAmbientLightWorkerProtocol.reply(
                        adb.shell(command(context, "--probe")),
                    ) == "supported"
            }
        }.getOrDefault(false)

    override fun start(context: Context): Boolean {
        // Reuses the cached shell if there is one; otherwise `open` returns null on failure and
        // start reports false.
        val opened = shell ?: open(context) ?: return false
        val reply = BydAmbientLightWorkerProtocol.reply(opened.exchangeBounded("start"))
        if (reply == "started") return true
        Log.w(TAG, "helper replied $reply")
        // Any reply other than "started", including a missing one, drops the session so the next
        // call reopens it.
        close()
        return false
    }

    override fun stop(context: Context) {
        // Stop never opens a session, so with no cached shell it does nothing.
        shell?.let { opened ->
            val reply = BydAmbientLightWorkerProtocol.reply(opened.exchangeBounded("stop"))
            if (reply != "stopped" && reply != null) {
                Log.w(TAG, "helper replied $reply")
                close()
            }
        }
    }

    override fun sendBands(context: Context, bands: IntArray): Boolean {
        val opened = shell ?: open(context) ?: return false
        val reply = BydAmbientLightWorkerProtocol.reply(
            opened.exchangeBounded("bands ${bands.joinToString(" ")}"),
        )
        if (reply == "bands") return true
        Log.w(TAG, "helper replied $reply to bands")
        // Only a missing reply closes the session; replies such as "error bands" come from a tool
        // that is still in its request loop, so the shell is kept.
        if (reply == null) close()
        return false
    }

    private fun open(context: Context): LocalAdb.InteractiveShell? {
        // Clearing first means a leftover connection or shell from an earlier session is closed
        // before it is replaced.
        close()
        val connection = LocalAdb(AdbKeys.load(context))
        adb = connection
        if (connection.connect(false) != LocalAdb.Access.READY) {
            Log.w(TAG, "no adb access")
            close()
            return null
        }

        val opened = connection.openShell(command(context, "--stdin"))
        if (opened == null) {
            close()
            return null
        }
        // The tool resolves the audio service before it reads stdin, so "ready" means that lookup
        // succeeded; a failed lookup makes it print "error …" instead.
        val ready = BydAmbientLightWorkerProtocol.reply(opened.exchangeBounded("ping", 10_000))
        if (ready != "ready") {
            Log.w(TAG, "helper not ready")
            // The new shell is not stored in `shell` yet, so `close()` would not reach it and it
            // is closed here.
            opened.close()
            close()
            return null
        }
        shell = opened
        return opened
    }

    private fun close() {
        // Each close is wrapped separately so a failure on the shell still clears the fields and
        // closes the adb connection.
        runCatching { shell?.close() }
        shell = null
        runCatching { adb?.close() }
        adb = null
    }

    private fun command(context: Context, mode: String): String {
        val source = context.applicationInfo.sourceDir
        // Wraps the path in single quotes and turns each inner quote into '\'' so the shell reads
        // it literally; for example, a'b becomes 'a'\''b'.
        val shellPath = "'${source.replace("'", "'\\''")}'"
        // The class name is read from the tool class itself, and the APK at `sourceDir` is the
        // classpath, so the shell runs this app's own tool code.
        return "CLASSPATH=$shellPath app_process /system/bin " +
            "${BydCarMusicRhythmTool::class.java.name} $mode"
    }
}
