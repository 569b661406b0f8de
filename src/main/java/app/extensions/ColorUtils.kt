/*
 * Colour helpers that work on Android's packed ARGB ints.
 */
package app.extensions

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

object ColorUtils {

    /**
     * Mixes the colour with white, keeping `factor` of it (alpha kept): 1 gives the colour,
     * 0 white, and adjustColor(0xFF0000, 0.2f) a pale red 0xFFCCCC.
     */
    @ColorInt
    fun adjustColor(@ColorInt color: Int, factor: Float): Int {
        // Factors outside [0, 1] are clamped, so 1.5 behaves like 1 and returns the colour
        // unchanged.
        val keep = factor.coerceIn(0f, 1f)
        // Each channel moves toward 255 by the share not kept: a channel of 100 at keep 0.5 gives
        // 255 - 155 × 0.5 = 177.5, which rounds to 178.
        fun mix(channel: Int) = (255 - (255 - channel) * keep).roundToInt()
        return Color.argb(Color.alpha(color), mix(Color.red(color)), mix(Color.green(color)), mix(Color.blue(color)))
    }
}
