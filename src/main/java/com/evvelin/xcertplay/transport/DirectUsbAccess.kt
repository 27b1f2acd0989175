/*
 * Opens a USB device's usbfs node for reading and writing, falling back to root when a plain open
 * is refused, and writes the device's configuration value through a root shell. open first tries a
 * direct open; if that fails and a root grant is allowed, it checks root, widens the node's mode
 * with su and retries once. All root work goes through runSu, which runs one su -c command line
 * and reports success only on exit code 0 within the timeout. The root probe result is cached for
 * the process.
 */
package com.evvelin.xcertplay.transport

import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.evvelin.xcertplay.compat.realSdkInt
import java.io.File
import java.util.concurrent.TimeUnit

object DirectUsbAccess {

    private const val TAG = "xcertplay-usb"

    /**
     * Lets open tell callers three things apart: a missing node, a permission failure, and
     * success. On success it also says whether root was needed.
     */
    sealed class OpenResult {
        /** Read/write usbfs node obtained. */
        data class Opened(val descriptor: ParcelFileDescriptor, val viaRootGrant: Boolean) : OpenResult()
        /** The usbfs node does not exist at all. Not a permission problem. */
        object NotPresent : OpenResult()
        /** Node exists but cannot be opened even after the optional root grant. */
        data class Denied(val reason: String) : OpenResult()
    }

    /**
     * A null value means root has not been probed yet. A false result is cached too, so a failed
     * probe is never retried.
     */
    @Volatile private var rootAvailable: Boolean? = null

    /** True iff an `su` exists and responds (cached for the process lifetime). */
    fun rootAvailable(): Boolean {
        rootAvailable?.let { return it }
        // Runs id through su as a cheap check. It counts as present only if su exits 0 within 3
        // seconds.
        val present = runSu(listOf("id"), timeoutMs = 3_000)
        rootAvailable = present
        return present
    }

    /**
     * Obtain a read/write (RDWR) fd on the configured device's usbfs node.
     *
     * First tries a plain open. If that fails and [allowRootGrant] is true and root is
     * available, widens the node's mode via `su` and retries once. The returned fd is
     * process-owned; the caller must close it when done claiming.
     */
    fun open(
        device: SysfsUsbDevice,
        allowRootGrant: Boolean,
    ): OpenResult {
        val node = File(device.usbfsPath)
        // A missing node is returned before any root attempt, so root is never used for a device
        // that isn't there.
        if (!node.exists()) return OpenResult.NotPresent

        openNode(node)?.let { return OpenResult.Opened(it, viaRootGrant = false) }

        // Plain open failed. If configured, widen with root and retry.
        if (!allowRootGrant) {
            return OpenResult.Denied("usbfs node ${device.usbfsPath} not openable and root grant disabled")
        }
        if (!rootAvailable()) {
            return OpenResult.Denied("usbfs node ${device.usbfsPath} not openable and no root (su) available")
        }
        // On success the node's mode becomes 666, after which the retry below runs as the normal
        // process user.
        val granted = runSu(listOf("chmod", "666", shellQuote(device.usbfsPath)), timeoutMs = 5_000)
        if (!granted) {
            return OpenResult.Denied("root chmod failed for ${device.usbfsPath}")
        }
        Log.i(TAG, "direct usbfs: root granted access to ${device.usbfsPath}")
        openNode(node)?.let { return OpenResult.Opened(it, viaRootGrant = true) }
        return OpenResult.Denied("usbfs node ${device.usbfsPath} still not openable after root grant")
    }

    /**
     * Any exception from the open, such as a permission error, becomes null, which open treats as
     * a failed attempt.
     */
    private fun openNode(node: File): ParcelFileDescriptor? {
        return try {
            ParcelFileDescriptor.open(node, ParcelFileDescriptor.MODE_READ_WRITE)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Write the selected configuration value to the device's sysfs
     * `bConfigurationValue` through `su`. Requires root; see [rootAvailable].
     */
    fun writeConfigurationViaRoot(sysfsName: String, configurationValue: Int): Boolean =
        runSu(
            listOf(
                "echo $configurationValue > /sys/bus/usb/devices/${shellQuote(sysfsName)}/bConfigurationValue",
            ),
            timeoutMs = 5_000,
        )

    /** Single-quotes a value so the root shell treats it as one literal word. */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun runSu(command: List<String>, timeoutMs: Long): Boolean {
        return try {
            // The command words are joined with plain spaces into one shell string, so any quoting
            // must already be applied by the caller. An exception while starting, such as having
            // no su binary, yields false.
            val p = ProcessBuilder(
                listOf("su", "-c", command.joinToString(" ")),
            ).redirectErrorStream(true).start()
            waitForProcess(p, timeoutMs)
        } catch (_: Throwable) {
            false
        }
    }

    private fun waitForProcess(p: Process, timeoutMs: Long): Boolean {
        // The timed waitFor overload is used only from SDK 26. Older levels poll exitValue
        // instead.
        if (realSdkInt() >= Build.VERSION_CODES.O) {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                // A process that times out is destroyed and counted as a failure, even if it would
                // have succeeded later.
                p.destroy()
                return false
            }
            return p.exitValue() == 0
        } else {
            // Poll exitValue() until the process ends or the deadline passes.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            while (true) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running. With a 3000 ms timeout and 50 ms sleeps, that allows about 60
                    // checks before the deadline.
                    return p.exitValue() == 0
                } catch (_: IllegalThreadStateException) {
                    if (System.nanoTime() >= deadline) {
                        p.destroy()
                        return false
                    }
                    Thread.sleep(50)
                }
            }
        }
    }
}
