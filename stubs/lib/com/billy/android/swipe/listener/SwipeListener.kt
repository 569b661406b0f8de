// Stand-in for SmartSwipe's com.billy.android.swipe.listener.SwipeListener (not served on Maven Central).
package com.billy.android.swipe.listener

import com.billy.android.swipe.SmartSwipeWrapper
import com.billy.android.swipe.SwipeConsumer

interface SwipeListener {

    /** The swipe moved: progress is 0 (closed) to 1 (open); settling is true while it animates after release. */
    fun onSwipeProcess(wrapper: SmartSwipeWrapper?, consumer: SwipeConsumer, direction: Int, settling: Boolean, progress: Float)

    /** The swipe reached its open distance and settled there. */
    fun onSwipeOpened(wrapper: SmartSwipeWrapper?, consumer: SwipeConsumer, direction: Int)
}
