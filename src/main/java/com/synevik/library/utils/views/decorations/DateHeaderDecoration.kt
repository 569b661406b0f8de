/*
 * An item decoration that draws a pill with the date of the topmost message row in onDrawOver,
 * after the rows, so it floats above them. Paints and sizes are set up lazily on the first draw,
 * because they need the list's context. Each draw finds the top message row and skips the pill
 * when that row already shows its own date. With pushOut, it slides the pill up as the next day's
 * first row approaches.
 */
package com.synevik.library.utils.views.decorations

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.utils.extensions.dpToPx
import app.utils.extensions.resolveColor
import app.utils.formatting.formatMessageDate
import chat.viewholder.MessagesAdapter

/**
 * Draws the date of the top visible message over the top of the list. With [sticky] false it is
 * drawn only while the list scrolls; with [pushOut] the first row of the next day pushes it up.
 */
class DateHeaderDecoration(
    private val adapter: MessagesAdapter,
    private val sticky: Boolean,
    private val pushOut: Boolean
) : RecyclerView.ItemDecoration() {

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var padding = 0f
    /**
     * False until the first onDrawOver; init runs once, and only then registers the scroll
     * listener.
     */
    private var initialized = false

    private fun init(parent: RecyclerView) {
        val context = parent.context
        // 12 sp converted to pixels with the font scale, so the pill follows the user's text size
        // setting.
        textPaint.textSize = 12 * context.resources.displayMetrics.scaledDensity
        textPaint.color = context.resolveColor(R.color.hc_date_header_text)
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.date_font)
        backgroundPaint.color = context.resolveColor(R.color.hc_date_header_background)
        padding = context.dpToPx(8f)
        // Without stickiness the pill must vanish when scrolling stops; a redraw on idle lets the
        // check in onDrawOver skip it.
        if (!sticky) {
            parent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) recyclerView.invalidate()
                }
            })
        }
        initialized = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!initialized) init(parent)
        if (!sticky && parent.scrollState == RecyclerView.SCROLL_STATE_IDLE) return
        // Rows being removed have no adapter position, and rows for which the adapter has no
        // message are left out.
        val children = (0 until parent.childCount).map { parent.getChildAt(it) }
            .filter { parent.getChildAdapterPosition(it) != RecyclerView.NO_POSITION && adapter.getMessage(parent.getChildAdapterPosition(it)) != null }
        // Among rows whose bottom lies below the list's top edge, the one with the smallest top is
        // the topmost visible message.
        val top = children.filter { it.bottom > 0 }.minByOrNull { it.top } ?: return
        val position = parent.getChildAdapterPosition(top)
        // A row that starts its day and is fully shown already carries the date.
        if (top.top >= 0 && adapter.isFirstOfDay(position)) return
        val message = adapter.getMessage(position) ?: return
        val text = formatMessageDate(parent.context, message, null, null).toString()

        // The pill's height is the text line height plus one padding, and its width is the text
        // width plus a padding on each side.
        val height = textPaint.descent() - textPaint.ascent() + padding
        val width = textPaint.measureText(text) + padding * 2
        var y = padding
        if (pushOut) {
            val next = children.filter { it.top > top.top && adapter.isFirstOfDay(parent.getChildAdapterPosition(it)) }
                .minByOrNull { it.top }
            // Example: with padding 8 and height 30, a next-day row whose top is at 40 lies above
            // 46, so y becomes 40 - 30 - 8 = 2. y can go negative, sliding the pill off the top.
            if (next != null && next.top < y + height + padding) y = next.top - height - padding
        }
        val x = (parent.width - width) / 2f
        rect.set(x, y, x + width, y + height)
        c.drawRoundRect(rect, height / 2, height / 2, backgroundPaint)
        // The baseline sits half a padding plus the ascent below the pill's top, which centers the
        // text in a height that includes one padding.
        c.drawText(text, x + padding, y + padding / 2 - textPaint.ascent(), textPaint)
    }
}
