/*
 * Resolves colour resources to colour ints and picks readable foregrounds by relative luminance: a
 * background above 0.5 gets a dark foreground, anything at or below it gets white.
 */
package app.utils.extensions

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

fun Context.resolveColor(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun View.resolveColor(@ColorRes id: Int): Int = context.resolveColor(id)

/**
 * Black on light colours, white on dark ones.
 */
fun getContrastColor(@ColorInt color: Int): Int {
    return if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE
}

/**
 * A dark grey icon tint on light backgrounds, white on dark ones.
 */
fun getIconColor(@ColorInt background: Int): Int {
    return if (ColorUtils.calculateLuminance(background) > 0.5) Color.parseColor("#FF424242") else Color.WHITE
}

/**
 * The colour with its alpha replaced, e.g. alpha 0.35 gives 0x59 of 0xFF.
 */
fun applyAlpha(@ColorInt color: Int, alpha: Float): Int {
    // Alpha is clamped to 0..1 before scaling, so 1.4 gives 255 and -0.2 gives 0. toInt truncates,
    // so 0.35 × 255 = 89.25 becomes 89.
    return ColorUtils.setAlphaComponent(color, (alpha.coerceIn(0f, 1f) * 255).toInt())
}
