/*
 * Computes pixel boxes for a floating bubble and its text label from screen size, screen density
 * and a size percent. initialBox places a new bubble, drag moves one, and both run the result
 * through clamp so the box stays on screen. Box is an immutable data class, so every move returns
 * a copy. labelBox places the label relative to a finished bubble box, and isDrag tells a tap from
 * a drag.
 */
package com.evvelin.xcertplay

import kotlin.math.abs
import kotlin.math.roundToInt

/** Geometry of the launcher's floating bubble. */
object LauncherBubbleLayout {
    const val MARGIN_DP = 24
    private const val MIN_HEIGHT_DP = 36
    val sizePercents = listOf(8, 10, 12, 16)

    data class Box(val width: Int, val height: Int, val x: Int, val y: Int) {
        val bottom: Int get() = y + height
    }

    /**
     * Returns the listed percent closest to the input. On a tie, minByOrNull keeps the first,
     * smaller entry, so 14 gives 12.
     */
    fun snapSizePercent(percent: Int): Int = sizePercents.minByOrNull { abs(it - percent) } ?: 10

    fun initialBox(
        screenWidthPx: Int,
        screenHeightPx: Int,
        sizePercent: Int,
        iconRatio: Float,
        density: Float,
    ): Box {
        // The height is a share of the screen height, using integer division, with a floor of 36
        // dp. For example, 1080 px at 10% gives 108 px, which is above the 72 px floor at density
        // 2.
        val height = (screenHeightPx * sizePercent / 100).coerceAtLeast((MIN_HEIGHT_DP * density).roundToInt())
        // For example, 108 * 1.75 gives a width of 189.
        val width = (height * iconRatio).roundToInt().coerceAtLeast(1)
        val margin = (MARGIN_DP * density).roundToInt()
        // The bubble starts a margin away from the right edge and 45% of the way down. With a 1920
        // px width and 48 px margin, x is 1683 and y is 486.
        val box = Box(width, height, (screenWidthPx - width - margin).coerceAtLeast(0), (screenHeightPx * 0.45f).roundToInt())
        return clamp(box, screenWidthPx, screenHeightPx)
    }

    /**
     * When the box is larger than the screen, the upper bound is raised to 0, which pins the box
     * at 0.
     */
    fun clamp(box: Box, screenWidthPx: Int, screenHeightPx: Int): Box =
        box.copy(
            x = box.x.coerceIn(0, (screenWidthPx - box.width).coerceAtLeast(0)),
            y = box.y.coerceIn(0, (screenHeightPx - box.height).coerceAtLeast(0)),
        )

    fun drag(origin: Box, dx: Int, dy: Int, screenWidthPx: Int, screenHeightPx: Int): Box =
        clamp(origin.copy(x = origin.x + dx, y = origin.y + dy), screenWidthPx, screenHeightPx)

    /**
     * Returns the width and height left after the insets, each never below 1.
     */
    fun area(screenWidthPx: Int, screenHeightPx: Int, left: Int, top: Int, right: Int, bottom: Int): Pair<Int, Int> {
        val width = (screenWidthPx - left - right).coerceAtLeast(1)
        val height = (screenHeightPx - top - bottom).coerceAtLeast(1)
        return width to height
    }

    fun labelBox(bubble: Box, labelWidthPx: Int, labelHeightPx: Int, gapPx: Int, screenWidthPx: Int): Box {
        // The label is centred over the bubble and kept within the screen width. Its y position is
        // not limited by the screen height.
        val x = (bubble.x + (bubble.width - labelWidthPx) / 2).coerceIn(0, (screenWidthPx - labelWidthPx).coerceAtLeast(0))
        // A label that does not fit above the bubble goes below it.
        val y = (bubble.y - labelHeightPx - gapPx).takeIf { it >= 0 } ?: (bubble.bottom + gapPx)
        return Box(labelWidthPx, labelHeightPx, x, y)
    }

    /**
     * A move exactly equal to the slop still counts as a tap.
     */
    fun isDrag(dx: Int, dy: Int, slopPx: Int): Boolean = abs(dx) > slopPx || abs(dy) > slopPx

    const val DRAG_SLOP_DP = 6

    const val DEFAULT_SIZE_PERCENT = 10

    const val DEFAULT_ICON_RATIO = 1.75f
}
