/*
 * A self-drawn view of three dots whose radii follow a sine wave, each a third of a cycle apart.
 * One repeating ValueAnimator drives a shared phase from 0 to 1 every 900 ms and redraws on each
 * update. updateAnimation alone decides whether to run or stop it. It is called on attach, on
 * visibility changes, and from show and hide, so the animation runs only while the view is
 * attached and shown.
 */
package com.synevik.library.utils.views.indicator

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Three pulsing dots that run while the view is shown. */
class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    /**
     * Position in the current cycle, from 0 to 1; the animator writes it and onDraw reads it.
     */
    private var phase = 0f
    // Created on first start: the View constructor may report visibility before fields exist.
    private var animator: ValueAnimator? = null

    fun setIndicatorColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    fun show() {
        visibility = VISIBLE
        updateAnimation()
    }

    fun hide() {
        visibility = GONE
        updateAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Asks for 40 by 16 dp, within whatever the parent's specs allow.
        setMeasuredDimension(
            resolveSize((40 * density).toInt(), widthMeasureSpec),
            resolveSize((16 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val step = width / 3f
        // 80 percent of half the smaller of the slot width and the height, so neighbouring dots
        // never touch. Example: 120 by 48 px gives 40 px slots and a maximum radius of 16.
        val maxRadius = min(step, height.toFloat()) / 2f * 0.8f
        for (i in 0 until 3) {
            // Each dot lags the one before by a third of a cycle. pulse runs from 0 to 1, giving
            // radii from 40 to 100 percent of maxRadius.
            val pulse = (sin(2 * PI * (phase - i / 3.0)) + 1) / 2
            canvas.drawCircle(step * i + step / 2, height / 2f, maxRadius * (0.4f + 0.6f * pulse.toFloat()), paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the update callbacks, so a detached view is no longer invalidated.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    private fun updateAnimation() {
        // isShown is false when this view or any ancestor is not visible, or when the view is not
        // in a window.
        if (isAttachedToWindow && isShown) {
            val running = animator ?: ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 900
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    phase = it.animatedValue as Float
                    invalidate()
                }
            }.also { animator = it }
            // A cancelled animator reports not started, so it starts again from phase 0 when shown
            // again.
            if (!running.isStarted) running.start()
        } else {
            animator?.cancel()
        }
    }
}
