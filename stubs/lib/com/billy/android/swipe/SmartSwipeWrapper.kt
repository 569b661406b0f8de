// Stand-in for SmartSwipe's com.billy.android.swipe.SmartSwipeWrapper (not served on Maven Central): a
// FrameLayout around one content view that hands its touch events to its swipe consumers.
package com.billy.android.swipe

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class SmartSwipeWrapper(context: Context) : FrameLayout(context) {

    private val consumers = mutableListOf<SwipeConsumer>()

    var contentView: View? = null
        private set

    internal fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun removeAllConsumers(): SmartSwipeWrapper {
        consumers.forEach { it.onDetachFromWrapper() }
        consumers.clear()
        return this
    }

    fun <T : SwipeConsumer> addConsumer(consumer: T): T {
        consumers += consumer
        consumer.onAttachToWrapper(this)
        return consumer
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        var intercept = false
        consumers.forEach { intercept = it.onInterceptTouchEvent(ev) || intercept }
        return intercept || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = false
        consumers.forEach { handled = it.onTouchEvent(event) || handled }
        return handled || super.onTouchEvent(event)
    }
}
