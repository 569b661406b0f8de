package chat.icon

import app.R
import app.core.model.message.MessageType

internal class ChatIconResolver(private val isRtl: Boolean) {
    /**
     * The first matching check wins, so a type passing several checks gets the earlier layout. A
     * type matching none gets the loading row.
     */
    fun contentLayout(type: MessageType): Int =
        when {
            type.isDate -> R.layout.hc_item_date
            type.isText -> R.layout.hc_content_text
            type.isUrlPreview -> R.layout.hc_content_url_preview
            type.isImage -> R.layout.hc_content_image
            type.isFile -> R.layout.hc_content_file
            type.isArticle -> R.layout.hc_content_article
            else -> R.layout.hc_item_loading
        }

    // Incoming and outgoing bubbles swap sides when the layout is mirrored
    fun bubbleLayout(isIncoming: Boolean): Int =
        if (isIncoming) {
            if (isRtl) R.layout.hc_item_message_right else R.layout.hc_item_message_left
        } else {
            if (isRtl) R.layout.hc_item_message_left else R.layout.hc_item_message_right
        }

    /**
     * Date is checked before direction, so a date gets its own row instead of a bubble row.
     */
    fun rowLayout(type: MessageType): Int =
        when {
            type.isDate -> R.layout.hc_item_date
            type.isAgent -> bubbleLayout(isIncoming = true)
            type.hasBubble -> bubbleLayout(isIncoming = false)
            else -> R.layout.hc_item_loading
        }
}
