/*
 * Exercises MessagesSender against the server and records every listener callback in thread-safe
 * lists, since callbacks arrive off the test thread. One test sends two first texts with no chat
 * and expects one chat to be created. The other checks local refusals of attachments and a refusal
 * from the server.
 */
package com.synevik.library.repository.chat.messages

import app.attachments.Attachment
import app.core.model.message.ChatMessage
import com.synevik.library.repository.ServerTest
import com.synevik.library.repository.chat.messages.model.OutgoingMessage
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.waitFor
import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class MessagesSenderTest : ServerTest() {
    /**
     * The limit is set before start, so the repository's copy begins at 10.
     */
    init { server.settings.maxFileSize = 10 }

    private val added = CopyOnWriteArrayList<OutgoingMessage>()
    private val changed = CopyOnWriteArrayList<NMessage>()
    private val created = CopyOnWriteArrayList<NChatData>()
    private val codes = CopyOnWriteArrayList<String>()
    /**
     * Built lazily, so it exists only after start has assigned repo.
     */
    private val sender by lazy {
        MessagesSender(repo).apply {
            addListener(object : MessagesSender.Listener {
                override fun onMessagesAdded(data: List<OutgoingMessage>) { added += data }
                override fun onMessageChanged(message: NMessage?) { changed += message!! }
                override fun onChatCreated(chatData: NChatData) { created += chatData }
                override fun onMessageCode(messageCode: String) { codes += messageCode }
            })
        }
    }

    @Test
    fun firstTextsCreateOneChatAndAnswersKeepTheUuid() {
        customer()
        // Chat id -1 means no chat exists yet.
        sender.sendText(-1, "a", null, null, true, false)
        sender.sendText(-1, "b", null, null, true, false)
        // One chat creation plus one changed message makes two events: the first text creates the
        // chat and the second is answered as a change.
        waitFor { created.size + changed.size == 2 }
        val chat = created.single()
        assertEquals(listOf("a", "b"), server.messages(chat.id).map { it.text })
        // The uuid of each added message comes back on the created chat's last message and on the
        // change.
        assertEquals(added.map { it.uuid }, listOf(chat.lastMessage?.uuid, changed[0].uuid))
    }

    @Test
    fun unreadableOrTooLargeFilesAndServerRefusals() {
        val chatId = server.createChat(customer())
        fun file(size: Int) = Attachment(context, File.createTempFile("att", ".txt").apply { writeBytes(ByteArray(size)) }.path)
        // A path that does not exist is refused locally with error_open_file.
        sender.sendAttachment(chatId, Attachment(context, "/gone.txt"), false)
        // An 11-byte file is over the limit of 10 and is refused locally.
        sender.sendAttachment(chatId, file(11), false)
        waitFor { codes.size == 2 }
        server.settings.maxFileSize = 4
        // The repository still holds the old limit, so the 8-byte file is added and sent. The
        // server then refuses it, which gives a third error_file_size code and one changed
        // message.
        sender.sendAttachment(chatId, file(8), false)
        waitFor { changed.size == 1 }
        assertEquals(listOf("error_open_file", "error_file_size", "error_file_size"), codes)
        val failed = ChatMessage(changed[0])
        // The failed message keeps its outgoing uuid and has status 0.
        assertEquals(listOf(added.single().uuid, 0), listOf(failed.uuid, failed.status))
    }
}
