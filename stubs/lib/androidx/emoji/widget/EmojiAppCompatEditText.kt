// Stand-in for androidx.emoji:emoji-appcompat's EmojiAppCompatEditText (not served): AppCompat plus emoji2's helper.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.viewsintegration.EmojiEditTextHelper

/**
 * Stand-in for androidx.emoji:emoji-appcompat's EmojiAppCompatEditText (androidx.emoji is not
 * served on Maven Central). Delegates to emoji2's helper when EmojiCompat is configured.
 */
open class EmojiAppCompatEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {
    private val helper: EmojiEditTextHelper? =
        if (EmojiCompat.isConfigured()) EmojiEditTextHelper(this) else null

    init {
        helper?.let { super.setKeyListener(it.getKeyListener(keyListener)) }
    }

    override fun setKeyListener(listener: android.text.method.KeyListener?) {
        val h = helper
        super.setKeyListener(if (h != null && listener != null) h.getKeyListener(listener) else listener)
    }
}
