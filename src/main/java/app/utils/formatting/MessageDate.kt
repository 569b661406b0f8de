/*
 * Chooses the day header text for a message. It returns the localized today or yesterday string
 * when the timestamp falls on that day, and otherwise the date formatted by DateUtils.
 */
package app.utils.formatting

import android.content.Context
import app.R
import app.core.model.message.ChatMessage
import app.extensions.DateUtils
import app.models.chat.ChatStateModel

/**
 * The day header of a message: "Today", "Yesterday" or the date. The viewer's id and the
 * message's sender are accepted for callers that pass them; the day text does not depend on them.
 */
fun formatMessageDate(
    context: Context,
    message: ChatMessage,
    currentUserId: Int?,
    sender: ChatStateModel?
): CharSequence {
    val timestamp = message.timestamp
    return when {
        DateUtils.isToday(timestamp) -> context.getString(R.string.date_today)
        DateUtils.isYesterday(timestamp) -> context.getString(R.string.date_yesterday)
        else -> DateUtils.formatDate(timestamp)
    }
}
