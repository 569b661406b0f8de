/*
 * Binds the parts of a chat message row that every message type shares, and leaves the message
 * content to subclasses. A subclass's bind override must call this bind first. It records the
 * message, highlight flag, resolved author and grouping flags in protected state. It then sets the
 * date header, sent status, time, bubble corners, avatar, author line, click handlers and colors,
 * in that order. Taps on the bubble go to the subclass's bindMessage and long presses go to
 * onMessageClick, and both read the stored message at event time. isClickDisabled gives subclasses
 * a separate 500 ms tap gate for each holder.
 */
package ui.chat.message.base

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.goodayapps.widget.AvatarView
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.utils.views.HCRoundCornerLayout
import app.R
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.models.chat.ChatStateModel
import app.chat.screen.adapter.MessagesListener
import com.synevik.library.utils.avatar.AvatarFactory
import app.utils.extensions.resolveColor
import app.extensions.DateUtils
import app.extensions.ViewUtils

/**
 * Base ViewHolder for chat message items.
 * Handles common UI: avatar, author, date, status, time, bubble corners.
 */
abstract class BaseMessageViewHolder(
    view: View,
    protected val chatAreaTheme: HCChatAreaTheme,
    protected val listener: MessagesListener
) : RecyclerView.ViewHolder(view) {

    // -- Common views --

    private val dateView: TextView = itemView.findViewById(R.id.hc_date_text)
    private val avatarContainer: View = itemView.findViewById(R.id.hc_ic_container)
    private val messageContainer: View = itemView.findViewById(R.id.main_message_container)
    private val avatarView: AvatarView = itemView.findViewById(R.id.hc_avatar)
    private val bubbleLayout: HCRoundCornerLayout = itemView.findViewById(R.id.hc_card_group_chat_message)
    private val noAvatarSpace: View = itemView.findViewById(R.id.hc_no_avatar_space)
    private val messageRowLayout: LinearLayout = itemView.findViewById(R.id.hc_group_chat_message_container)
    private val sentStatusView: AppCompatImageView = itemView.findViewById(R.id.hc_sent_status)
    private val updatedStatusView: AppCompatImageView = itemView.findViewById(R.id.hc_updated_status)
    private val timeView: TextView = itemView.findViewById(R.id.hc_text_group_chat_time)
    private val authorView: TextView = itemView.findViewById(R.id.hc_text_author)
    /**
     * Nullable because a layout may have no view with this id, in which case findViewById returns
     * null and every visibility change on it below is skipped.
     */
    private val authorSpace: Space? = itemView.findViewById(R.id.author_space)
    private var replyView: TextView = view.findViewById(R.id.hc_text_re)

    /**
     * Read once per holder; bind uses it to invert which side of the bubble corners gets flipped.
     */
    private val isRtl: Boolean = itemView.context.resources.getBoolean(R.bool.is_rtl)
    private val regularTypeface: Typeface? = ResourcesCompat.getFont(view.context, R.font.font_regular)
    private val boldTypeface: Typeface? = ResourcesCompat.getFont(view.context, R.font.font_bold)

    /**
     * Always the regular font; bind applies it to the time text.
     */
    protected val typeface: Typeface? get() = regularTypeface
    protected val itemContext: Context get() = itemView.context

    // -- State --

    protected var message: ChatMessage? = null
        private set
    /**
     * Like message, these are written only by bind, so a subclass must call super.bind before
     * reading them during its own bind.
     */
    protected var author: ChatStateModel? = null
        private set
    protected var isFirstInGroup: Boolean = false
        private set
    protected var isHighlighted: Boolean = false
        private set
    /**
     * Private, so bindStatus and bind read it, while getBubbleColor reads the flag on the message
     * instead.
     */
    private var isOutgoing: Boolean = false

    // Value set from outside the holder and readable by subclasses.
    private var extraId: Int? = null

    fun setExtraId(extraId: Int?) {
        this.extraId = extraId
    }

    protected fun extraId(): Int? = extraId

    /**
     * Zero means no tap has been accepted yet, so the first tap on a fresh holder always passes.
     */
    private var lastTapTime = 0L

    /**
     * Tap gate: true while the previous accepted tap on this holder is under 500 ms old.
     */
    protected fun isClickDisabled(): Boolean {
        // elapsedRealtime is monotonic, so changing the wall clock cannot open or close the gate.
        // Example: a tap at 10000 is accepted; a tap at 10300 is rejected (300 < 500) and leaves
        // lastTapTime at 10000; a tap at 10550 is then accepted.
        val now = SystemClock.elapsedRealtime()
        if (lastTapTime != 0L && now - lastTapTime < 500) return true
        lastTapTime = now
        return false
    }

    // -- Abstract: subclasses handle a click on the message --

    abstract fun bindMessage(message: ChatMessage?)

    // -- Corners --

    private fun applyBubbleCorners(position: MessagePosition, flip: Boolean) {
        // FIRST rounds the first two corners fully, LAST the last two, and MIDDLE rounds one of
        // each pair, with flip choosing which one; SINGLE and any other position round all four.
        // Example with flip = true: FIRST passes (true, true, true, false).
        when (position) {
            MessagePosition.FIRST -> bubbleLayout.setCornersRounded(true, true, flip, !flip)
            MessagePosition.MIDDLE -> bubbleLayout.setCornersRounded(flip, !flip, flip, !flip)
            MessagePosition.LAST -> bubbleLayout.setCornersRounded(flip, !flip, true, true)
            else -> bubbleLayout.setCornersRounded(true, true, true, true)
        }
    }

    // -- Avatar --

    private fun bindAvatar(
        position: MessagePosition,
        firstMessageInGroup: Boolean,
        authorModel: ChatStateModel?,
    ) {
        // A missing avatar theme counts as avatars hidden.
        val isCustomerAvatarVisible = chatAreaTheme.avatarTheme?.isCustomerAvatarVisible
            ?: false
        updateAvatarVisibility(
            visible = isCustomerAvatarVisible,
            position = position,
            firstMessageInGroup = firstMessageInGroup
        )


        // Fallback order: the author's avatarColor unless it is 0, then the theme's placeholder
        // color resolved against the context, then a fixed ARGB constant.
        val fallbackColor = authorModel?.avatarColor?.takeIf { it != 0 }
            ?: chatAreaTheme.avatarTheme?.avatarPlaceholderBackgroundColor?.let {
                itemView.context.resolveColor(it)
            }
            ?: 0xFF4184F3.toInt()

        // The image is loaded only for the positions whose avatar container updateAvatarVisibility
        // makes VISIBLE; on other rows the container is INVISIBLE or GONE, so any image left from
        // a recycled row stays hidden.
        if (position == MessagePosition.SINGLE || position == MessagePosition.LAST) {
            loadAvatar(
                url = authorModel?.avatarUrl,
                initials = authorModel?.initials ?: "?",
                fallbackColor = fallbackColor
            )
        }
    }

    private fun loadAvatar(url: String?, initials: String, @ColorInt fallbackColor: Int) {
        // A missing author gives the initials "?", so the avatar always has something to draw.
        ViewUtils.setAvatar(
            avatarImageView = avatarView,
            model = AvatarFactory.create(0, url),
            initials = initials,
            fallbackColor = fallbackColor,
        )
    }

    private fun updateAvatarVisibility(
        visible: Boolean,
        position: MessagePosition,
        firstMessageInGroup: Boolean,
    ) {
        // INVISIBLE keeps the avatar column's width on the other rows of the group, so their
        // bubbles line up with the visible avatar on the LAST or SINGLE row. When the column is
        // not shown, the container is removed and noAvatarSpace takes its place.
        if (visible || firstMessageInGroup) {
            noAvatarSpace.visibility = View.GONE
            when (position) {
                MessagePosition.LAST, MessagePosition.SINGLE -> avatarContainer.visibility = View.VISIBLE

                else -> avatarContainer.visibility = View.INVISIBLE
            }
        } else {
            avatarContainer.visibility = View.GONE
            noAvatarSpace.visibility = View.VISIBLE
        }
    }

    // -- Date --

    private fun bindDate(firstMessageOfDay: Boolean, chatMessage: ChatMessage) {
        dateView.visibility = if (firstMessageOfDay) View.VISIBLE else View.GONE

        // The header text is set only for the first message of the day, and today and yesterday
        // get localized words in place of a formatted date.
        if (firstMessageOfDay) {
            val timestamp = chatMessage.timestamp
            dateView.typeface = regularTypeface
            dateView.text = when {
                DateUtils.isToday(timestamp) -> itemView.context.getString(R.string.date_today)
                DateUtils.isYesterday(timestamp) -> itemView.context.getString(R.string.date_yesterday)
                else -> DateUtils.formatDate((timestamp))
            }
        }
    }

    // -- Author --

    private fun bindAuthor(
        isOutgoing: Boolean,
        firstMessageInGroup: Boolean,
        chatMessage: ChatMessage,
    ) {
        @ColorInt val authorNameColor = when {
            firstMessageInGroup && !isHighlighted && !chatMessage.sender.isHidden -> chatAreaTheme.authorNameColor
            firstMessageInGroup && (isHighlighted || chatMessage.sender.isHidden) -> chatAreaTheme.authorNameColor
            else -> chatAreaTheme.authorNameColor
        }
        authorView.setTextColor(itemView.resolveColor(authorNameColor))

        // Outgoing rows never show a name. On other rows the name shows only when the row is first
        // in its group, the author has a name and the position is FIRST or SINGLE. Example: an
        // incoming FIRST row with a named author shows the name and shows the spacer only if the
        // sender is hidden. Without a name, the spacer shows only when the sender is not hidden.
        when {
            isOutgoing -> {
                authorView.visibility = View.GONE
                authorSpace?.visibility = if (chatMessage.sender.isHidden) View.GONE else View.VISIBLE
            }

            firstMessageInGroup -> {
                // Reads the author field, so bind must resolve the author before calling
                // bindAuthor.
                val showAuthorName = author?.name != null &&
                        (chatMessage.position == MessagePosition.FIRST || chatMessage.position == MessagePosition.SINGLE)

                authorView.visibility = if (showAuthorName) View.VISIBLE else View.GONE
                authorView.text = author?.name

                if (showAuthorName) {
                    authorSpace?.visibility =
                        if (chatMessage.sender.isHidden) View.VISIBLE else View.GONE
                } else {
                    authorSpace?.visibility =
                        if (chatMessage.sender.isHidden) View.GONE else View.VISIBLE
                }
            }

            else -> {
                authorView.visibility = View.GONE
                authorSpace?.visibility = if (chatMessage.sender.isHidden) View.GONE else View.VISIBLE
            }
        }
    }

    // -- Common bind --

    @CallSuper
    open fun bind(message: ChatMessage, firstMessageOfDay: Boolean, position: MessagePosition) {
        // Fields are stored before any helper runs because bindStatus reads isOutgoing and
        // bindAuthor reads isHighlighted and author.
        this.message = message
        this.isHighlighted = message.isHighlighted
        val authorId = message.senderId
        // A message without a sender id falls back to the listener's last agent.
        this.author = if (authorId == null) listener.getLastAgent() else listener.getAgent(authorId)
        this.isFirstInGroup = message.isFirstInGroup
        this.isOutgoing = message.isOutgoing

        // Example: in a left-to-right layout a first-in-group row gets flip = true; the same row
        // in a right-to-left layout gets flip = false.
        val flipCorners = if (!isRtl) isFirstInGroup else !isFirstInGroup
        val authorModel = author

        updatedStatusView.visibility = if (message.isUpdated) View.VISIBLE else View.GONE

        bindDate(firstMessageOfDay, message)
        bindStatus(message)
        timeView.text = message.timeText
        timeView.typeface = typeface

        applyBubbleCorners(position, flipCorners)
        bindAvatar(position, isFirstInGroup, authorModel)
        // The reply line is always hidden here, so a subclass that shows it must do so after
        // calling super.bind.
        replyView.visibility = View.GONE
        bindAuthor(isOutgoing, isFirstInGroup, message)

        // Listeners are set again on every bind, replacing those of the row's previous message;
        // the lambdas read the message field when the event fires.
        setClickListeners(bubbleLayout)
        // A tap on the row outside the bubble only asks the listener to hide the keyboard.
        messageContainer.setOnClickListener { listener.onHideKeyboard() }

        // Colors come last; getBubbleColor is open, so a subclass override changes the row
        // background.
        applySystemColors(message)
    }

    @CallSuper
    protected fun setClickListeners(vararg views: View) {
        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same touch.
        views.forEach { v ->
            v.setOnLongClickListener {
                onMessageClick()
                true
            }
            v.setOnClickListener { bindMessage(message) }
        }
    }

    @CallSuper
    open fun onMessageClick() {
        // Does nothing before the first bind, while no message is stored.
        val msg = message ?: return
        listener.onMessageLongClick(author?.name, msg)
    }

    @CallSuper
    private fun bindStatus(chatMessage: ChatMessage) {
        sentStatusView.visibility = if (isOutgoing) View.VISIBLE else View.GONE

        if (isOutgoing) {
            // Branch order sets priority: status 0 shows the error icon even for a read message, a
            // highlighted message gets no icon, and otherwise isRead picks the read or sent icon.
            val iconRes: Int? = when {
                chatMessage.status == 0 -> R.drawable.ic_status_error
                chatMessage.isHighlighted -> null
                chatMessage.isRead -> R.drawable.ic_status_read
                !chatMessage.isRead -> R.drawable.ic_status_sent
                else -> null
            }

            if (iconRes != null) {
                sentStatusView.setImageResource(iconRes)
            } else {
                // Clearing the drawable stops a recycled row from keeping an icon from its
                // previous message.
                sentStatusView.setImageDrawable(null)
            }
        } else {
            sentStatusView.setImageDrawable(null)
        }
    }

    @CallSuper
    private fun applySystemColors(chatMessage: ChatMessage) {
        val theme = chatAreaTheme
        val color = getBubbleColor(chatMessage)
        // The color goes on the row layout, not on the rounded bubble view.
        messageRowLayout.setBackgroundColor(color)

        val systemMessageColor = theme.systemMessageColor
        dateView.setTextColor(itemView.resolveColor(systemMessageColor))

        val timeColor = theme.timeTextColor
        timeView.setTextColor(itemView.resolveColor(timeColor))

        // Both status icons are tinted with the same theme value as the time text.
        ViewUtils.tint(sentStatusView, timeColor)
        ViewUtils.tint(updatedStatusView, timeColor)
    }

    @ColorInt
    open fun getBubbleColor(chatMessage: ChatMessage): Int {
        return when {
            chatMessage.isOutgoing -> {
                val color = chatAreaTheme.outcomingBubbleColor
                itemView.resolveColor(color)
            }

            !chatMessage.isOutgoing -> {
                val color = chatAreaTheme.incomingBubbleColor
                itemView.resolveColor(color)
            }

            else -> Color.TRANSPARENT
        }
    }
}
