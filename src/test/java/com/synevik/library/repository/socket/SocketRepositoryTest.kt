/*
 * Drives SocketRepository against the server. Each listener callback is recorded as one short
 * string, so the whole event order can be compared at once. The test subscribes, joins the chat
 * and waits for the connection. It then sends typing and checks that the server saw it, triggers
 * server actions in a fixed order, and waits until at least as many events as expected have
 * arrived before comparing the exact list.
 */
package com.synevik.library.repository.socket

import com.synevik.library.repository.ServerTest
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.TypingUser
import com.synevik.library.repository.models.socket.new_api.*
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import com.synevik.library.repository.remote.ChatApi
import com.synevik.library.repository.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class SocketRepositoryTest : ServerTest() {
    @Test
    fun typingReachesTheServerAndEachServerEventTheListener() {
        val chat = server.createChat(customer())
        val socket = repo.socketRepository
        val e = CopyOnWriteArrayList<String>()
        socket.addListener(object : SocketRepository.Listener {
            override fun onNewMessage(message: NMessage) = message.run { e += "new $chat $text $agent" }
            override fun onMessageEdited(changed: MessageSocketEdit) = changed.run { e += "edit $chatId $messageId $text" }
            override fun onMessagesDeleted(deleted: MessagesSocketDeleted) { e += "del ${deleted.messageId}" }
            override fun onMessagesRead(chat: Int, changedMessages: List<Int>) { e += "read $chat $changedMessages" }
            override fun onTyping(typingItem: TypingUser) = typingItem.run { e += "typing $id $name" }
            override fun onChatChanged(changed: SChatChanged) = changed.run { e += "changed $chatId $status" }
            override fun onChatDeleted(deleted: NChatData) { e += "deleted ${deleted.id}" }
            override fun onUnreadChatsCount(data: SUnreadChatsCount) { e += "unread ${data.count}" }
            // Records both the event's online flag and the repository's, so the settings are
            // already applied when the listener runs.
            override fun onSettingsChanged(settings: SSettings) { e += "online ${settings.online} ${repo.isOrganizationOnline()}" }
            override fun onUserChanged(userChangedData: SUserChanged) = userChangedData.run { e += "user ${user?.id} $isOnline" }
        })
        // Subscribe first, then join, then wait for the connection before any server action.
        repo.subscribeSocket()
        socket.joinChat(chat)
        waitFor { !socket.isConnecting() }
        socket.sendTyping(chat, 1, "Me", null, "hel")
        waitFor { server.customerTyping(chat) == "hel" }
        val id = server.agentMessage(chat, "hi").id
        server.editMessage(chat, id, "hey")
        server.agentTyping(chat)
        server.deleteMessage(chat, id)
        server.closeChat(chat)
        server.setOnline(false)
        server.deleteChat(chat)
        // A customer message sent with chat id -1 opens the next chat, so the read event that
        // follows names chat + 1 and message id + 1.
        runBlocking { repo.api.sendMessage(-1, ChatApi.SendMessageBody("u", "q")) }
        server.agentRead(chat + 1)
        // The new message also raises the unread count to 1. Going offline reports users 1 and 2
        // as offline, and deleting the chat sets the count back to 0.
        val expected = listOf(
            "new $chat hi 1", "unread 1", "edit $chat $id hey", "typing 1 Anna Agent", "del $id", "changed $chat 5",
            "online false false", "user 1 false", "user 2 false", "deleted $chat", "unread 0", "read ${chat + 1} [${id + 1}]"
        )
        // Waits only for the count, so the equality check fails if events come in a different
        // order or extras arrive early.
        waitFor { e.size >= expected.size }
        assertEquals(expected, e)
        // After the send, the repository reports that the customer has chats and that no agent is
        // online.
        assertTrue(repo.isCustomerHasChats() && repo.getAgentsList().none { it.isOnline })
    }
}
