/*
 * Converts dp to pixels by display density, and the Int form rounds to the nearest pixel.
 */
package app.utils.extensions

import android.content.Context

fun Context.dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

fun Context.dpToPx(dp: Int): Int = Math.round(dp * resources.displayMetrics.density)
