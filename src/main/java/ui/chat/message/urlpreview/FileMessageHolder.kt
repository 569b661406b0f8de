package ui.chat.message.urlpreview

import android.view.View
import android.widget.TextView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import chat.viewholder.ChatActionListener
import app.core.ui.chat.message.urlpreview.base.BaseMessageHolder
import app.utils.extensions.resolveColor

internal class FileMessageHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    listener: ChatActionListener
) : BaseMessageHolder(view, chatAreaTheme, listener) {

    private val extensionView: TextView = view.findViewById(R.id.hc_file_d)
    private val nameView: TextView = view.findViewById(R.id.hc_file_name)
    private val sizeView: TextView = view.findViewById(R.id.hc_file_size)

    override fun bind(message: ChatMessage, isFirstInGroup: Boolean, position: MessagePosition) {
        super.bind(message, isFirstInGroup, position)
        val file = message.fileInfo
        val velocityDirection = message.isIncoming
        // getMessageTheme takes an outgoing flag, hence the negation. Name and size use this
        // theme, while the extension badge uses the file-specific colors chosen below.
        val theme = chatAreaTheme.getMessageTheme(
            itemContext,
            !message.isIncoming
        )
        val backgroundColor: Int
        val textColor: Int
        if (velocityDirection) {
            backgroundColor = itemView.resolveColor(chatAreaTheme.getIncomingFileIconBackgroundColor())
            textColor = itemView.resolveColor(chatAreaTheme.getIncomingFileTextColor())
        } else {
            backgroundColor = itemView.resolveColor(chatAreaTheme.getOutcomingFileIconBackgroundColor())
            textColor = itemView.resolveColor(chatAreaTheme.getOutcomingFileTextColor())
        }
        extensionView.setBackgroundColor(backgroundColor)
        extensionView.setTextColor(textColor)
        nameView.setTextColor(theme.textColor)
        sizeView.setTextColor(theme.textColor)
        // A null fileInfo still binds. "?", "N/A" and "0B" fill in for the missing extension, name
        // and size, so a recycled view never keeps the previous file's text.
        extensionView.text = file?.extension ?: "?"
        nameView.text = file?.name ?: "N/A"
        sizeView.text = file?.size ?: "0B"
    }

    /**
     * Clicks are dropped while disabled. A null message still reaches onFileClick, with every
     * argument null.
     */
    override fun updateContent(message: ChatMessage?) {
        if (isClickDisabled()) return
        listener.onFileClick(message?.url, message?.attachment, message?.fileInfo?.name)
    }
}
