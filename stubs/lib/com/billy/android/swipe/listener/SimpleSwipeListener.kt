// Stand-in for SmartSwipe's com.billy.android.swipe.listener.SimpleSwipeListener (not served on Maven
// Central): a SwipeListener whose callbacks do nothing until overridden.
package com.billy.android.swipe.listener

import com.billy.android.swipe.SmartSwipeWrapper
import com.billy.android.swipe.SwipeConsumer

open class SimpleSwipeListener : SwipeListener {

    override fun onSwipeProcess(wrapper: SmartSwipeWrapper?, consumer: SwipeConsumer, direction: Int, settling: Boolean, progress: Float) {}

    override fun onSwipeOpened(wrapper: SmartSwipeWrapper?, consumer: SwipeConsumer, direction: Int) {}
}
