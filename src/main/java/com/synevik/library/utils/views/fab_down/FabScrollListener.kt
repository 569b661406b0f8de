/*
 * Drives the button's visibility from scroll deltas, reporting hidden whenever the first visible
 * item is at index 0 and otherwise only when accumulated distance crosses the threshold.
 */
package com.synevik.library.utils.views.fab_down

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Accumulates vertical scroll distance and reports whether the button should be shown.
class FabScrollListener(
    private val threshold: Float,
    private val callback: ((Boolean) -> Unit)? = null
) : RecyclerView.OnScrollListener() {

    private var scrolledPastThreshold = false
    private var accumulatedDy = 0f

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The cast throws for any layout manager that is not a LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val index = layoutManager.findFirstVisibleItemPosition()
        if (index == 0) {
            callback?.invoke(false)
            scrolledPastThreshold = false
        } else if (dy > 0) {
            // The sum is not reset on a change of direction: with threshold 300, scrolling down
            // 200 and then up needs 500 more before hidden is reported.
            accumulatedDy += dy
            if (accumulatedDy > threshold) {
                accumulatedDy = 0f
                callback?.invoke(true)
                scrolledPastThreshold = true
            }
        } else {
            accumulatedDy += dy
            if (accumulatedDy < -threshold) {
                callback?.invoke(false)
                accumulatedDy = 0f
                scrolledPastThreshold = false
            }
        }
    }

    companion object
}
