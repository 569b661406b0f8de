/*
 * Binds a file attachment row that shows an extension badge, the file name and the size, and
 * forwards taps to the listener's file callback. bind runs the base setup first. It then colors
 * the badge from file-specific theme colors chosen by direction, while the name and size take the
 * text color of the message theme.
 */
package ui.chat.message.urlpreview

import android.view.View
import android.widget.TextView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.chat.screen.adapter.MessagesListener
import ui.chat.message.base.BaseMessageViewHolder
import app.utils.extensions.resolveColor

internal class FileMessageHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    listener: MessagesListener
) : BaseMessageViewHolder(view, chatAreaTheme, listener) {

    private val extensionView: TextView = view.findViewById(R.id.hc_file_d)
    private val nameView: TextView = view.findViewById(R.id.hc_file_name)
    private val sizeView: TextView = view.findViewById(R.id.hc_file_size)

    override fun bind(message: ChatMessage, firstMessageOfDay: Boolean, position: MessagePosition) {
        super.bind(message, firstMessageOfDay, position)
        val file = message.fileInfo
        val isIncoming = !message.isOutgoing
        // getMessageTheme takes an outgoing flag. Name and size use this
        // theme, while the extension badge uses the file-specific colors chosen below.
        val theme = chatAreaTheme.getMessageTheme(
            itemContext,
            message.isOutgoing
        )
        // Each value is assigned once in each branch: the incoming branch uses the incoming file
        // colors and the other branch uses the outgoing ones.
        val backgroundColor: Int
        val textColor: Int
        if (isIncoming) {
            backgroundColor = itemView.resolveColor(chatAreaTheme.incomingFileIconBackgroundColor)
            textColor = itemView.resolveColor(chatAreaTheme.incomingFileTextColor)
        } else {
            backgroundColor = itemView.resolveColor(chatAreaTheme.outcomingFileIconBackgroundColor)
            textColor = itemView.resolveColor(chatAreaTheme.outcomingFileTextColor)
        }
        extensionView.setBackgroundColor(backgroundColor)
        extensionView.setTextColor(textColor)
        nameView.setTextColor(theme.textColor)
        sizeView.setTextColor(theme.textColor)
        // Each field falls back on its own when fileInfo or that field is null: a missing
        // extension shows "?", a missing name "N/A" and a missing size "0B".
        extensionView.text = file?.extension ?: "?"
        nameView.text = file?.name ?: "N/A"
        sizeView.text = file?.size ?: "0B"
    }

    override fun bindMessage(message: ChatMessage?) {
        // No callback runs when clicks are disabled. Otherwise the url, attachment and name are
        // forwarded as they are, and any of them may be null.
        if (isClickDisabled()) return
        listener.onFileClick(message?.fileUrl, message?.attachment, message?.fileInfo?.name)
    }
}
