/*
 * Draws a rounded badge with the current speed in km/h over the cluster, and hides itself whenever
 * there is no fresh reading. Attaching subscribes to the saved speedometer settings. Each settings
 * change reapplies layout and opacity, and starts or stops the speed and album-artwork observers.
 * Speed callbacks are posted to the main looper and filtered by a generation counter and a
 * two-second age limit; a delayed runnable clears the speed when readings stop. The background
 * fades from its last shown color toward a target, either the fixed dark color or a color taken
 * from the artwork, and onDraw keeps requesting frames until the fade ends.
 */
package com.evvelin.xcertplay

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.core.graphics.ColorUtils
import com.evvelin.xcertplay.airplay.ClusterSpeedometerOverlay
import com.evvelin.xcertplay.hud.BydClusterSpeedReader

/**
 * observeSpeed takes the per-reading callback and returns a function that cancels that
 * subscription; by default it subscribes through BydClusterSpeedReader.
 */
class ClusterSpeedometerView(
    context: Context,
    private val observeSpeed: ((Int?) -> Unit) -> (() -> Unit) =
        { onChanged -> BydClusterSpeedReader.observe(context, onChanged) },
) : View(context) {
    private var stopObservingSettings: (() -> Unit)? = null
    private var stopObservingArtwork: (() -> Unit)? = null
    private var stopObservingSpeed: (() -> Unit)? = null
    // Incremented by every new speed subscription and by stopSpeed, so callbacks already posted by
    // an earlier subscription no longer match and are dropped.
    private var readingGeneration = 0
    private var useAlbumColor = false
    private var albumArtwork: Bitmap? = null
    private var albumColor: Int? = null
    private var speedKmh: Int? = null
    // The fade runs from previousBackgroundColor to targetBackgroundColor, starting at
    // backgroundChangedAt in elapsedRealtime milliseconds; both colors start equal, so no visible
    // fade happens at first.
    private var previousBackgroundColor = Color.rgb(12, 14, 18)
    private var targetBackgroundColor = previousBackgroundColor
    private var backgroundChangedAt = 0L
    private val colorEvaluator = ArgbEvaluator()
    private val main = Handler(Looper.getMainLooper())
    // Scheduled two seconds after each accepted reading; running it sets the speed to null, which
    // hides the view.
    private val expireSpeed = Runnable { setSpeedKmh(null) }

    // Percentages handed to ClusterSpeedometerOverlay.rect in onDraw; setLayout stores them
    // without clamping.
    private var xPercent = 82
    private var yPercent = 30
    private var sizePercent = 50
    private var opacityPercent = 85
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 220, 220, 225)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val rect = RectF()

    init {
        applyPalette()
        // Stays hidden until setSpeedKmh receives a non-null value.
        visibility = GONE
    }

    private fun stopSpeed() {
        // Bumping the generation first makes any reading already queued on the handler return
        // without effect.
        readingGeneration++
        stopObservingSpeed?.invoke()
        stopObservingSpeed = null
        // Clears both queued reading posts and the pending expireSpeed from this view's own
        // handler.
        main.removeCallbacksAndMessages(null)
        setSpeedKmh(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stopObservingSettings = AirPlayPersistence.observeClusterSpeedometer(context) { applySettings() }
        // Also applied directly so the stored settings take effect without waiting for a change.
        applySettings()
    }

    override fun onDetachedFromWindow() {
        stopObservingSettings?.invoke()
        stopObservingSettings = null
        // Releasing both observers and resetting their state lets a later attach start from
        // scratch.
        stopSpeed()
        stopArtwork()
        super.onDetachedFromWindow()
    }

    // Can run repeatedly: observers are started only when their stop function is null, so repeated
    // calls never subscribe twice.
    private fun applySettings() {
        setLayout(
            AirPlayPersistence.loadClusterSpeedometerX(context),
            AirPlayPersistence.loadClusterSpeedometerY(context),
            AirPlayPersistence.loadClusterSpeedometerSize(context),
        )
        setOpacity(AirPlayPersistence.loadClusterSpeedometerOpacity(context))
        useAlbumColor = AirPlayPersistence.loadClusterSpeedometerAlbumColor(context)
        val enabled = AirPlayPersistence.loadClusterSpeedometerEnabled(context)
        if (enabled && useAlbumColor) {
            if (stopObservingArtwork == null) {
                stopObservingArtwork = ClusterMusicState.observe { snapshot ->
                    if (albumArtwork !== snapshot.artwork) {
                        albumArtwork = snapshot.artwork
                        albumColor = snapshot.artwork
                            ?.takeUnless { it.isRecycled }
                            ?.let { ClusterMusicView.coverFrameColor(it) }
                        updateBackgroundTarget()
                    }
                }
            }
        } else stopArtwork()
        // Runs even when album color is off, so switching the option off fades back to the default
        // color.
        updateBackgroundTarget()
        if (!enabled) {
            stopSpeed()
            return
        }
        if (stopObservingSpeed == null) {
            // Readings from an older subscription are ignored; stale or silent readings hide the view.
            val generation = ++readingGeneration
            stopObservingSpeed = observeSpeed { kmh ->
                val received = android.os.SystemClock.elapsedRealtime()
                main.post {
                    if (generation != readingGeneration || !isAttachedToWindow) return@post
                    main.removeCallbacks(expireSpeed)
                    setSpeedKmh(kmh?.takeIf {
                        android.os.SystemClock.elapsedRealtime() - received < 2_000L
                    })
                    // Each accepted reading pushes the expiry back by another two seconds.
                    main.postDelayed(expireSpeed, 2_000L)
                }
            }
        }
    }

    fun setLayout(xPercent: Int, yPercent: Int, sizePercent: Int) {
        this.xPercent = xPercent
        this.yPercent = yPercent
        this.sizePercent = sizePercent
        invalidate()
    }

    fun setOpacity(percent: Int) {
        // Out-of-range input is clamped, for example 5 becomes 20; an unchanged value skips the
        // repaint.
        val safe = percent.coerceIn(20, 100)
        if (safe == opacityPercent) return
        opacityPercent = safe
        applyPalette()
        invalidate()
    }

    fun setSpeedKmh(value: Int?) {
        // Clamped to 0..300, for example 350 becomes 300; a repeated value returns early with no
        // redraw.
        val sanitized = value?.coerceIn(0, 300)
        if (sanitized == speedKmh) return
        speedKmh = sanitized
        visibility = if (sanitized == null) GONE else VISIBLE
        if (sanitized != null) bringToFront()
        invalidate()
    }

    private fun stopArtwork() {
        stopObservingArtwork?.invoke()
        stopObservingArtwork = null
        albumArtwork = null
        albumColor = null
    }

    // Blends the two colors by the fraction that ClusterMusicView.progress returns for the time
    // since the change.
    private fun backgroundColor(now: Long): Int =
        colorEvaluator.evaluate(
            ClusterMusicView.progress(now, backgroundChangedAt),
            previousBackgroundColor,
            targetBackgroundColor,
        ) as Int

    private fun updateBackgroundTarget() {
        val target = if (useAlbumColor) albumColor ?: Color.rgb(12, 14, 18) else Color.rgb(12, 14, 18)
        if (target == targetBackgroundColor) return
        val now = android.os.SystemClock.elapsedRealtime()
        // Starting from the color now on screen, not the old target, lets a change made mid-fade
        // continue without a jump.
        previousBackgroundColor = backgroundColor(now)
        targetBackgroundColor = target
        backgroundChangedAt = now
        invalidate()
    }

    private fun applyPalette() {
        // At 85 percent, 255*85/100 gives 216 in integer math; 20 percent gives 51, the lower
        // clamp. The stroke alpha is then 216*0.16 = 34, with a floor of 10.
        val alpha = (255 * opacityPercent / 100).coerceIn(51, 255)
        backgroundPaint.color = Color.argb(alpha, 12, 14, 18)
        strokePaint.color = Color.argb((alpha * 0.16f).toInt().coerceAtLeast(10), 255, 255, 255)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes all the space the parent offers, at least one pixel each way.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1),
            MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(1))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val speed = speedKmh ?: return
        val bounds = ClusterSpeedometerOverlay.rect(width, height, xPercent, yPercent, sizePercent)
        val x = bounds.left.toFloat()
        val y = bounds.top.toFloat()
        val w = bounds.width.toFloat()
        val h = bounds.height.toFloat()
        val cx = x + w / 2f
        rect.set(x, y, x + w, y + h)
        val now = android.os.SystemClock.elapsedRealtime()
        val background = backgroundColor(now)
        // The opacity alpha is applied over the RGB of the current fade color; the fade color's
        // own alpha is discarded.
        backgroundPaint.color = Color.argb(
            (255 * opacityPercent / 100).coerceIn(51, 255),
            Color.red(background),
            Color.green(background),
            Color.blue(background),
        )
        // Keeps scheduling frames until the fade reaches full progress.
        if (ClusterMusicView.progress(now, backgroundChangedAt) < 1f) postInvalidateOnAnimation()
        val r = h * 0.22f
        canvas.drawRoundRect(rect, r, r, backgroundPaint)
        canvas.drawRoundRect(rect, r, r, strokePaint)
        if (useAlbumColor) {
            // Pick black or white text, whichever contrasts more with the background.
            val luminance = ColorUtils.calculateLuminance(background)
            val contrast = (luminance + 0.05) / 0.05
            // Luminance 0.2 gives 0.25/0.05 = 5.0 against black and 1.05/0.25 = 4.2 against white,
            // so the text is black.
            val inverse = 1.05 / (luminance + 0.05)
            val textColor = if (contrast >= inverse) Color.BLACK else Color.WHITE
            speedPaint.color = textColor
            unitPaint.color = textColor
        } else {
            speedPaint.color = Color.WHITE
            unitPaint.color = Color.argb(210, 220, 220, 225)
        }
        // Text sizes scale with badge height, for example 48 and 16 px for a 100 px badge.
        speedPaint.textSize = h * 0.48f
        unitPaint.textSize = h * 0.16f
        val speedBounds = Rect()
        val unitBounds = Rect()
        val speedText = speed.toString()
        speedPaint.getTextBounds(speedText, 0, speedText.length, speedBounds)
        unitPaint.getTextBounds("km/h", 0, 4, unitBounds)
        val gap = h * 0.06f
        val contentHeight = speedBounds.height() + gap + unitBounds.height()
        // Centers the number, gap and unit as one block; subtracting the negative bounds top turns
        // each top edge into a text baseline.
        val top = y + (h - contentHeight) / 2f
        canvas.drawText(speedText, cx, top - speedBounds.top, speedPaint)
        canvas.drawText("km/h", cx, top + speedBounds.height() + gap - unitBounds.top, unitPaint)
    }
}
