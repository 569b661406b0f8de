/*
 * Height animations for expandable views. expand measures the wrap-content height and animates up
 * to it, and collapse animates down to zero. Both store their animator in the view's tag, so
 * starting one cancels whichever is running.
 */
package app.utils.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import app.R

fun View.removeSelf() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Grows the view from no height to its wrap-content height.
 */
fun View.expand() {
    // Measuring with the parent's exact width lets wrapped text report its real height. Before
    // layout the width is 0, so it is left unspecified.
    val parentWidth = (parent as? View)?.width ?: 0
    val widthSpec = if (parentWidth > 0) {
        View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
    } else {
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    }
    measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    // Starting from the current height, capped at the target, lets an expand that interrupts a
    // collapse continue from where it stopped.
    animateHeight(height.coerceAtMost(measuredHeight), measuredHeight) {}
}

/**
 * Shrinks the view to no height, then runs onEnd (not when a later expand or collapse takes over).
 */
fun View.collapse(onEnd: () -> Unit) {
    animateHeight(height, 0, onEnd)
}

private fun View.animateHeight(from: Int, to: Int, onEnd: () -> Unit) {
    (getTag(R.id.hc_height_animator) as? Animator)?.cancel()
    val animator = ValueAnimator.ofInt(from, to)
    animator.duration = 200L
    animator.addUpdateListener {
        layoutParams.height = it.animatedValue as Int
        requestLayout()
    }
    animator.addListener(object : AnimatorListenerAdapter() {
        private var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            setTag(R.id.hc_height_animator, null)
            if (cancelled) return
            onEnd()
            // Back to wrap content, so views added later show at their own height.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            requestLayout()
        }
    })
    setTag(R.id.hc_height_animator, animator)
    // Fixes the height to the start value before the animator runs, so a wrap-content view does
    // not appear at full size until the first update.
    layoutParams.height = from
    requestLayout()
    animator.start()
}
