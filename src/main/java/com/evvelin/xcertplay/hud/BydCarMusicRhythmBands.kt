/*
 * Checks, parses and sends the 16 band values of a car music visualisation. Text input goes
 * through parse, which in turn uses valid. Feed looks up a vehicle device manager by reflection
 * once, in its constructor, then writes each band array with one id per band from featureIds.
 */
package com.evvelin.xcertplay.hud

import android.content.Context
import android.os.Looper
import java.lang.reflect.Method

/** Bands of the BYD music visualisation: checks, parsing and feature ids. */
object BydCarMusicRhythmBands {
    const val COUNT = 16
    private const val FIRST_FEATURE_ID = 774897672
    private const val FEATURE_STEP = 4

    /**
     * A valid array has exactly 16 values, each from 1 to 15, so 0 and 16 are rejected.
     */
    fun valid(bands: IntArray): Boolean =
        bands.size == COUNT && bands.all { it in 1..<COUNT }

    /**
     * Empty tokens are dropped, so repeated spaces are accepted. A token that is not a number
     * makes the whole function return null.
     */
    fun parse(text: String): IntArray? =
        text.trim().split(' ').filter { it.isNotEmpty() }.takeIf { it.size == COUNT }
            ?.map { it.toIntOrNull() ?: return null }?.toIntArray()?.takeIf(::valid)

    /**
     * The ids are spaced 4 apart, so id i is FIRST_FEATURE_ID + 4i and lines up with band i.
     */
    fun featureIds(): IntArray = IntArray(COUNT) { FIRST_FEATURE_ID + it * FEATURE_STEP }

    /** Writes the bands straight to the BYD driver through reflection. */
    class Feed {
        private val manager: Any
        private val setIntArray: Method
        private val type: Int

        /**
         * If any reflected class or method is missing, the constructor throws and no Feed is made.
         */
        init {
            // The main Looper may already exist, so an error here is ignored.
            runCatching { Looper.prepareMainLooper() }
            val activityThread = Class.forName("android.app.ActivityThread")
            val systemThread = activityThread.getMethod("systemMain").invoke(null)
            val systemContext = activityThread.getMethod("getSystemContext").invoke(systemThread) as Context
            val context = systemContext.createPackageContext("com.android.shell", 0)
            val managerClass = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager")
            manager = checkNotNull(managerClass.getMethod("getInstance", Context::class.java).invoke(null, context))
            // first throws when no setIntArray(int, int[], int[]) overload exists.
            setIntArray = managerClass.methods.first {
                it.name == "setIntArray" &&
                    it.parameterTypes.contentEquals(arrayOf(Int::class.javaPrimitiveType!!, IntArray::class.java, IntArray::class.java))
            }
            val audioClass = Class.forName("android.hardware.bydauto.audio.BYDAutoAudioDevice")
            val audio = checkNotNull(audioClass.getMethod("getInstance", Context::class.java).invoke(null, context))
            type = (audioClass.getMethod("getDevicetype").invoke(audio) as Number).toInt()
        }

        /**
         * The bands are not checked here. The driver's numeric result is returned as it is.
         */
        fun send(bands: IntArray): Int = (setIntArray.invoke(manager, type, featureIds(), bands) as Number).toInt()
    }
}
