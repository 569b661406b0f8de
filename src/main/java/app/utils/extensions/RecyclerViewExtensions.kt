/*
 * Scroll helpers for the message list: they hide the keyboard when a drag starts, fade the
 * branding with distance from the bottom, and turn off change animations.
 */
package app.utils.extensions

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

/**
 * Hides the keyboard as soon as the user starts dragging the list.
 */
fun RecyclerView.hideKeyboardOnScroll(edit: EditText) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                edit.context.hideKeyboard()
            }
        }
    })
}

/**
 * Fades the branding out as the list scrolls away from the newest message (the bottom of a
 * reversed list); it is fully shown (alpha 1) only at the bottom.
 */
fun RecyclerView.attachBranding(branding: View, enabled: Boolean) {
    if (!enabled) return
    val fadeDistance = context.dpToPx(48f)
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Distance to the scroll end is range minus visible extent minus offset, clamped below
            // at 0.
            val fromBottom = recyclerView.computeVerticalScrollRange() -
                recyclerView.computeVerticalScrollExtent() -
                recyclerView.computeVerticalScrollOffset()
            // Alpha falls linearly over 48 dp. At density 2 that is 96 px, so 48 px from the
            // bottom gives 0.5, and 96 px or more gives 0.
            branding.alpha = (1f - fromBottom.coerceAtLeast(0) / fadeDistance).coerceIn(0f, 1f)
        }
    })
}

/**
 * Updates of a shown message replace it in place, without the change cross-fade.
 */
fun RecyclerView.setupItemAnimator() {
    (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
}
