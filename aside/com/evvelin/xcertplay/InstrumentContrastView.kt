/*
 * Paints edge fades over the plan's rectangle, and only when it shows the full map. onDraw works
 * out the rectangle and colours, then calls fade once per band; fade reuses one Paint by swapping
 * its shader.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Draws edge fades in the background colour around the plan's area when it shows the full map.
 */
private class InstrumentContrastView(
    context: Context,
    private val plan: DiLink51ClusterLayout.Plan,
    private val background: Int,
) : View(context) {
    private val paint = Paint()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val l = plan.left.toFloat()
        val t = plan.top.toFloat()
        val r = (plan.left + plan.width).toFloat()
        val b = (plan.top + plan.height).toFloat()
        // Alpha cleared, so this is the fully transparent end of each fade.
        val bgColor = background and 0x00FFFFFF
        // Same RGB at alpha 0xD2, so the side columns start slightly see-through.
        val opaqueBg = (background and 0x00FFFFFF) or (0xD2 shl 24)
        if (plan.fullMap) {
            // Top band.
            fade(canvas, l, t, l, t + 64f, background, bgColor, l, t, r, t + 64f)
            // Bottom band.
            fade(canvas, l, b - 48f, l, b, bgColor, background, l, b - 48f, r, b)
            // Side columns, scaled from a 1920-wide layout.
            val side = plan.width * 460f / 1920f
            // For a 1280-wide plan, side is 1280 * 460 / 1920 ≈ 306.7 px per column.
            fade(canvas, l, t, l + side, t, opaqueBg, bgColor, l, t, l + side, b)
            fade(canvas, r - side, t, r, t, bgColor, opaqueBg, r - side, t, r, b)
        }
        // Drops the last gradient so the Paint does not hold it between draws.
        paint.shader = null
    }

    private fun fade(
        canvas: Canvas,
        x1: Float, y1: Float, x2: Float, y2: Float,
        c1: Int, c2: Int,
        rl: Float, rt: Float, rr: Float, rb: Float,
    ) {
        // CLAMP keeps the end colours beyond the gradient line, which is why a horizontal line can
        // fill a full-height column.
        paint.shader = LinearGradient(x1, y1, x2, y2, c1, c2, Shader.TileMode.CLAMP)
        canvas.drawRect(rl, rt, rr, rb, paint)
    }
}
