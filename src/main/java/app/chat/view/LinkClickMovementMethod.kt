package app.chat.view

import android.text.Selection
import android.text.Spannable
import android.text.method.BaseMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Tracks touch events on a {@link TextView}'s text and passes a click on a link to its {@link ClickableSpan}.
 * This class is set by {@link LinkifyHelper#linkifyTo(TextView)}.
 */
class LinkClickMovementMethod : BaseMovementMethod() {

    override fun initialize(widget: TextView, text: Spannable) {
        // If we have played around with the selection previously, then the text might be giving to us
        // as being selected, but we never want to show it as such.
        Selection.removeSelection(text)
    }

    /**
     * Every branch returns false, so this method never reports a touch as handled.
     */
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                return false
            }

            MotionEvent.ACTION_CANCEL -> return false
            MotionEvent.ACTION_UP -> {
                var x = event.x.toInt()
                var y = event.y.toInt()

                // Turns view coordinates into layout coordinates: take away the padding, then add
                // the scroll offset.
                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop

                x += widget.scrollX
                y += widget.scrollY

                val layout = widget.layout
                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())
                // A start and end of the same offset return every span that touches the tapped
                // character.
                val links = buffer.getSpans(off, off, ClickableSpan::class.java)
                if (links.isNotEmpty()) {
                    if (layout.getLineMax(line) >= x.toFloat()) {
                        // If several spans cover the offset, only the first one returned gets the
                        // click.
                        links[0].onClick(widget)
                    }
                }
            }
        }

        return false
    }

    // Arbitrary selection is disabled so that the linkified text stays clickable instead of selectable.
    override fun canSelectArbitrarily(): Boolean {
        return false
    }

    companion object {

        /**
         * Created on first read and shared after that, so the getter never returns null.
         */
        var instance: LinkClickMovementMethod? = null
            get() {
                if (field == null) {
                    LinkClickMovementMethod.instance = LinkClickMovementMethod()
                }

                return field
            }

        private set

    }


}
