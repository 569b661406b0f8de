// Stand-in for DrawableToolbox's top.defaults.drawabletoolbox.DrawableBuilder (not served on Maven Central):
// only the members this project calls, building a GradientDrawable, wrapped in a RippleDrawable on request.
package top.defaults.drawabletoolbox

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

class DrawableBuilder {

    private var shape = GradientDrawable.RECTANGLE
    private var cornerRadius = 0
    private var solidColor = Color.TRANSPARENT
    private var strokeColor = Color.TRANSPARENT
    private var strokeWidth = 0
    private var ripple = false
    private var rippleColor = DEFAULT_RIPPLE_COLOR
    private var gradient = false
    private var gradientType = GradientDrawable.LINEAR_GRADIENT
    private var startColor = Color.TRANSPARENT
    private var centerColor: Int? = null
    private var endColor = Color.TRANSPARENT
    private var angle = 0

    fun oval() = apply { shape = GradientDrawable.OVAL }

    fun rectangle() = apply { shape = GradientDrawable.RECTANGLE }

    fun cornerRadius(radius: Int) = apply { cornerRadius = radius }

    fun solidColor(color: Int) = apply { solidColor = color }

    fun strokeColor(color: Int) = apply { strokeColor = color }

    fun strokeWidth(width: Int) = apply { strokeWidth = width }

    fun ripple(ripple: Boolean = true) = apply { this.ripple = ripple }

    fun rippleColor(color: Int) = apply { rippleColor = color }

    fun gradient(gradient: Boolean = true) = apply { this.gradient = gradient }

    fun gradientColors(startColor: Int, endColor: Int, centerColor: Int?) = apply {
        this.startColor = startColor
        this.endColor = endColor
        this.centerColor = centerColor
    }

    fun linearGradient() = apply { gradientType = GradientDrawable.LINEAR_GRADIENT }

    /** Gradient direction in degrees, counter-clockwise from left→right: 90 is bottom→top, 270 top→bottom. */
    fun angle(angle: Int) = apply { this.angle = angle }

    fun build(): Drawable {
        val content = shapeDrawable().apply {
            if (gradient) {
                gradientType = this@DrawableBuilder.gradientType
                orientation = orientationOf(angle)
                colors = centerColor?.let { intArrayOf(startColor, it, endColor) } ?: intArrayOf(startColor, endColor)
            } else {
                setColor(solidColor)
            }
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }
        if (!ripple) return content
        val mask = shapeDrawable().apply { setColor(Color.WHITE) }
        return RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask)
    }

    private fun shapeDrawable() = GradientDrawable().apply {
        shape = this@DrawableBuilder.shape
        if (this@DrawableBuilder.shape == GradientDrawable.RECTANGLE && this@DrawableBuilder.cornerRadius > 0) {
            cornerRadius = this@DrawableBuilder.cornerRadius.toFloat()
        }
    }

    private fun orientationOf(angle: Int): GradientDrawable.Orientation =
        when (((angle % 360) + 360) % 360 / 45) {
            0 -> GradientDrawable.Orientation.LEFT_RIGHT
            1 -> GradientDrawable.Orientation.BL_TR
            2 -> GradientDrawable.Orientation.BOTTOM_TOP
            3 -> GradientDrawable.Orientation.BR_TL
            4 -> GradientDrawable.Orientation.RIGHT_LEFT
            5 -> GradientDrawable.Orientation.TR_BL
            6 -> GradientDrawable.Orientation.TOP_BOTTOM
            else -> GradientDrawable.Orientation.TL_BR
        }

    private companion object {
        const val DEFAULT_RIPPLE_COLOR = 0x1F000000
    }
}
