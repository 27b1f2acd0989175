/*
 * Recognises one head unit by its build identifiers and its cluster display by id, presentation
 * flag and exact 1920x720 size, then builds the AirPlay stream config for that size. A safe area,
 * if given, replaces the config's insets.
 */
package com.evvelin.xcertplay

import android.os.Build
import android.view.Display
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlaySafeArea
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.SafeAreaRect

/** The CarPlay cluster stream on the Geely CS11 instrument display. */
internal object GeelyClusterDisplay {
    const val STREAM_WIDTH = 1920
    const val STREAM_HEIGHT = 720

    /**
     * All three identifiers must match, ignoring case. They default to the running device's Build
     * values, and callers can pass others.
     */
    fun supported(
        device: String = Build.DEVICE,
        product: String = Build.PRODUCT,
        model: String = Build.MODEL,
    ) = device.equals("msmnile_gvmq", ignoreCase = true) &&
        product.equals("geely_fx11", ignoreCase = true) &&
        model.equals("CS11_A4", ignoreCase = true)

    /** A non-default presentation display of exactly the stream size. */
    fun matches(
        displayId: Int,
        width: Int,
        height: Int,
        flags: Int,
    ) = displayId != Display.DEFAULT_DISPLAY &&
        flags and Display.FLAG_PRESENTATION != 0 &&
        width == STREAM_WIDTH &&
        height == STREAM_HEIGHT

    /**
     * Takes id and flags from the display itself, while the caller supplies the size, for example
     * the display mode's width and height.
     */
    fun matches(
        display: Display,
        width: Int,
        height: Int,
    ) = matches(display.displayId, width, height, display.flags)

    fun streamConfig(
        content: CarPlayClusterDisplay.Content,
        safeAreaRect: SafeAreaRect? = null,
        markerXPercent: Int? = null,
        markerYPercent: Int? = null,
    ): AirPlayDisplayConfig =
        CarPlayClusterDisplay.config(STREAM_WIDTH, STREAM_HEIGHT, 100, x = 0, y = 0, content, markerXPercent, markerYPercent)
            .let { config ->
                if (safeAreaRect == null) {
                    // With no rect, the insets that CarPlayClusterDisplay.config produced are kept
                    // unchanged.
                    config
                } else {
                    // The stream size is passed for both size pairs of toInsets.
                    config.copy(
                        insets = AirPlaySafeArea.toInsets(safeAreaRect, STREAM_WIDTH, STREAM_HEIGHT, STREAM_WIDTH, STREAM_HEIGHT),
                    )
                }
            }
}
