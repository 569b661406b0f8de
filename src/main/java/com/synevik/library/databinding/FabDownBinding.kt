/*
 * Binds the scroll-down button layout: a FrameLayout root holding an ImageView and a TextView,
 * found by id.
 */
package com.synevik.library.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.synevik.library.R

/** View binding of layout/fab_down.xml, written by hand. */
class FabDownBinding private constructor(
    private val rootView: FrameLayout,
    val fabMain: ImageView,
    val fabBatch: TextView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FabDownBinding {
            // Inflates without attaching, so bind gets the layout's own root, while passing parent
            // still applies its layout params.
            val root = inflater.inflate(R.layout.fab_down, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FabDownBinding = FabDownBinding(
            view as FrameLayout,
            view.findViewById(R.id.fabMain),
            view.findViewById(R.id.fabBatch)
        )
    }
}
