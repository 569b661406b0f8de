/*
 * Keeps an eight-value radius array and a Path built from it and the view's size.
 * setCornersRounded fills the array, the setter and onSizeChanged rebuild the path, and
 * dispatchDraw clips the children to it.
 */
package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import app.utils.extensions.dpToPx

/** A frame that clips its content to a rounded rectangle; each corner is round or nearly square. */
class HCRoundCornerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val roundRadius = context.dpToPx(16f)
    private val flatRadius = context.dpToPx(4f)
    /**
     * Pairs of x and y radii in Path order (top left, top right, bottom right, bottom left); all
     * corners start round.
     */
    private val radii = FloatArray(8) { roundRadius }
    private val path = Path()
    private val rect = RectF()

    init {
        setWillNotDraw(false)
    }

    /** true = a round corner, false = a nearly square one (the side a group of bubbles joins). */
    fun setCornersRounded(topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean) {
        // The list follows Path order, so bottomRight comes before bottomLeft, and corner i fills
        // radii[2i] and radii[2i+1]. Example: only topLeft true gives 16 dp there and 4 dp at the
        // other three corners.
        listOf(topLeft, topRight, bottomRight, bottomLeft).forEachIndexed { i, round ->
            val r = if (round) roundRadius else flatRadius
            radii[i * 2] = r
            radii[i * 2 + 1] = r
        }
        updatePath()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePath()
    }

    private fun updatePath() {
        path.reset()
        // Uses the current size; before the first layout it is 0 by 0, and onSizeChanged rebuilds
        // the path once the real size is known.
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, radii, Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Saving and restoring limits the clip to the children, so nothing drawn after this method
        // is clipped.
        val save = canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }
}
