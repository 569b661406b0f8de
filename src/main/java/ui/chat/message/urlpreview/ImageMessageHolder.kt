package ui.chat.message.urlpreview

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import chat.viewholder.ChatActionListener
import app.core.ui.chat.message.urlpreview.base.BaseMessageHolder
import app.utils.extensions.loadImageOrPlaceholder
import app.utils.logging.Logger

internal class ImageMessageHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    listener: ChatActionListener
) : BaseMessageHolder(view, chatAreaTheme, listener) {

    private val imageView: AppCompatImageView = itemView.findViewById(R.id.hc_image)

    override fun bind(message: ChatMessage, isFirstInGroup: Boolean, position: MessagePosition) {
        super.bind(message, isFirstInGroup, position)

        val text = message.url
        val attachment = message.attachment
        // A local attachment takes priority over the url. With neither, the bitmap is cleared so a
        // recycled view shows no earlier image.
        if (attachment != null)
            imageView.loadImageOrPlaceholder(attachment.uri.toString())
        else if (text != null)
            imageView.loadImageOrPlaceholder(text)
        else {
            imageView.setImageBitmap(null)
            c.f_2.a(imageView)
        }
    }

    /**
     * A null message is only logged, and onImageClick is not called.
     */
    override fun updateContent(message: ChatMessage?) {
        if (message == null) {
            Logger.log("BaseHolder", "ImageHolder's message is null")
            return
        }
        listener.onImageClick(author?.name, message.url, message)
    }

}
