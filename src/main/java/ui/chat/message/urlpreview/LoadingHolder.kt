/*
 * Holds the loading row and tints its progress indicator with the theme's progress color when
 * applyTheme is called.
 */
package ui.chat.message.urlpreview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import app.R
import app.utils.extensions.resolveColor

internal class LoadingHolder(view: View, private val chatAreaTheme: HCChatAreaTheme) : RecyclerView.ViewHolder(view) {

    /**
     * The lookup is nullable: if the layout has no such view, applyTheme does nothing.
     */
    private val loadingIndicator: AVLoadingIndicatorView? = view.findViewById(R.id.message_loading_indicator)

    fun applyTheme() {
        val color = chatAreaTheme.progressViewsColor
        loadingIndicator?.setIndicatorColor(itemView.resolveColor(color))
    }
}
