package app.models.messages

import app.core.model.message.ChatMessage

/** One page of a chat's messages, newest first. */
class MessagesPage(val messages: List<ChatMessage>, val isLastPage: Boolean)
