// Stand-in for androidx.emoji:emoji-appcompat's EmojiAppCompatTextView (not served): AppCompat plus emoji2's helper.
package androidx.emoji.widget

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.viewsintegration.EmojiTextViewHelper

/**
 * Stand-in for androidx.emoji:emoji-appcompat's EmojiAppCompatTextView (androidx.emoji is not
 * served on Maven Central). Delegates to emoji2's helper when EmojiCompat is configured.
 */
open class EmojiAppCompatTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val helper: EmojiTextViewHelper? =
        if (EmojiCompat.isConfigured()) EmojiTextViewHelper(this) else null

    init {
        helper?.let {
            super.setFilters(it.getFilters(filters))
            it.updateTransformationMethod()
        }
    }

    override fun setFilters(filters: Array<InputFilter>) {
        val h = helper
        super.setFilters(if (h != null) h.getFilters(filters) else filters)
    }

    override fun setAllCaps(allCaps: Boolean) {
        super.setAllCaps(allCaps)
        helper?.setAllCaps(allCaps)
    }
}
