/*
 * Shrinks a square encoded image to at most MAX_PIXELS per side and returns the side length with
 * the image bytes, or null when the image is not square or cannot be decoded.
 */
package com.evvelin.xcertplay

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

internal object AirPlayIconSizing {
    const val MAX_PIXELS = 192

    fun fit(encoded: ByteArray): Pair<Int, ByteArray>? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, probe)
        // Only the bounds are read here, so an unreadable or non-square image is turned away
        // before any pixels are decoded.
        val width = probe.outWidth.takeIf { it > 0 && it == probe.outHeight } ?: return null
        if (width <= MAX_PIXELS) return width to encoded
        var sample = 1
        // Picks the largest power-of-two sample that keeps the decoded side at or above
        // MAX_PIXELS. Width 1000 gives sample 4, which decodes about 250 pixels before the exact
        // scale.
        while (width / (sample * 2) >= MAX_PIXELS) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            encoded,
            0,
            encoded.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val resized = Bitmap.createScaledBitmap(decoded, MAX_PIXELS, MAX_PIXELS, true)
        if (resized !== decoded) decoded.recycle()
        val bytes = ByteArrayOutputStream().use { output ->
            if (resized.compress(Bitmap.CompressFormat.PNG, 100, output)) output.toByteArray() else null
        }
        resized.recycle()
        return bytes?.let { MAX_PIXELS to it }
    }
}
