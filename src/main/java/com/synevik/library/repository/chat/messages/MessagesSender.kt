/*
 * Queues the customer's text and file messages and reports each stage to listeners. A send gets a
 * negative local id and is announced as pending. It then runs on a one-thread scope under a mutex,
 * where deliver reports the server's reply, a created chat or a failed copy. Held messages wait by
 * uuid until sendDelayedMessage releases them. A chat created by a send to chat -1 is kept in
 * chatId for the sends queued behind it.
 */
package com.synevik.library.repository.chat.messages

import app.attachments.Attachment
import com.synevik.library.repository.Repository
import com.synevik.library.repository.chat.messages.model.OutgoingMessage
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.remote.ChatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

/**
 * One member shared by [MessagesSender.Listener] and the socket's listener, so that a class
 * listening to both has a single default.
 */
interface MessageChangedListener {
    fun onMessageChanged(message: NMessage?) {}
}

/**
 * Sends the customer's messages in order. Each one is shown at once as pending
 * ([Listener.onMessagesAdded]), then replaced by the server's message with the same uuid, or by a
 * failed copy ([NMessage.failed]). A send to chat -1 creates the chat ([Listener.onChatCreated]).
 * Listener callbacks may arrive on any thread.
 */
class MessagesSender(private val repository: Repository) {

    interface Listener : MessageChangedListener {
        fun onMessagesAdded(data: List<OutgoingMessage>) {}
        fun onChatCreated(chatData: NChatData) {}
        fun onMessageCode(messageCode: String) {}
    }

    /**
     * A message kept by delayMessage until its uuid is released; text and attachment may both be
     * set.
     */
    private class HeldMessage(val text: String?, val encodedText: String?, val attachment: Attachment?)

    /**
     * Copy-on-write, so listeners may change while a callback loop runs on another thread.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)) // one at a time: sends keep their order
    /**
     * Held for a whole request, so each send starts only after the previous reply or failure was
     * handled.
     */
    private val sendLock = Mutex()
    private val held = ConcurrentHashMap<String, HeldMessage>()
    private val localIds = AtomicInteger()

    @Volatile
    private var chatId = -1

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** The chat a send to chat -1 goes to once it exists; -1 = none. */
    fun setChatId(chatId: Int) {
        this.chatId = chatId
    }

    fun sendText(
        chatId: Int, text: String, encodedText: String?, cachedText: String?, isOnline: Boolean, isBroadcast: Boolean
    ) {
        sendText(chatId, text, encodedText, UUID.randomUUID().toString())
    }

    private fun sendText(chatId: Int, text: String, encodedText: String?, uuid: String) {
        val message = OutgoingMessage(nextLocalId(), uuid, chatId, text, encodedText, null, System.currentTimeMillis())
        // Text is shown as pending on the caller's thread, before the send is even queued.
        listeners.forEach { it.onMessagesAdded(listOf(message)) }
        scope.launch {
            sendLock.withLock {
                deliver(message) { target -> repository.api.sendMessage(target, ChatApi.SendMessageBody(uuid, text)) }
            }
        }
    }

    /** Unreadable → "error_open_file"; larger than the server's limit → "error_file_size". */
    fun sendAttachment(chatId: Int, attachment: Attachment, isBroadcast: Boolean) {
        sendAttachment(chatId, attachment, UUID.randomUUID().toString())
    }

