// Stand-in for SmartSwipe's com.billy.android.swipe.SwipeConsumer (not served on Maven Central): tracks a
// drag in an enabled direction, reports progress 0..1 of the open distance, and on release settles open
// (past a third of the distance or on a fling that way) or back closed.
package com.billy.android.swipe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import com.billy.android.swipe.listener.SwipeListener
import kotlin.math.abs

abstract class SwipeConsumer {

    protected var wrapper: SmartSwipeWrapper? = null
        private set

    private val swipeListeners = mutableListOf<SwipeListener>()
    private var enabledDirections = SmartSwipe.DIRECTION_NONE
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null
    private var settleAnimator: ValueAnimator? = null

    /** The direction of the swipe under way: DIRECTION_TOP for a drag downwards, DIRECTION_BOTTOM upwards. */
    var direction = SmartSwipe.DIRECTION_NONE
        private set

    /** The signed distance the content is dragged by, in pixels. */
    var distance = 0f
        private set

    var progress = 0f
        private set

    fun enableVertical(): SwipeConsumer {
        enabledDirections = enabledDirections or SmartSwipe.DIRECTION_VERTICAL
        return this
    }

    fun addListener(listener: SwipeListener): SwipeConsumer {
        swipeListeners += listener
        return this
    }

    /** Moves the content to the new distance. */
    protected abstract fun onDisplayDistanceChanged(distance: Float)

    /** The distance at which the swipe is fully open: the wrapper's height. */
    protected open fun openDistance(): Int = wrapper?.height?.takeIf { it > 0 } ?: 1

    internal fun onAttachToWrapper(wrapper: SmartSwipeWrapper) {
        this.wrapper = wrapper
    }

    internal fun onDetachFromWrapper() {
        settleAnimator?.cancel()
        wrapper = null
    }

    internal fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (settleAnimator != null) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTracking(ev)
            MotionEvent.ACTION_MOVE -> {
                track(ev)
                if (!dragging) tryStartDrag(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!dragging) stopTracking()
        }
        return dragging
    }

    internal fun onTouchEvent(ev: MotionEvent): Boolean {
        if (settleAnimator != null) return true
        if (enabledDirections == SmartSwipe.DIRECTION_NONE) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTracking(ev)
            MotionEvent.ACTION_MOVE -> {
                track(ev)
                if (dragging || tryStartDrag(ev)) dragTo(ev.y - downY)
            }
            MotionEvent.ACTION_UP -> {
                track(ev)
                if (dragging) release()
                stopTracking()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) settle(open = false)
                stopTracking()
            }
        }
        return true
    }

    private fun startTracking(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        dragging = false
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain().apply { addMovement(ev) }
    }

    private fun track(ev: MotionEvent) {
        velocityTracker?.addMovement(ev)
    }

    private fun stopTracking() {
        dragging = false
        velocityTracker?.recycle()
        velocityTracker = null
    }

    private fun tryStartDrag(ev: MotionEvent): Boolean {
        val context = wrapper?.context ?: return false
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        val dx = ev.x - downX
        val dy = ev.y - downY
        if (abs(dy) <= slop || abs(dy) <= abs(dx)) return false
        val wanted = if (dy > 0) SmartSwipe.DIRECTION_TOP else SmartSwipe.DIRECTION_BOTTOM
        if (enabledDirections and wanted == 0) return false
        direction = wanted
        dragging = true
        // Starts from where the slop was crossed, so the content does not jump.
        downY += if (dy > 0) slop else -slop
        wrapper?.parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    private fun dragTo(dy: Float) {
        val open = openDistance().toFloat()
        val clamped = if (direction == SmartSwipe.DIRECTION_TOP) dy.coerceIn(0f, open) else dy.coerceIn(-open, 0f)
        moveTo(clamped, settling = false)
    }

    private fun moveTo(distance: Float, settling: Boolean) {
        this.distance = distance
        progress = (abs(distance) / openDistance()).coerceIn(0f, 1f)
        onDisplayDistanceChanged(distance)
        swipeListeners.toList().forEach { it.onSwipeProcess(wrapper, this, direction, settling, progress) }
    }

    private fun release() {
        val context = wrapper?.context
        val velocity = velocityTracker?.run {
            computeCurrentVelocity(1000)
            yVelocity
        } ?: 0f
        val minFling = context?.let { ViewConfiguration.get(it).scaledMinimumFlingVelocity } ?: Int.MAX_VALUE
        val towardsOpen = if (direction == SmartSwipe.DIRECTION_TOP) velocity > 0 else velocity < 0
        val open = if (abs(velocity) > minFling) towardsOpen else progress >= OPEN_FRACTION
        settle(open)
    }

    private fun settle(open: Boolean) {
        val target = when {
            !open -> 0f
            direction == SmartSwipe.DIRECTION_TOP -> openDistance().toFloat()
            else -> -openDistance().toFloat()
        }
        settleAnimator = ValueAnimator.ofFloat(distance, target).apply {
            duration = SETTLE_DURATION
            addUpdateListener { moveTo(it.animatedValue as Float, settling = true) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    settleAnimator = null
                    if (open) {
                        swipeListeners.toList().forEach { it.onSwipeOpened(wrapper, this@SwipeConsumer, direction) }
                    } else {
                        // When the swipe settles back closed, this stub only resets the direction
                        // and tells no listener, and on release it reports nothing either, whereas
                        // SmartSwipe's SwipeListener also has onSwipeRelease and onSwipeClosed
                        // callbacks that its consumers call at those points.
                        direction = SmartSwipe.DIRECTION_NONE
                    }
                }
            })
            start()
        }
    }

    private companion object {
        const val OPEN_FRACTION = 1f / 3
        const val SETTLE_DURATION = 200L
    }
}
