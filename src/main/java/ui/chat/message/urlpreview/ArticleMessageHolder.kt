/*
 * Renders an article message as a themed title plus a tappable button inside a chat bubble. bind
 * first lets the base holder do its shared setup. It then colors the title by message direction,
 * works out the button colors, and wires the button to the listener's article callback. The button
 * sits on the other side's bubble color, so it stands out against the bubble it lives in.
 */
package ui.chat.message.urlpreview

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.synevik.library.core.options.design.HCChatAreaTheme
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.chat.screen.adapter.MessagesListener
import ui.chat.message.base.BaseMessageViewHolder
import app.utils.extensions.getContrastColor
import app.utils.extensions.dpToPx
import app.utils.extensions.resolveColor
import top.defaults.drawabletoolbox.DrawableBuilder

internal class ArticleMessageHolder(view: View, chatAreaTheme: HCChatAreaTheme, listener: MessagesListener) :
    BaseMessageViewHolder(view, chatAreaTheme, listener) {

    private val titleView: EmojiAppCompatTextView = itemView.findViewById(R.id.hc_article_title)
    private val buttonView: View = itemView.findViewById(R.id.hc_article_button)
    private val buttonTextView: EmojiAppCompatTextView = itemView.findViewById(R.id.hc_article_button_text)
    private val buttonIconView: AppCompatImageView = itemView.findViewById(R.id.hc_article_button_icon)

    /**
     * Left empty, so this holder adds nothing in bindMessage; the article action comes only from
     * the button listener set in bind.
     */
    override fun bindMessage(message: ChatMessage?) {}

    override fun bind(message: ChatMessage, firstMessageOfDay: Boolean, position: MessagePosition) {
        super.bind(message, firstMessageOfDay, position)

        val isIncoming = !message.isOutgoing
        val textColor = if (isIncoming) {
            itemView.resolveColor(chatAreaTheme.incomingBubbleTextColor)
        } else {
            itemView.resolveColor(chatAreaTheme.outcomingBubbleTextColor)
        }
        titleView.setTextColor(textColor)
        titleView.text = message.text

        // The colors are crossed: an incoming message's button uses the outgoing bubble color, and
        // an outgoing message's button uses the incoming bubble color.
        val buttonBackgroundColor = if (isIncoming) {
            itemView.resolveColor(chatAreaTheme.outcomingBubbleColor)
        } else {
            itemView.resolveColor(chatAreaTheme.incomingBubbleColor)
        }
        // The button text and icon share one color computed from the button background, and the
        // same color tints the ripple.
        val buttonTextColor = getContrastColor(buttonBackgroundColor)
        buttonTextView.setTextColor(buttonTextColor)
        buttonIconView.setColorFilter(buttonTextColor, PorterDuff.Mode.SRC_IN)
        buttonView.background = DrawableBuilder()
            .rectangle()
            .cornerRadius(itemContext.dpToPx(4))
            .solidColor(getBubbleColor(message))
            .solidColor(buttonBackgroundColor)
            .ripple()
            .rippleColor(buttonTextColor)
            .build()

        buttonView.setOnClickListener { listener.onArticleClick(message) }
    }


}
