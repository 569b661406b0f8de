/*
 * Binds a text message into an HCMessageView and passes the view's link, email, phone, image,
 * preview and click events on to the MessagesListener. bind configures the view (listener, font,
 * theme, width limits, parts) before calling the base bind, then adds long-press copying of the
 * message text. Email, link, phone and preview clicks also pass the message source's type and id.
 */
package ui.chat.message.urlpreview

import android.view.View
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.utils.views.messages.HCMessageView
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.chat.screen.adapter.MessagesListener
import ui.chat.message.base.BaseMessageViewHolder
import app.utils.extensions.copyToClipboard
import linkpreview.model.LinkMetadata

internal class TextMessageHolder(view: View, chatAreaTheme: HCChatAreaTheme, listener: MessagesListener) :
    BaseMessageViewHolder(view, chatAreaTheme, listener) {

    private val messageView: HCMessageView = view.findViewById(R.id.hc_text_group_chat_message)

    /**
     * Returns 0, a fully transparent ARGB color, when the message view draws no background.
     * Otherwise it defers to the base color.
     */
    override fun getBubbleColor(message: ChatMessage): Int =
        if (messageView.hasTransparentBackground()) 0 else super.getBubbleColor(message)

    override fun bindMessage(message: ChatMessage?) {}

    override fun bind(message: ChatMessage, firstMessageOfDay: Boolean, position: MessagePosition) {
        messageView.setTextListener(createTextListener(message))
        messageView.typeface = typeface
        messageView.setTheme(
            chatAreaTheme.getMessageTheme(
                messageView.context,
                message.isOutgoing
            )
        )
        // The max width comes from extraId, or 0 when that returns null. The view is also capped
        // at 70% through setMaxWidthPercent.
        messageView.maxWidth = extraId() ?: 0
        messageView.setMaxWidthPercent(0.7f)
        messageView.setParts(message.parts)
        super.bind(message, firstMessageOfDay, position)

        // Returning true consumes the long press. A message with null text copies nothing.
        itemView.setOnLongClickListener {
            message.text?.let { item -> itemView.context.copyToClipboard(item) }
            true
        }
    }

    private fun createTextListener(message: ChatMessage): HCMessageView.TextListener {
        return object : HCMessageView.TextListener {
            override fun onEmailClick(email: String) {
                listener.onEmailClick(email, message.source?.type, message.source?.id)
            }

            /**
             * Passes the base holder's author name, which may be null.
             */
            override fun onImageClick(imageUrl: String) {
                listener.onImageClick(author?.name, imageUrl, message)
            }

            override fun onClick() {
                onMessageClick()
            }

            override fun onLinkClick(link: String) {
                listener.onLinkClick(link, message.source?.type, message.source?.id)
            }

            override fun loadLinkPreview(query: String?, callback: (LinkMetadata) -> Unit) {
                listener.loadLinkPreview(query, callback)
            }

            override fun onLinkPreviewClick(linkMetadata: LinkMetadata?) {
                // A null preview click is dropped. Otherwise each metadata field is passed on
                // separately, together with the source.
                linkMetadata ?: return
                listener.onLinkPreviewClick(
                    linkMetadata.url,
                    linkMetadata.siteName,
                    linkMetadata.title,
                    linkMetadata.description,
                    linkMetadata.imageUrl,
                    message.source?.type,
                    message.source?.id
                )
            }

            override fun onPhoneClick(phone: String) {
                listener.onPhoneClick(phone, message.source?.type, message.source?.id)
            }
        }
    }

}
