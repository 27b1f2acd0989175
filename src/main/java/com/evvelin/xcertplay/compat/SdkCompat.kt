package com.evvelin.xcertplay.compat

import android.os.Build

/** The device's real API level. */
fun realSdkInt(): Int = Build.VERSION.SDK_INT