    private fun sendAttachment(chatId: Int, attachment: Attachment, uuid: String) {
        scope.launch {
            sendLock.withLock {
                // A limit of 0 or less turns off both size checks. The declared size is checked
                // before reading, so an oversized file is never loaded. The read bytes are checked
                // again because their count may differ.
                val maxSize = repository.maxFileSize()
                if (maxSize > 0 && attachment.size > maxSize) return@withLock notifyCode(ERROR_FILE_SIZE)
                val bytes = attachment.readBytes() ?: return@withLock notifyCode(ERROR_OPEN_FILE)
                if (maxSize > 0 && bytes.size > maxSize) return@withLock notifyCode(ERROR_FILE_SIZE)
                val message = OutgoingMessage(nextLocalId(), uuid, chatId, null, null, attachment, System.currentTimeMillis())
                // Unlike text, an attachment appears as pending only after it passed the checks,
                // so a rejected file leaves no message behind, only a code.
                listeners.forEach { it.onMessagesAdded(listOf(message)) }
                val mimeType = attachment.mimeType ?: "application/octet-stream"
                val file = MultipartBody.Part.createFormData(
                    "file", attachment.name ?: "file", bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                )
                deliver(message) { target ->
                    repository.api.sendFile(target, uuid.toRequestBody("text/plain".toMediaTypeOrNull()), file)
                }
            }
        }
    }

    /** Keeps a message back until [sendDelayedMessage] is called with the same [uuid]. */
    fun delayMessage(uuid: String, text: String?, encodedText: String?, attachment: Attachment?) {
        held[uuid] = HeldMessage(text, encodedText, attachment)
    }

    /**
     * Sends the held message, then [message] (a form's text) when it says something else.
     * An unknown uuid does nothing.
     */
    fun sendDelayedMessage(chatId: Int, uuid: UUID, message: String?, isOnline: Boolean) {
        // remove makes the release one-shot: a second call with the same uuid finds nothing and
        // returns.
        val heldMessage = held.remove(uuid.toString()) ?: return
        heldMessage.text?.let { sendText(chatId, it, heldMessage.encodedText, uuid.toString()) }
        heldMessage.attachment?.let {
            // The held uuid goes to the first message sent from it; when the text took it, the
            // attachment gets a fresh one, so no two sends share a uuid.
            sendAttachment(chatId, it, if (heldMessage.text == null) uuid.toString() else UUID.randomUUID().toString())
        }
        // For example, held text hi with form text hi sends one message; form text hello sends hi,
        // then hello.
        if (!message.isNullOrBlank() && message != heldMessage.text) {
            sendText(chatId, message, null, UUID.randomUUID().toString())
        }
    }

    private suspend fun deliver(message: OutgoingMessage, send: suspend (chatId: Int) -> ChatApi.SendResponse) {
        // A message made for a negative chat id goes to the current chatId, which an earlier send
        // in the queue may already have set.
        val target = if (message.chatId >= 0) message.chatId else chatId
        try {
            val response = send(target)
            val chat = response.chat
            // Only a send without a chat that comes back with a chat counts as chat creation; the
            // reply message becomes the chat's last message instead of being reported on its own.
            if (target < 0 && chat != null) {
                chatId = chat.id
                chat.lastMessage = response.message
                listeners.forEach { it.onChatCreated(chat) }
            } else {
                listeners.forEach { it.onMessageChanged(response.message) }
            }
        } catch (e: Exception) {
            // A 413 status also raises the file-size code; every failure, HTTP or not, replaces
            // the pending message with a failed copy.
            if (e is HttpException && e.code() == 413) notifyCode(ERROR_FILE_SIZE)
            listeners.forEach { it.onMessageChanged(message.failed(target)) }
        }
    }

    /**
     * The copy keeps the local id and uuid so listeners can match it to the pending message; a
     * file is described by the attachment's local uri.
     */
    private fun OutgoingMessage.failed(target: Int) = NMessage(
        id, uuid, target, text, null, createdAt,
        file = attachment?.let {
            NMessage.File(it.uri.toString(), it.name.orEmpty(), null, it.size, it.mimeType.orEmpty())
        },
        failed = true
    )

    private fun notifyCode(code: String) {
        listeners.forEach { it.onMessageCode(code) }
    }

    /**
     * Gives -2, -3, -4 and so on: always negative, each call one lower.
     */
    private fun nextLocalId() = -localIds.incrementAndGet() - 1

    private companion object {
        const val ERROR_OPEN_FILE = "error_open_file"
        const val ERROR_FILE_SIZE = "error_file_size"
    }
}
