/*
 * Tests ChatsListViewModel with the repository and sender from Koin. createState is checked before
 * and after a customer exists, with saved and passed values, and the ChatMode flag mapping is
 * checked with sample pairs. The unread count is then followed through a new agent message, a
 * settings change and a closed server.
 */
package com.synevik.library.ui.screens.main

import com.synevik.library.repository.ServerTest
import com.synevik.library.repository.chat.messages.MessagesSender
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.waitFor
import com.synevik.library.ui.screens.main.ChatsListViewModel.ChatMode.*
import org.junit.Assert.*
import org.junit.Test
import org.koin.core.context.GlobalContext

class ChatsListViewModelTest : ServerTest() {
    @Test
    fun stateModeUnreadCountOnlineAndChats() {
        val sender = GlobalContext.get().get<MessagesSender>()
        val vm = ChatsListViewModel(context, repo, sender)
        fun state(c: Int? = null, t: String? = null, b: Boolean? = null) =
            vm.createState(c, t, b).run { listOf(isAuthorized, screenTag, chatId, isBroadcast) }
        repo.saveLastChatId(4, true)
        repo.lastScreenTag = "Saved"
        // With no customer, the passed values are ignored and every field takes its empty value.
        assertEquals(listOf(false, null, null, false), state(7, "Arg", true))
        val token = customer()
        // With no arguments, the saved screen tag, chat id and broadcast flag are used.
        assertEquals(listOf(true, "Saved", 4, true), state())
        // Passed arguments take precedence over the saved ones.
        assertEquals(listOf(true, "Arg", 7, false), state(7, "Arg", false))
        repo.clearLastChatId()
        repo.lastScreenTag = null
        // With nothing saved or passed, the chats list fragment's tag is the default.
        assertEquals(listOf(true, "HCChatsListFragment", null, false), state())
        assertEquals(listOf(CHAT_ONLY, KB_ONLY, KB_FIRST, CHAT_FIRST),
            listOf(1 to 2, 2 to 2, 0 to 2, 5 to 7).map { ChatsListViewModel.ChatMode.fromFlags(it.first, it.second) })

        server.agentMessage(server.createChat(token), "hi")
        vm.loadUnreadChatsCount()
        waitFor { vm.unreadCount.value == 1 }
        // Sending to chat -1 creates a chat, which isCustomerHasChats then reports.
        sender.sendText(-1, "hello", null, null, true, false)
        waitFor { repo.isCustomerHasChats() }
        vm.onSettingsChanged(SSettings(false))
        assertFalse(repo.isOrganizationOnline())
        server.close()
        vm.loadUnreadChatsCount()
        // With the server closed, the load fails and the count reads 0.
        waitFor { vm.unreadCount.value == 0 }
    }
}
