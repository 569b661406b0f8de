// Stand-in for SmartSwipe's com.billy.android.swipe.consumer.TranslucentSlidingConsumer (not served on
// Maven Central): slides the wrapped content with the finger, showing what lies behind it.
package com.billy.android.swipe.consumer

import com.billy.android.swipe.SwipeConsumer

class TranslucentSlidingConsumer : SwipeConsumer() {

    override fun onDisplayDistanceChanged(distance: Float) {
        wrapper?.contentView?.translationY = distance
    }
}
