/*
 * Keeps one OkHttp web socket to the server's event endpoint for the current customer token. It
 * turns incoming frames into typed listener callbacks and sends join, leave and typing frames.
 * connect opens the socket, and SocketListener routes open, close and failure into onOpened and
 * onLost, which track state under the object's lock and schedule reconnects with growing delays.
 * Callbacks from a replaced socket are ignored. Joined chats are remembered and joined again each
 * time a socket opens.
 */
package com.synevik.library.repository.socket

import android.util.Log
import app.models.chat.ChatStateModel
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.synevik.library.repository.Repository
import com.synevik.library.repository.chat.messages.MessageChangedListener
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.TypingUser
import com.synevik.library.repository.models.socket.new_api.MessageSocketEdit
import com.synevik.library.repository.models.socket.new_api.MessagesSocketDeleted
import com.synevik.library.repository.models.socket.new_api.SChatChanged
import com.synevik.library.repository.models.socket.new_api.SMessagesRead
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.models.socket.new_api.STyping
import com.synevik.library.repository.models.socket.new_api.SUnreadChatsCount
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The server's event socket (`socket?token=T`): JSON frames `{"event", "data"}`. It reconnects
 * after a failure (not after 401/403) and joins the chats it was asked to join again.
 * Listener callbacks arrive on OkHttp's socket thread.
 */
