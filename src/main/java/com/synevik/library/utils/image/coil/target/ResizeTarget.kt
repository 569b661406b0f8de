/*
 * A Coil target that puts each load stage's drawable into one image view and, once the image
 * arrives, sets the view's layout height from the image's proportions.
 */
package com.synevik.library.utils.image.coil.target

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatImageView
import app.extensions.scaleToAspect
import coil.target.Target

/**
 * Shows the placeholder, the result or the error image in the view, and on success gives the view
 * the image's aspect ratio: its height follows from its width (a fixed layout width, else the
 * measured one). For a 400 by 300 image in a 200 px wide view the height becomes 150.
 */
class ResizeTarget(private val view: AppCompatImageView) : Target {

    override fun onStart(placeholder: Drawable?) {
        view.setImageDrawable(placeholder)
    }

    override fun onSuccess(result: Drawable) {
        view.setImageDrawable(result)
        val imageWidth = result.intrinsicWidth
        val imageHeight = result.intrinsicHeight
        // Without layout params, or for a drawable with no intrinsic size such as a plain color,
        // the view keeps its current height.
        val params = view.layoutParams ?: return
        if (imageWidth <= 0 || imageHeight <= 0) return
        // A fixed width in the params wins. Before the first layout view.width is 0, and with no
        // usable width the height is left alone.
        val width = when {
            params.width > 0 -> params.width
            view.width > 0 -> view.width
            else -> return
        }
        params.height = imageWidth.toFloat().scaleToAspect(imageHeight.toFloat(), width)
        // Assigning the params back requests a new layout with the new height.
        view.layoutParams = params
    }

    override fun onError(error: Drawable?) {
        view.setImageDrawable(error)
    }
}
