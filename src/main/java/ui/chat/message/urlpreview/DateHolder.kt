/*
 * Shows a date separator row. setMessage sets the date font, then fills in text built by
 * formatMessageDate from the message, the current agent's id and the sender looked up through the
 * listener. It then applies the theme's system message color.
 */
package ui.chat.message.urlpreview

import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.chat.screen.adapter.MessagesListener
import app.utils.extensions.resolveColor
import app.utils.formatting.formatMessageDate

internal class DateHolder(view: View, private val chatAreaTheme: HCChatAreaTheme, private val listener: MessagesListener) :
    RecyclerView.ViewHolder(view) {

    private val dateView: TextView = view.findViewById(R.id.hc_date_text)

    /**
     * This runs on every setMessage call, so a rebound row always picks up the theme color.
     */
    private fun applyTheme() {
        val color = chatAreaTheme.systemMessageColor
        dateView.setTextColor(itemView.resolveColor(color))
    }

    fun setMessage(message: ChatMessage) {
        dateView.typeface = ResourcesCompat.getFont(itemView.context, R.font.date_font)
        dateView.text =
            formatMessageDate(itemView.context, message, listener.getCurrentAgent()?.id, listener.getAgent(message.senderId))
        applyTheme()
    }
}
