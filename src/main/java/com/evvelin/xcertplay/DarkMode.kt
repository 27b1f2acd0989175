package com.evvelin.xcertplay

import android.content.res.Configuration

/**
 * Night mode from a uiMode value; null when the night mode is unspecified.
 */
internal fun nightModeOrNull(uiMode: Int): Boolean? = when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
    // Only the night bits are compared; the rest of uiMode is ignored.
    Configuration.UI_MODE_NIGHT_YES -> true
    Configuration.UI_MODE_NIGHT_NO -> false
    else -> null
}
