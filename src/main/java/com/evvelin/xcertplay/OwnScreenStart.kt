package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import android.util.Log

/** Starts one of the app's own screens from [Activity]; false when Android refuses the start. */
internal object OwnScreenStart {
    fun start(activity: Activity, intent: Intent): Boolean =
        runCatching { activity.startActivity(intent) }
            .onFailure { Log.w("DiPlay", "start of ${intent.component?.shortClassName} refused", it) }
            .isSuccess
}
