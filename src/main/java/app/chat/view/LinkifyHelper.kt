package app.chat.view

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.util.Random
import java.util.regex.Pattern

/**
 * Holds patterns in the order they were added, then wraps each match in a LinkSpan.
 */
class LinkifyHelper {

    /**
     * Internal class that represents a pattern with its style and click listener
     */
    internal inner class PatternItem(val pattern: Pattern, val style: PatternStyle?, val listener: LinkClickListener?)

    /**
     * Internal class that represents a clickable span of a matched pattern
     */
    internal inner class LinkSpan(private val item: PatternItem) : ClickableSpan() {

        override fun onClick(widget: View) {
            if (item.listener != null) {
                // Expects the widget to be a TextView with Spanned text; anything else throws
                // ClassCastException.
                val text = (widget as TextView).text
                val spanned = text as Spanned
                val start = spanned.getSpanStart(this)
                val end = spanned.getSpanEnd(this)

                // The text is read from the span's bounds when it is clicked, not when it was
                // matched.
                item.listener.onLinkClick(spanned.subSequence(start, end).toString())
            }
            widget.invalidate()
        }

        override fun updateDrawState(ds: TextPaint) {
            val patternStyle = item.style
            // A null style leaves the paint as the TextView set it.
            patternStyle?.applyStyle(ds)
        }
    }

    /**
     * A callback interface that linkify will issue to you whenever a match is found, and it is clicked
     *
     */
    interface LinkClickListener {

        /**
         * This method is called whenever a text matched by your pattern is clicked
         *
         * @param text The String that is matched by your pattern
         */
        fun onLinkClick(text: String)

    }


    private val patternItems = ArrayList<PatternItem>()
    private var removeOverlaps = false
    private var underlineText = true
    /**
     * Read in applyStyle on every draw, so a new random color is picked each time the span is
     * redrawn.
     */
    private var useRandomColor = false


    fun addPattern(
        pattern: Pattern,
        style: PatternStyle?,
        listener: LinkClickListener?
    ): LinkifyHelper {
        patternItems.add(PatternItem(pattern, style, listener))
        return this
    }

    fun addPatternWithColor(
        pattern: Pattern,
        color: Int,
        listener: LinkClickListener?
    ): LinkifyHelper {
        val patternStyle = object : PatternStyle(color) {
            override fun applyStyle(paint: TextPaint) {
                paint.color = if (useRandomColor)
                    getRandomColor()
                else
                    color
                paint.isUnderlineText = underlineText
            }

            private fun getRandomColor(): Int {
                val r = Random()
                // Alpha is fixed at 255 and green at 100; only red and blue vary.
                return Color.argb(255, r.nextInt(256), 100, r.nextInt(256))
            }
        }

        addPattern(pattern, patternStyle, listener)

        return this
    }


    fun linkify(editable: CharSequence): SpannableStringBuilder {
        val map = LinkedHashMap<IntRange, LinkSpan>()

        for (item in patternItems) {
            val m = item.pattern.matcher(editable)

            while (m.find()) {
                val start = m.start()
                val end = m.end()

                // The range holds the exclusive match end. If a later pattern matches the same
                // range, its span replaces the earlier one, but the key keeps its first place in
                // the order.
                map[IntRange(start, end)] = LinkSpan(item)
            }
        }

        // Drop ranges that lie fully inside another range
        if (removeOverlaps) {
            val toRemove = LinkedHashSet<IntRange>()

            for (run in map.keys) {
                for (innerRun in map.keys) {

                    if (innerRun != run) {
                        // Drops innerRun when both of its ends lie within run, ends included.
                        // Ranges that only partly overlap are both kept.
                        if (run.first <= innerRun.first && innerRun.first <= run.last
                            && !(run.first > innerRun.last || innerRun.last > run.last)
                        ) {
                            toRemove.add(innerRun)
                        }
                    }
                }
            }

            for (b in toRemove) {
                map.remove(b)
            }
        }

        val spannable = SpannableStringBuilder(editable)

        //We want to sort from narrowest to widest
        val keysInOrder = map.keys.sortedWith(SpanLengthComparator())

        for (run in keysInOrder) {
            // Because run.last holds the exclusive match end, the span covers exactly the matched
            // text.
            spannable.setSpan(map[run], run.first, run.last, 0)
        }

        return spannable
    }

    fun linkifyTo(textView: TextView) {
        val editable = textView.text
        textView.text = linkify(editable)
        // Without this movement method, the LinkSpans never receive clicks.
        textView.movementMethod = LinkClickMovementMethod.instance
    }


    /**
     * A PatternStyle contains information about how to style text that was matched against a pattern.
     */
    abstract class PatternStyle
    /**
     * Constructor
     *
     * @param color The base color of this pattern style.
     */
        (
        /**
         * Get the color that was used to create this pattern style
         *
         * @return A ColorInt corresponding to the base color of this pattern style
         */
        val color: Int = 0
    ) {

        /**
         * Apply styling to the given paint object that was used by your TextView.
         *
         * @param paint A TextPaint object from `TextView.getPaint()`.
         */
        abstract fun applyStyle(paint: TextPaint)
    }

    private class SpanLengthComparator : java.util.Comparator<IntRange> {

        /**
         * The length is last minus first. Since last is the exclusive end, a match at 2..5 has
         * length 3.
         */
        override fun compare(o1: IntRange, o2: IntRange) = compareValues(
            o1.last - o1.first,
            o2.last - o2.first
        )
    }
}
