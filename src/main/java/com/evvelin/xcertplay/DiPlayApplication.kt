package com.evvelin.xcertplay

import android.app.Application

/** The process start: crash record, logging gate and the floating dot. */
class DiPlayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashRecord.install(this)
        LoggingGate.init(this)
        FloatingDotOverlay.restoreIfEnabled(this)
    }
}
