/*
 * A title sits over a row of stars taken from the inflated layout. Each star's click passes its
 * 1-based position to rate, which keeps only the first value, disables the stars, repaints and
 * reports the value to onRate. Colours follow the chat's extra-messages background.
 */
package com.synevik.library.utils.views.rating_view

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.utils.extensions.applyAlpha
import app.utils.extensions.getContrastColor
import app.utils.extensions.resolveColor
import com.synevik.library.core.options.design.HCChatAreaTheme

/**
 * Asks the customer to rate the chat with one to five stars; the first tap rates (onRate gets
 * 1..5) and locks the view.
 */
@SuppressLint("ViewConstructor")
class HCRatingView(
    context: Context,
    chatArea: HCChatAreaTheme,
    private val onRate: (Int) -> Unit
) : LinearLayout(context) {

    private val stars: List<TextView>

    private val emptyColor: Int

    private val filledColor = context.resolveColor(R.color.hc_rating_star)

    private var rating = 0

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.hc_rating_view, this, true)
        val background = context.resolveColor(chatArea.additionalMessagesBackgroundColor)
        setBackgroundColor(background)
        val textColor = getContrastColor(background)
        findViewById<TextView>(R.id.hcRatingTitle).setTextColor(textColor)
        val row = findViewById<LinearLayout>(R.id.hcRatingStars)
        // Every child of the row is treated as a star in layout order, so the row must hold only
        // TextViews, and the child count sets the top value.
        stars = (0 until row.childCount).map { row.getChildAt(it) as TextView }
        stars.forEachIndexed { index, star ->
            star.setOnClickListener { rate(index + 1) }
        }
        emptyColor = applyAlpha(textColor, 0.35f)
        paint()
    }

    private fun rate(value: Int) {
        if (rating != 0) return
        rating = value
        stars.forEach { it.isEnabled = false }
        paint()
        onRate(value)
    }

    /**
     * Example: rating 3 colours indices 0, 1 and 2 with the star colour and leaves 3 and 4 faded;
     * in init the rating is 0, so all are faded.
     */
    private fun paint() {
        stars.forEachIndexed { index, star ->
            star.setTextColor(if (index < rating) filledColor else emptyColor)
        }
    }
}
