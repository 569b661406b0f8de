/*
 * Binds an image message by loading a picture into the bubble, and routes taps to the listener's
 * image callback along with the author's name.
 */
package ui.chat.message.urlpreview

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.chat.screen.adapter.MessagesListener
import ui.chat.message.base.BaseMessageViewHolder
import app.extensions.loadImageOrPlaceholder
import coil.dispose
import app.utils.logging.Logger

internal class ImageMessageHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    listener: MessagesListener
) : BaseMessageViewHolder(view, chatAreaTheme, listener) {

    private val imageView: AppCompatImageView = itemView.findViewById(R.id.hc_image)

    override fun bind(message: ChatMessage, firstMessageOfDay: Boolean, position: MessagePosition) {
        super.bind(message, firstMessageOfDay, position)

        val url = message.fileUrl
        val attachment = message.attachment
        // A local attachment takes priority over the remote url. With neither, the view is cleared
        // and Coil's pending request is disposed, so a recycled row does not go on showing an
        // earlier image.
        if (attachment != null)
            imageView.loadImageOrPlaceholder(attachment.uri.toString())
        else if (url != null)
            imageView.loadImageOrPlaceholder(url)
        else {
            imageView.setImageBitmap(null)
            imageView.dispose()
        }
    }

    override fun bindMessage(message: ChatMessage?) {
        // A null message is only logged, and no click is forwarded.
        if (message == null) {
            Logger.log("BaseHolder", "ImageHolder's message is null")
            return
        }
        listener.onImageClick(author?.name, message.fileUrl, message)
    }

}
