/*
 * Gives video an offscreen Surface whose frames are dropped at once, using an ImageReader whose
 * listener runs on its own HandlerThread. consumerLock and closed keep the listener off the reader
 * once close has run.
 */
package com.evvelin.xcertplay.media

import android.graphics.ImageFormat
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import com.evvelin.xcertplay.compat.realSdkInt

/** Offscreen surface that discards every frame rendered into it. */
internal class ParkingOutput(width: Int, height: Int) {
    private val consumerLock = Any()
    private var closed = false
    private val thread = HandlerThread("carplay-video-parking").apply { start() }
    private val reader: ImageReader
    val surface: Surface
    val listenerLooper: Looper get() = thread.looper

    init {
        try {
            reader = ImageReader.newInstance(
                width.coerceAtLeast(1),
                height.coerceAtLeast(1),
                ImageFormat.PRIVATE,
                3
            )
            // Acquiring and closing the latest image returns buffers to the reader, so its
            // three-image limit is not used up.
            reader.setOnImageAvailableListener({ r ->
                synchronized(consumerLock) {
                    if (!closed) r.acquireLatestImage()?.close()
                }
            }, Handler(thread.looper))
            surface = reader.surface
        } catch (t: Throwable) {
            // The thread has already started, so it is stopped before rethrowing, because no
            // instance exists on which close could be called.
            if (realSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) thread.quitSafely()
            else thread.quit()
            throw t
        }
    }

    fun close() {
        try {
            synchronized(consumerLock) {
                if (!closed) {
                    closed = true
                    reader.close()
                }
            }
        } finally {
            // The thread is quit even if closing the reader throws.
            if (realSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) thread.quitSafely()
            else thread.quit()
        }
    }
}
