/*
 * Payloads of the event socket's frames, each filled by Gson from a frame's data object after
 * SocketRepository picks the type by event name.
 */
package com.synevik.library.repository.models.socket.new_api

class SSettings(val online: Boolean)

class SUnreadChatsCount(val count: Int)

class SChatChanged(val chatId: Int, val status: Int?, val agentId: Int?)

class MessageSocketEdit(val chatId: Int, val messageId: Int, val text: String?)

class MessagesSocketDeleted(val chatId: Int, val messageId: Int)

class SMessagesRead(val chatId: Int, val messageIds: List<Int>?)

class STyping(val chatId: Int, val id: Int, val name: String?)
