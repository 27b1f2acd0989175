/*
 * Returns a RippleDrawable from API 21 on, and on older releases a StateListDrawable that shows a
 * flat colour while pressed or focused and the content otherwise.
 */
package com.evvelin.xcertplay

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build

import com.evvelin.xcertplay.compat.realSdkInt

internal fun compatibleRipple(
    colors: ColorStateList,
    content: Drawable?,
    mask: Drawable?,
): Drawable {
    if (realSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
        return RippleDrawable(colors, content, mask)
    }
    return StateListDrawable().apply {
        // The fallback uses only the default colour, so per-state colours and the mask have no
        // effect before API 21.
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(colors.defaultColor))
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(colors.defaultColor))
        // An empty state set matches every state, so it must be added last; null content falls
        // back to transparent.
        addState(intArrayOf(), content ?: ColorDrawable(Color.TRANSPARENT))
    }
}
