/*
 * A linear layout manager that replaces the default smooth scroll with one at a fixed, faster
 * speed, so a jump across many rows ends quickly.
 */
package com.synevik.library.utils.list

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose smooth scroll runs about three times faster than the default.
 */
class SpeedyLinearLayoutManager(
    context: Context,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * Each call builds a fresh scroller aimed at the position; state is not used.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // The speed is in milliseconds per pixel: 8 ms per inch divided by the screen's
                // dots per inch. At 480 dpi a pixel takes about 0.017 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
            }
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    private companion object {
        const val MILLISECONDS_PER_INCH = 8f
    }
}
