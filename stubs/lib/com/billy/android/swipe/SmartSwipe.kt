// Stand-in for SmartSwipe's com.billy.android.swipe.SmartSwipe (not served on Maven Central): wraps a view
// so that swipe consumers can drag it.
package com.billy.android.swipe

import android.view.View
import android.view.ViewGroup

object SmartSwipe {
    const val DIRECTION_NONE = 0
    const val DIRECTION_TOP = 4
    const val DIRECTION_BOTTOM = 8
    const val DIRECTION_VERTICAL = DIRECTION_TOP or DIRECTION_BOTTOM

    /**
     * Puts the view into a SmartSwipeWrapper that takes its place (index and layout params) in its
     * parent; a view already wrapped gives its wrapper back.
     */
    @JvmStatic
    fun wrap(view: View): SmartSwipeWrapper {
        (view.parent as? SmartSwipeWrapper)?.let { return it }
        val wrapper = SmartSwipeWrapper(view.context)
        (view.parent as? ViewGroup)?.let { parent ->
            val index = parent.indexOfChild(view)
            val params = view.layoutParams
            parent.removeViewAt(index)
            parent.addView(wrapper, index, params)
        }
        wrapper.setContentView(view)
        return wrapper
    }
}
