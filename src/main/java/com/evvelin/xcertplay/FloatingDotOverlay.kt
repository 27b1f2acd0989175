/*
 * Keeps at most one draggable overlay window on screen, showing the app icon, and shows it only
 * when the user has enabled it, overlay permission is granted and none of the app's own activities
 * is started. A lifecycle callback registered once by init keeps a count of started activities and
 * calls updateVisibility on every start, resume and stop. setEnabled and restoreIfEnabled also go
 * through updateVisibility. show builds the window, restores its saved position and wires up drag
 * and tap handling, and hide removes it. dotView and windowManager are set together only after
 * addView succeeds and are cleared together in hide, so a non-null dotView means a window is
 * attached.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.evvelin.xcertplay.compat.realSdkInt

// Floating dot overlay for "quick Return" — a draggable circular
// icon-button that stays on screen across apps/launchers. Tap it to
// reopen DiPlay; drag to move it.
// The overlay hides while DiPlay itself is in the foreground (it doesn't
// block the app's UI) and reappears once the app closes.
internal object FloatingDotOverlay {
    private const val TAG = "FloatingDot"
    private const val PREFS = "diplay_floating_dot"
    private const val KEY_X = "dot_x"
    private const val KEY_Y = "dot_y"

    private var windowManager: WindowManager? = null
    private var dotView: View? = null
    /**
     * Counts activities that have started but not yet stopped. It is clamped at zero on stop, so a
     * stop with no counted start, such as one for an activity started before init ran, cannot push
     * it negative.
     */
    private var activityCount = 0
    private var appRegistered = false

    // Registers (only once) the lifecycle callback that decides whether
    // the overlay should be visible based on whether any of our own
    // activities are currently in the foreground.
    fun init(app: Application) {
        // setEnabled and restoreIfEnabled both call init, so this guard keeps it to one registered
        // callback per process.
        if (appRegistered) return
        appRegistered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                activityCount++
                updateVisibility(activity.applicationContext)
            }

            // A resume leaves the count unchanged and only re-runs the check, which hides the dot
            // whenever any activity is started.
            override fun onActivityResumed(activity: Activity) {
                updateVisibility(activity.applicationContext)
            }

            override fun onActivityStopped(activity: Activity) {
                activityCount = (activityCount - 1).coerceAtLeast(0)
                updateVisibility(activity.applicationContext)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * The foreground check comes first, so the dot is never shown over the app's own UI even when
     * enabled and permitted. show returns early if a dot exists and hide returns early if none
     * does, so repeated calls are harmless.
     */
    private fun updateVisibility(context: Context) {
        if (activityCount > 0) {
            hide()
            return
        }
        if (isEnabled(context) && permitted(context)) {
            show(context)
        } else {
            hide()
        }
    }

    fun permitted(context: Context): Boolean {
        // Below API 23 there is no runtime overlay permission to check, so the dot is always
        // treated as permitted.
        return if (realSdkInt() >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else {
            true
        }
    }

    /**
     * Reports whether a window is attached, not whether the setting is on.
     */
    fun isShowing(): Boolean = dotView != null

    fun setEnabled(context: Context, enabled: Boolean) {
        // The setting is saved before updateVisibility runs, so its isEnabled call reads the new
        // value.
        AirPlayPersistence.saveFloatingDot(context, enabled)
        // Ensure init was called even for callers outside the
        // Application.onCreate path.
        val app = context.applicationContext
        if (app is Application) {
            init(app)
        }
        updateVisibility(context.applicationContext)
    }

    fun isEnabled(context: Context): Boolean = AirPlayPersistence.loadFloatingDot(context)

    /**
     * Works like setEnabled but leaves the stored setting unchanged.
     */
    fun restoreIfEnabled(context: Context) {
        val app = context.applicationContext
        if (app is Application) {
            init(app)
        }
        updateVisibility(context.applicationContext)
    }

    fun show(context: Context) {
        if (dotView != null) return
        if (!permitted(context)) {
            Log.w(TAG, "overlay permission not granted")
            return
        }
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        val density = context.resources.displayMetrics.density
        // The dot is 48 dp square. For example, a density of 3 gives 144 px.
        val sizePx = (48f * density).toInt()

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // API 26 and above needs TYPE_APPLICATION_OVERLAY for app overlays, and older releases use
        // TYPE_PHONE.
        val type = if (realSdkInt() >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE keeps key input going to whatever window is below the dot.
        val params = WindowManager.LayoutParams(
            sizePx,
            sizePx,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // With TOP or START, x and y are offsets from the top-left corner, which matches the
        // clamping ranges below.
        params.gravity = Gravity.TOP or Gravity.START
        // Default to the right edge, a third of the way down, if nothing
        // was saved yet.
        val displayMetrics = context.resources.displayMetrics
        // With a width of 1080 and density 3: 1080 - 144 - 48 = 888.
        val defaultX = displayMetrics.widthPixels - sizePx - (16f * density).toInt()
        // Saved positions are clamped to the current screen, so a position saved at another size
        // or orientation still stays visible. coerceAtLeast(0) keeps the range valid if the screen
        // is smaller than the dot.
        params.x = prefs.getInt(KEY_X, defaultX)
            .coerceIn(0, (displayMetrics.widthPixels - sizePx).coerceAtLeast(0))
        params.y = prefs.getInt(KEY_Y, displayMetrics.heightPixels / 3)
            .coerceIn(0, (displayMetrics.heightPixels - sizePx).coerceAtLeast(0))
        params.setTitle("DiPlay dot")

        val view = ImageView(context)
        // Use the app icon as the dot's artwork, falling back to the
        // round launcher mipmap.
        var iconDrawable: Drawable? = null
        try {
            // Any failure is swallowed and leaves the drawable null, which selects the mipmap
            // fallback.
            iconDrawable = context.packageManager.getApplicationIcon(context.packageName)
        } catch (e: Throwable) {}
        if (iconDrawable != null) {
            view.setImageDrawable(iconDrawable)
        } else {
            view.setImageResource(com.evvelin.xcertplay.shared.R.mipmap.ic_launcher_round)
        }

        // Drag vs tap: track touch slop to tell them apart.
        var downRawX = 0f
        var downRawY = 0f
        var isDragging = false
        // Returning true for ACTION_DOWN is what lets this listener receive the later MOVE and UP
        // events.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - downRawX).toInt()
                    val dy = (event.rawY - downRawY).toInt()
                    val slopPx = (8f * density).toInt()
                    // The squared distance is compared with the squared slop, so no square root is
                    // needed. At density 3 the slop is 24 px. Once set, isDragging stays true
                    // until the next ACTION_DOWN.
                    if (dx * dx + dy * dy > slopPx * slopPx) {
                        isDragging = true
                    }
                    if (isDragging) {
                        // Display metrics are read again on every move, so the clamp follows
                        // rotation while the dot is shown.
                        params.x = (params.x + dx).coerceIn(0, (context.resources.displayMetrics.widthPixels - sizePx).coerceAtLeast(0))
                        params.y = (params.y + dy).coerceIn(0, (context.resources.displayMetrics.heightPixels - sizePx).coerceAtLeast(0))
                        try {
                            wm.updateViewLayout(v, params)
                        } catch (e: Throwable) {}
                        // Moving the anchor to the current point makes each dx and dy a step since
                        // the last move, because params already holds the earlier movement.
                        downRawX = event.rawX
                        downRawY = event.rawY
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        // The position is stored only when a drag ends, not on every move.
                        prefs.edit().putInt(KEY_X, params.x).putInt(KEY_Y, params.y).apply()
                    } else {
                        // performClick runs the click listener set below.
                        v.performClick()
                    }
                    true
                }
                else -> false
            }
        }
        view.setOnClickListener {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // The fallback intent needs FLAG_ACTIVITY_NEW_TASK because updateVisibility passes an
            // application context, not an Activity.
            val intentToLaunch = launchIntent ?: Intent(context, DiPlayActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intentToLaunch)
            } catch (t: Throwable) {
                Log.w(TAG, "launch failed", t)
            }
        }

        // Failures leave dotView null, so the next updateVisibility call tries again.
        try {
            wm.addView(view, params)
            dotView = view
            windowManager = wm
            Log.i(TAG, "floating dot shown")
        } catch (t: Throwable) {
            Log.w(TAG, "addView failed", t)
        }
    }

    fun hide() {
        val view = dotView ?: return
        try {
            windowManager?.removeView(view)
        } catch (e: Throwable) {}
        // State is cleared even when removeView throws, so the next show builds a fresh window.
        dotView = null
        windowManager = null
    }
}
