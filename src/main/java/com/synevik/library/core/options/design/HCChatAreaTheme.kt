/*
 * Configures the message list's colours as resource ids, each with an SDK default, plus an
 * optional avatar theme. Incoming and outgoing bubbles have separate text, link, file icon and
 * file text ids. getMessageTheme picks one side's text and link ids and resolves them into colour
 * ints with the context it is given. Nothing is resolved until a context is supplied.
 */
package com.synevik.library.core.options.design

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import app.R
import app.utils.extensions.resolveColor

/** Colours of the message list. Every colour is a colour resource id. */
class HCChatAreaTheme(
    @ColorRes val backgroundColor: Int = R.color.hc_chat_background,
    @ColorRes val incomingBubbleColor: Int = R.color.hc_incoming_bubble,
    @ColorRes val outcomingBubbleColor: Int = R.color.hc_outcoming_bubble,
    @ColorRes val incomingBubbleTextColor: Int = R.color.hc_incoming_bubble_text,
    @ColorRes val outcomingBubbleTextColor: Int = R.color.hc_outcoming_bubble_text,
    @ColorRes val incomingBubbleLinkColor: Int = R.color.hc_incoming_bubble_link,
    @ColorRes val outcomingBubbleLinkColor: Int = R.color.hc_outcoming_bubble_link,
    @ColorRes val incomingFileIconBackgroundColor: Int = R.color.hc_incoming_file_icon_background,
    @ColorRes val outcomingFileIconBackgroundColor: Int = R.color.hc_outcoming_file_icon_background,
    @ColorRes val incomingFileTextColor: Int = R.color.hc_incoming_file_text,
    @ColorRes val outcomingFileTextColor: Int = R.color.hc_outcoming_file_text,
    @ColorRes val authorNameColor: Int = R.color.hc_author_name,
    @ColorRes val systemMessageColor: Int = R.color.hc_system_message,
    @ColorRes val timeTextColor: Int = R.color.hc_time_text,
    @ColorRes val progressViewsColor: Int = R.color.hc_progress,
    @ColorRes val fabDownBackgroundColor: Int = R.color.hc_fab_down_background,
    @ColorRes val additionalMessagesBackgroundColor: Int = R.color.hc_additional_messages_background,
    val avatarTheme: AvatarTheme? = AvatarTheme(),
) {

    /**
     * Both the avatar theme and its placeholder colour are nullable, and the customer's avatar is
     * visible by default.
     */
    class AvatarTheme(
        val isCustomerAvatarVisible: Boolean = true,
        @ColorRes val avatarPlaceholderBackgroundColor: Int? = R.color.hc_avatar_placeholder,
    )

    /** Resolved text and link colours of one bubble side. */
    class MessageTheme(@ColorInt val textColor: Int, @ColorInt val linkColor: Int)

    /**
     * Resolves on every call, so a context with another configuration, such as night mode, gets
     * that configuration's colours for the same ids.
     */
    fun getMessageTheme(context: Context, isOutgoing: Boolean): MessageTheme = MessageTheme(
        textColor = context.resolveColor(if (isOutgoing) outcomingBubbleTextColor else incomingBubbleTextColor),
        linkColor = context.resolveColor(if (isOutgoing) outcomingBubbleLinkColor else incomingBubbleLinkColor),
    )
}