class SocketRepository(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val gson: Gson,
    private val repository: Repository
) {

    interface Listener : MessageChangedListener {
        fun onSettingsChanged(settings: SSettings) {}
        fun onUserChanged(userChangedData: SUserChanged) {}
        fun onTyping(typingItem: TypingUser) {}
        fun onNewMessage(message: NMessage) {}
        fun onMessageEdited(changed: MessageSocketEdit) {}
        fun onMessagesDeleted(deleted: MessagesSocketDeleted) {}
        fun onMessagesRead(chat: Int, changedMessages: List<Int>) {}
        fun onChatChanged(changed: SChatChanged) {}
        fun onChatDeleted(deleted: NChatData) {}
        fun onUnreadChatsCount(data: SUnreadChatsCount) {}
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Kept across reconnects and disconnect, so every socket that opens joins these chats again.
     */
    private val joinedChats = CopyOnWriteArraySet<Int>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Guarded by this object's monitor: read and written only in synchronized methods or blocks.
     */
    private var webSocket: WebSocket? = null
    private var token: String? = null
    private var isOpen = false
    private var attempts = 0
    private var reconnectJob: Job? = null

    /**
     * Volatile because isConnecting and isReconnecting read these without the lock.
     */
    @Volatile
    private var connecting = false

    @Volatile
    private var reconnecting = false

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isConnecting() = connecting

    fun isReconnecting() = reconnecting

    /** Opens the socket with the customer's token; reopens it when the token changed. */
    @Synchronized
    fun connect() {
        val token = repository.secureRepository.token() ?: return
        // The same token with a live socket or a pending reconnect is a no-op. A new token tears
        // down the old socket and any retry, then starts over with attempts at zero.
        if (token == this.token && (webSocket != null || reconnecting)) return
        // Callbacks of the closed socket wait for this lock and then fail the identity check,
        // because open has already replaced webSocket.
        webSocket?.close(1000, null)
        reconnectJob?.cancel()
        reconnecting = false
        attempts = 0
        open(token)
    }

    @Synchronized
    internal fun disconnect() {
        // Clearing token and webSocket makes any retry job and any late callback of the old socket
        // do nothing, even if cancel comes too late.
        reconnectJob?.cancel()
        reconnecting = false
        connecting = false
        isOpen = false
        token = null
        webSocket?.close(1000, null)
        webSocket = null
    }

    fun joinChat(chatId: Int) {
        // Ids of 0 or below, such as -1 for no chat yet, are not joined.
        if (chatId <= 0) return
        joinedChats.add(chatId)
        // If the socket is closed, the frame is dropped, but the chat stays recorded and is joined
        // in onOpened.
        send("join", JsonObject().apply { addProperty("chatId", chatId) })
    }

    fun leaveChat(chatId: Int) {
        // Only chats joined here are left, so a repeated leave sends nothing.
        if (!joinedChats.remove(chatId)) return
        send("leave", JsonObject().apply { addProperty("chatId", chatId) })
    }

    /** The customer's typing with a preview of the text; dropped while the socket is closed. */
    fun sendTyping(chatId: Int, userId: Int, name: String?, avatar: String?, text: String?) {
        send("typing", JsonObject().apply {
            addProperty("chatId", chatId)
            addProperty("userId", userId)
            addProperty("name", name)
            addProperty("avatar", avatar)
            addProperty("text", text)
        })
    }

    @Synchronized
    private fun send(event: String, data: JsonObject) {
        // There is no queue: frames sent before the open callback or after a loss are lost.
        if (isOpen) webSocket?.send(frame(event, data))
    }

    private fun frame(event: String, data: JsonObject) =
        gson.toJson(JsonObject().apply { addProperty("event", event); add("data", data) })

    /**
     * Runs only with the lock held by its callers. The token is stored first so a later reconnect
     * reuses it.
     */
    private fun open(token: String) {
        this.token = token
        connecting = true
        val url = baseUrl.toHttpUrl().newBuilder().addPathSegment("socket").addQueryParameter("token", token).build()
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), SocketListener())
    }

    @Synchronized
    private fun onOpened(socket: WebSocket) {
        // Callbacks of a socket that was replaced or dropped are ignored here and in onLost.
        if (socket !== webSocket) return
        isOpen = true
        connecting = false
        reconnecting = false
        attempts = 0
        // Rejoins every remembered chat on the new socket.
        joinedChats.forEach { socket.send(frame("join", JsonObject().apply { addProperty("chatId", it) })) }
    }

    @Synchronized
    private fun onLost(socket: WebSocket, response: Response?) {
        if (socket !== webSocket) return
        webSocket = null
        isOpen = false
        connecting = false
        val code = response?.code
        // A 401 or 403 from the handshake ends retrying until connect is called again.
        if (code == 401 || code == 403) {
            reconnecting = false
            return
        }
        reconnecting = true
        // The delay doubles per attempt from 1 s: 1000, 2000, 4000, 8000, 16000 ms, then 32000
        // capped to 30000 for the sixth attempt and all later ones. onOpened resets the count.
        val wait = (1000L shl attempts.coerceAtMost(5)).coerceAtMost(30_000L)
        attempts++
        reconnectJob = scope.launch {
            delay(wait)
            // State is checked again under the lock, because connect or disconnect may have run
            // during the wait.
            synchronized(this@SocketRepository) {
                val token = token
                if (reconnecting && webSocket == null && token != null) open(token)
            }
        }
    }

    private fun dispatch(text: String) {
        // Malformed JSON, or a frame that is not an object, throws here; onMessage logs it and the
        // socket stays open.
        val frame = JsonParser.parseString(text).asJsonObject
        val data: JsonElement? = frame.get("data")
        when (frame.get("event")?.asString) {
            "new_message" -> parse<NMessage>(data).let { m -> listeners.forEach { it.onNewMessage(m) } }
            "message_changed" -> parse<NMessage>(data).let { m -> listeners.forEach { it.onMessageChanged(m) } }
            "message_edited" -> parse<MessageSocketEdit>(data).let { e -> listeners.forEach { it.onMessageEdited(e) } }
            "messages_deleted" -> parse<MessagesSocketDeleted>(data).let { d -> listeners.forEach { it.onMessagesDeleted(d) } }
            "messages_read" -> parse<SMessagesRead>(data).let { r ->
                listeners.forEach { it.onMessagesRead(r.chatId, r.messageIds.orEmpty()) }
            }
            "typing" -> parse<STyping>(data).takeIf { it.chatId in joinedChats }?.let { t ->
                val user = TypingUser(t.id, t.name.orEmpty())
                listeners.forEach { it.onTyping(user) }
            }
            "chat_changed" -> parse<SChatChanged>(data).let { c -> listeners.forEach { it.onChatChanged(c) } }
            "chat_created" -> repository.setCustomerHasChats(true)
            "chat_deleted" -> parse<NChatData>(data).let { c -> listeners.forEach { it.onChatDeleted(c) } }
            "unread_chats_count" -> parse<SUnreadChatsCount>(data).let { c -> listeners.forEach { it.onUnreadChatsCount(c) } }
            "settings" -> parse<SSettings>(data).let { s ->
                repository.setOrganizationOnline(s.online)
                listeners.forEach { it.onSettingsChanged(s) }
            }
            "user_changed" -> parse<SUserChanged>(data).let { u ->
                u.user?.let { repository.updateAgent(ChatStateModel(it.id, it.name, it.avatar, u.isOnline, it.isDeleted, it.avatarColor)) }
                listeners.forEach { it.onUserChanged(u) }
            }
        }
    }

    /**
     * Reified so each event branch names only its payload type.
     */
    private inline fun <reified T> parse(data: JsonElement?): T = gson.fromJson(data, T::class.java)

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onOpened(webSocket)

        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                dispatch(text)
            } catch (e: Exception) {
                Log.w("SocketRepository", "Bad socket frame: $text", e)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering a server close completes it. onClosed then treats it as a loss and
            // schedules a reconnect, since no response is passed.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onLost(webSocket, null)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onLost(webSocket, response)
    }
}
