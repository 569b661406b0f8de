/*
 * Fade helpers; each cancels the running animation first, so the latest call wins.
 */
package support.chat.sdk.utils.extensions

import android.view.View

/** Fades the view in from transparent and leaves it VISIBLE. */
fun View.fadeIn(duration: Long) {
    animate().cancel()
    // A view that is already visible fades from its current alpha, which avoids a jump after an
    // interrupted fade-out.
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(1f).setDuration(duration).start()
}

/** Fades the view out and leaves it GONE (a fade cut short by another one keeps the view). */
fun View.fadeOut(duration: Long) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction { visibility = View.GONE }.start()
}
