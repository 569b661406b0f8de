package chat.icon

import app.R
import app.core.model.message.MessageType

internal class ChatIconResolver(private val isRtl: Boolean) {
    /**
     * The first matching check wins, so a type passing several checks gets the earlier icon. A
     * type matching none gets ic_empty.
     */
    fun typeIcon(type: MessageType): Int =
        when {
            type.isPending() -> R.drawable.ic_ok_sending
            type.isSent() -> R.drawable.ic_ok_sent
            type.isReceived() -> R.drawable.ic_ok_received
            type.isRead() -> R.drawable.ic_ok_read
            type.isSending() -> R.drawable.ic_sending
            type.isFailed() -> R.drawable.ic_sending_error
            else -> R.drawable.ic_empty
        }

    // Incoming and outgoing bubbles swap sides when the layout is mirrored
    fun bubbleIcon(isIncoming: Boolean): Int =
        if (isIncoming) {
            if (isRtl) R.drawable.back_chat_right else R.drawable.back_chat_left
        } else {
            if (isRtl) R.drawable.back_chat_left else R.drawable.back_chat_right
        }

    /**
     * Pending is checked before direction, so a pending message shows the sending tick instead of
     * a bubble icon.
     */
    fun statusIcon(type: MessageType): Int =
        when {
            type.isPending() -> R.drawable.ic_ok_sending
            type.isIncoming() -> bubbleIcon(isIncoming = true)
            type.isOutgoing() -> bubbleIcon(isIncoming = false)
            else -> R.drawable.ic_empty
        }
}
