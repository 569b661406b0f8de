/*
 * A small, centered text line whose color comes from the chat background, made half transparent so
 * it reads as faint against any theme.
 */
package com.synevik.library.utils.views.branding

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import app.R
import app.utils.extensions.applyAlpha
import app.utils.extensions.dpToPx
import app.utils.extensions.getContrastColor
import app.utils.extensions.resolveColor
import com.synevik.library.core.options.design.HCTheme

/**
 * The "powered by" line under the messages; a tap opens the branding page.
 */
class BrandingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        text = context.getString(R.string.branding_text)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        // This gives 4 dp of padding vertically and 8 dp horizontally.
        val padding = context.dpToPx(4)
        setPadding(padding * 2, padding, padding * 2, padding)
    }

    fun setTheme(theme: HCTheme) {
        // Until setTheme is called the text keeps its default color. The theme's background
        // reference is resolved to a color before the contrasting one is picked.
        val background = context.resolveColor(theme.chatArea.backgroundColor)
        setTextColor(applyAlpha(getContrastColor(background), 0.5f))
    }
}
