/*
 * Runs a helper entry point as root to record a lasting USB permission for this app and one
 * device. tryGrantWithRoot builds an app_process command from the app's code path, package name,
 * uid and the device's vendor and product IDs. It pipes that command into an su shell and reports
 * success only if the output contains the marker line. buildAppProcessCommand returns the same
 * command without running it.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader

private const val TAG = "UsbDefaultGrant"

/**
 * Grants persistent USB device permission by running UsbDefaultGrantMain through app_process under su.
 */
object UsbDefaultGrant {

    fun tryGrantWithRoot(context: Context, device: UsbDevice): Boolean {
        val apkPath = context.packageCodePath
        val pkg = context.packageName
        val uid = context.applicationInfo.uid
        val vid = device.vendorId
        val pid = device.productId
        val cmd = "/system/bin/app_process -Djava.class.path=$apkPath " +
                "/system/bin com.evvelin.xcertplay.usbbt.UsbDefaultGrantMain $pkg $uid $vid $pid 0\n"

        return runCatching {
            val p = Runtime.getRuntime().exec("su")
            // Closing the stream after writing exit ends su's input, so the shell runs both lines
            // and quits; without that, readText would wait forever.
            p.outputStream.use { os ->
                os.write(cmd.toByteArray())
                os.write("exit\n".toByteArray())
                os.flush()
            }
            val output = BufferedReader(InputStreamReader(p.inputStream)).use { it.readText() }
            p.waitFor()
            val ok = output.contains("FA_USB_LIVE=ok")
            if (ok) {
                Log.i(TAG, "Successfully granted persistent USB permission for vid=0x${vid.toString(16)} pid=0x${pid.toString(16)}")
            } else {
                Log.w(TAG, "Root grant returned: $output")
            }
            ok
        }.getOrElse {
            Log.d(TAG, "Root execution not available: ${it.message}")
            false
        }
    }

    fun buildAppProcessCommand(context: Context, device: UsbDevice): String {
        val apkPath = context.packageCodePath
        val pkg = context.packageName
        val uid = context.applicationInfo.uid
        return "/system/bin/app_process -Djava.class.path=$apkPath " +
                "/system/bin com.evvelin.xcertplay.usbbt.UsbDefaultGrantMain $pkg $uid ${device.vendorId} ${device.productId} 0"
    }
}
