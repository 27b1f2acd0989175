/*
 * The USB Bluetooth stack's log. Progress lines go to the platform log at info level while debug
 * logging is on (LoggingGate); warnings are always written, with the error's stack trace when one
 * is given. The context is optional so that code without one can log the same way.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.util.Log
import com.evvelin.xcertplay.LoggingGate

object UsbBtLog {
    @Suppress("UNUSED_PARAMETER")
    fun log(context: Context?, tag: String, msg: String) {
        if (LoggingGate.enabled) Log.i(tag, msg)
    }

    @Suppress("UNUSED_PARAMETER")
    fun warn(context: Context?, tag: String, msg: String, error: Throwable? = null) {
        if (error != null) Log.w(tag, msg, error) else Log.w(tag, msg)
    }
}
