/*
 * Every variant exposes a messages list; Updated and Removed wrap their single message in a list
 * with one element.
 */
package app.chat.screen.state

import app.core.model.message.ChatMessage

/**
 * A change to the shown messages: new ones, an updated one or a removed one.
 */
sealed class MessagesUpdate(val messages: List<ChatMessage>) {
    class NewMessages(messages: List<ChatMessage>) : MessagesUpdate(messages)
    class Updated(message: ChatMessage) : MessagesUpdate(listOf(message))
    class Removed(message: ChatMessage) : MessagesUpdate(listOf(message)) {
        /**
         * The id is copied when the object is built, and ChatMessage.id is a var, so a later
         * change to the message does not show up here.
         */
        val removedIds: List<Int> = listOf(message.id)
    }
}
