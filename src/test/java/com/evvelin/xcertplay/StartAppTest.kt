/*
 * Starts the app the way a launcher would, from the package's launch intent. It checks that the
 * intent opens DiPlayActivity under DiPlayApplication with two expected texts. The view tree is
 * measured and laid out by hand before its texts are read and it is drawn.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: launches the manifest's launcher entry, prints the screen's texts and writes
 * a picture of the screen to target/diplay-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun launcherEntryShowsTheHomeScreen() {
        val context = RuntimeEnvironment.getApplication()
        // The runner builds the application class the manifest declares, so this checks that it is
        // DiPlayApplication.
        assertTrue(context is DiPlayApplication)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(launch.component!!.className) as Class<out Activity>
        // Passing the launch intent gives the activity the same intent a launcher would.
        val activity = Robolectric.buildActivity(screenClass, launch).setup().get()
        assertEquals(DiPlayActivity::class.java, activity.javaClass)

        val root = activity.window.decorView
        // Width is exactly 1280 px and height at most 2000 px, so the root takes its content's
        // height up to that. layout must follow measure before draw.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        println("Screen ${activity.javaClass.simpleName}:")
        texts.forEach(::println)
        // Only visible views give texts, so these fail if the home screen hides these entries.
        assertTrue(texts.any { it.contains("Open CarPlay") })
        assertTrue(texts.any { it.contains("Bluetooth Diagnostic Snapshot") })

        // The bitmap has the measured size. The NATIVE graphics mode makes draw produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates the target folder if
        // absent.
        val png = File("target/diplay-screen.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: $png")
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        // A hidden view's whole subtree is skipped, and blank texts are left out.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
