package app.chat.view

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Holder class that contains text-styling properties for links.
 *
 * Use a [LinkStyle.Builder] to create an instance of this class.
 */
class LinkStyle private constructor(
    val textColor: Int,
    val underlineColor: Int,
    val bgColor: Int,
    val pressedTextColor: Int,
    val pressedBgColor: Int,
    private val textSize: Float
) {

    /**
     * Copies the builder's primitive values when build is called. Later setter calls on the same
     * builder do not change a LinkStyle that was already built.
     */
    private constructor(builder: Builder) : this(
        builder.textColor,
        builder.underlineColor,
        builder.bgColor,
        builder.pressedTextColor,
        builder.pressedBgColor,
        builder.textSize
    )

    /**
     * Builder class for [LinkStyle] objects.
     */
    class Builder {
        /**
         * Get the link text color
         *
         * @return A @ColorInt value that describes the link's text color
         */
        var textColor = Color.BLACK
            // Each color defaults to Color.BLACK, so a color that is never set is opaque black,
            // not transparent. Outside code can read these values but can only change them through
            // the chaining setters.
            private set
        /**
         * Get the link's underline color
         *
         * @return A @ColorInt value that describes the link's underline color
         */
        var underlineColor = Color.BLACK
            private set
        /**
         * Get the link's background color
         *
         * @return A @ColorInt value that describes the link's background color
         */
        var bgColor = Color.BLACK
            private set
        /**
         * Get the link's text color when selected or pressed
         *
         * @return A @ColorInt value that describes the link's text color when selected or pressed
         */
        var pressedTextColor = Color.BLACK
            private set
        /**
         * Get the link's background color when selected or pressed
         *
         * @return A @ColorInt value that describes the link's background color when selected or pressed
         */
        var pressedBgColor = Color.BLACK
            private set

        /**
         * Get the link's text size
         *
         * @return A float that describes the link's text size
         */
        var textSize = 1f
            // Stays 1f when setTextSize is never called.
            private set

        /**
         * Set the link's background color
         *
         * @param bgColor A @ColorInt value that describes the link's background color
         * @return This builder, for call chaining
         */
        fun setBgColor(@ColorInt bgColor: Int): Builder {
            this.bgColor = bgColor
            return this
        }

        /**
         * Set the link's text color when selected or pressed
         *
         * @param pressedTextColor A @ColorInt value that describes the link's text color when selected or pressed
         * @return This builder, for call chaining
         */
        fun setPressedTextColor(@ColorInt pressedTextColor: Int): Builder {
            this.pressedTextColor = pressedTextColor
            return this
        }

        /**
         * Set the link's background color when selected or pressed
         *
         * @param pressedBgColor A @ColorInt value that describes the link's background color when selected or pressed
         * @return This builder, for call chaining
         */
        fun setPressedBgColor(@ColorInt pressedBgColor: Int): Builder {
            this.pressedBgColor = pressedBgColor
            return this
        }

        /**
         * Set the link's text size
         *
         * @param textSize A float that describes the link's text size
         * @return This builder, for call chaining
         */
        fun setTextSize(textSize: Float): Builder {
            this.textSize = textSize
            return this
        }

        /**
         * Set the link text color
         *
         * @param textColor A @ColorInt value that describes the link's text color
         * @return This builder, for call chaining
         */
        fun setTextColor(@ColorInt textColor: Int): Builder {
            this.textColor = textColor
            return this
        }

        /**
         * Set the link's underline color
         *
         * @param underlineColor A @ColorInt value that describes the link's underline color
         * @return This builder, for call chaining
         */
        fun setUnderlineColor(@ColorInt underlineColor: Int): Builder {
            this.underlineColor = underlineColor
            return this
        }

        /**
         * @return A valid [LinkStyle] object populated with the given values above.
         */
        fun build(): LinkStyle {
            // Each call returns a new snapshot, so one builder can make several styles with
            // different values.
            return LinkStyle(this)
        }
    }

    companion object

}
