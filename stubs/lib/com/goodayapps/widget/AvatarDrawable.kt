// Stand-in for goodayapps' com.goodayapps.widget.AvatarDrawable and its builders (not served on Maven
// Central): a filled circle with a centred icon, or else centred placeholder text.
package com.goodayapps.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint

class AvatarDrawable private constructor(
    private val icon: Drawable?,
    private val size: Int,
    backgroundColor: Int,
    private val volumetric: Volumetric,
    private val placeholder: Placeholder
) : Drawable() {

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor }
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = placeholder.color
        textAlign = Paint.Align.CENTER
        placeholder.typeface?.let { typeface = it }
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun draw(canvas: Canvas) {
        val box = if (bounds.isEmpty) Rect(0, 0, size, size) else bounds
        val cx = box.exactCenterX()
        val cy = box.exactCenterY()
        val radius = minOf(box.width(), box.height()) / 2f
        canvas.drawCircle(cx, cy, radius, circlePaint)

        if (icon != null) {
            val half = (radius / 2).toInt()
            icon.setBounds(cx.toInt() - half, cy.toInt() - half, cx.toInt() + half, cy.toInt() + half)
            icon.draw(canvas)
        } else if (!placeholder.text.isNullOrEmpty()) {
            textPaint.textSize = placeholder.size ?: (radius * 2 / 3)
            val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2
            canvas.drawText(placeholder.text.toString(), cx, baseline, textPaint)
        }

        if (volumetric == Volumetric.ALL ||
            (volumetric == Volumetric.PLACEHOLDER && icon == null) ||
            (volumetric == Volumetric.DRAWABLE && icon != null)
        ) {
            shadePaint.shader = RadialGradient(
                cx, cy - radius / 2, radius * 1.5f,
                intArrayOf(0x26FFFFFF, Color.TRANSPARENT, 0x26000000), floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, radius, shadePaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        circlePaint.alpha = alpha
        textPaint.alpha = alpha
        icon?.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        circlePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /** Which parts get a soft light-from-above shading. */
    enum class Volumetric { NONE, ALL, DRAWABLE, PLACEHOLDER }

    class Placeholder private constructor(
        val size: Float?,
        val text: CharSequence?,
        val color: Int,
        val typeface: Typeface?
    ) {
        class Builder {
            private var size: Float? = null
            private var text: CharSequence? = null
            private var color: Int? = null
            private var typeface: Typeface? = null

            fun size(size: Float?) = apply { this.size = size }

            fun text(text: CharSequence?) = apply { this.text = text }

            fun color(color: Int?) = apply { this.color = color }

            fun typeface(typeface: Typeface?) = apply { this.typeface = typeface }

            fun build() = Placeholder(size, text, color ?: Color.WHITE, typeface)
        }
    }

    class Builder {
        private var drawable: Drawable? = null
        private var size = DEFAULT_SIZE
        private var backgroundColor: Int? = null
        private var volumetric = Volumetric.NONE
        var placeholder: Placeholder = Placeholder.Builder().build()

        fun drawable(drawable: Drawable?) = apply { this.drawable = drawable }

        fun size(size: Int) = apply { this.size = size }

        fun backgroundColor(color: Int?) = apply { backgroundColor = color }

        fun volumetric(volumetric: Volumetric) = apply { this.volumetric = volumetric }

        fun build() = AvatarDrawable(drawable, size, backgroundColor ?: Color.LTGRAY, volumetric, placeholder)
    }

    private companion object {
        const val DEFAULT_SIZE = 96
    }
}
