/*
 * Tracks the one open CarPlay host screen through a weak reference and chooses which host activity
 * class a launch should target: the same-task variant or the standard one, according to the stored
 * preference. A screen calls forwarded as it starts and destroyed as it ends. forwarded either
 * hands the launch to the right class or records the screen as the open one. The weak reference
 * does not keep a finished screen alive, and current ignores screens that are finishing or
 * destroyed.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.util.Log

import java.lang.ref.WeakReference

internal object CarPlayScreen {
    private const val TAG = "DiPlay"

    /**
     * Volatile so that a registration made on one thread is seen by reads on another.
     */
    @Volatile
    private var open: WeakReference<CarPlayHostActivity>? = null

    fun target(context: Context): Class<out CarPlayHostActivity> {
        // An already open screen takes precedence over the stored preference, so new launches
        // reach it even after the setting changes.
        current()?.let { return it.javaClass }
        return preferred(context)
    }

    fun intent(context: Context): Intent = Intent(context, target(context))

    fun current(): CarPlayHostActivity? {
        val screen = open?.get() ?: return null
        return screen.takeUnless { it.isFinishing || it.isDestroyed }
    }

    private fun preferred(context: Context): Class<out CarPlayHostActivity> =
        if (AirPlayPersistence.loadCarPlaySameTask(context)) {
            SameTaskCarPlayHostActivity::class.java
        } else {
            CarPlayHostActivity::class.java
        }

    // Returns true when this instance handed the launch to another CarPlay
    // screen and finished itself. The handoff is only kept when another
    // instance was actually open or the start just succeeded; otherwise this
    // screen registers itself as the open one.
    fun forwarded(screen: CarPlayHostActivity): Boolean {
        val existing = current()
        val target = existing?.javaClass ?: preferred(screen)
        if (target != screen.javaClass) {
            Log.i(TAG, "CarPlay screen ${screen.javaClass.simpleName} forwarded to ${target.simpleName}")
            // The incoming intent's extras and data are copied, but its flags are cleared before
            // it is started as the target class.
            val intent = Intent(screen.intent).setClass(screen, target).setFlags(0)
            if (OwnScreenStart.start(screen, intent) || existing != null) {
                if (screen.isTaskRoot) screen.finishAndRemoveTask() else screen.finish()
                return true
            }
        }
        open = WeakReference(screen)
        return false
    }

    fun destroyed(screen: CarPlayHostActivity) {
        // The identity check stops an older screen's destruction from clearing a newer
        // registration.
        if (open?.get() === screen) open = null
    }

    // Closes the open CarPlay screen when it is not of the currently
    // preferred class.
    fun closeIfElsewhere(context: Context): Boolean {
        val stale = current() ?: return false
        if (stale.javaClass == preferred(context)) return false
        // A same-task screen is only finished; the standard host also removes its task.
        if (stale is SameTaskCarPlayHostActivity) stale.finish() else stale.finishAndRemoveTask()
        return true
    }

    fun report(context: Context): String = buildString {
        append("sameTask=").append(AirPlayPersistence.loadCarPlaySameTask(context))
        val screen = current()
        if (screen == null) {
            append(" open=none")
        } else {
            append(" open=").append(screen.javaClass.simpleName).append(" task=").append(screen.taskId)
            append(" taskRoot=").append(runCatching { screen.isTaskRoot }.getOrNull())
            append(" multiWindow=").append(screen.isInMultiWindowMode)
            append(" display=").append(screen.window?.decorView?.display?.displayId)
        }
    }
}
