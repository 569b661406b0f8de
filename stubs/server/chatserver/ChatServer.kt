// Stands in for the helpdesk back end: an in-memory chat server (REST + WebSocket + agent controls) on MockWebServer.
package chatserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.Closeable
import java.net.InetAddress
import java.util.UUID

/** The chat server stand-in; [start] gives its base URL (ends with "/"). */
class ChatServer : Closeable {
    private class Fail(val code: Int, message: String) : RuntimeException(message)
    private class ChatState(val id: Int, val customerId: Int, var status: Int) {
        var rating: Int? = null
        var deleted = false
        var typing: String? = null
        val agents = LinkedHashSet<Int>()
        val messages = ArrayList<Message>()
        val links = ArrayList<LinkClick>()
    }
    private class StoredFile(val mimeType: String, val bytes: ByteArray)
    private class Page(val title: String, val description: String?, val imageFile: String?)

    private val lock = Any()
    private val gson = Gson()
    private val server = MockWebServer()
    private var base: HttpUrl? = null
    private val customers = LinkedHashMap<String, Customer>()
    private val agentList = listOf(Agent(1, "Anna Agent"), Agent(2, "Boris Support"))
    private val chats = LinkedHashMap<Int, ChatState>()
    private val files = HashMap<String, StoredFile>()
    private val pages = HashMap<String, Page>()
    private val sockets = HashMap<Int, MutableList<WebSocket>>()
    private var nextCustomer = 1001 // apart from the agents' ids
    private var nextChat = 1
    private var nextMessage = 1

    val settings = Settings()
    val url: String get() = checkNotNull(base) { "not started" }.toString()

    fun start(): String = synchronized(lock) {
        if (base == null) {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            base = HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port).build()
        }
        url
    }

    override fun close() {
        val open = synchronized(lock) { sockets.values.flatten().also { sockets.clear() } }
        open.forEach { it.close(1001, "server closing") }
        server.shutdown()
    }

    // ---- in-process API (tests, launcher) ----

    fun createCustomer(name: String? = null, email: String? = null, phone: String? = null): Customer = synchronized(lock) {
        val c = Customer(nextCustomer++, UUID.randomUUID().toString(), UUID.randomUUID().toString(), name, email, phone)
        customers[c.token] = c
        c.copy()
    }

    fun customer(token: String): Customer? = synchronized(lock) { customers[token]?.copy() }

    fun createChat(token: String, status: Int = 1): Int = synchronized(lock) {
        val c = customers[token] ?: throw IllegalArgumentException("unknown token")
        newChat(c, status).id
    }

    fun chat(chatId: Int): ChatData? = synchronized(lock) { chats[chatId]?.takeIf { !it.deleted }?.let(::data) }

    /** The chat's messages, oldest first. */
    fun messages(chatId: Int): List<Message> = synchronized(lock) { chats[chatId]?.messages?.map { it.copy() } ?: emptyList() }

    fun linkClicks(chatId: Int): List<LinkClick> = synchronized(lock) { chats[chatId]?.links?.toList() ?: emptyList() }

    /** The last text the customer sent over the socket's `typing`. */
    fun customerTyping(chatId: Int): String? = synchronized(lock) { chats[chatId]?.typing }

    /** Stores a file served at `files/<name>`; returns its URL. */
    fun putFile(name: String, mimeType: String, bytes: ByteArray): String = synchronized(lock) {
        files[name] = StoredFile(mimeType, bytes)
        fileUrl(name)
    }

    /** Stores a page served at `pages/<name>` (og:image points at the stored [imageFile]); returns its URL. */
    fun putPage(name: String, title: String, imageFile: String? = null, description: String? = null): String = synchronized(lock) {
        pages[name] = Page(title, description, imageFile)
        baseUrl().newBuilder().addPathSegment("pages").addPathSegment(name).build().toString()
    }

    /** An agent's message; [file] names a file stored with [putFile]. */
    fun agentMessage(chatId: Int, text: String? = null, agentId: Int = 1, file: String? = null, article: ArticleRef? = null): Message =
        synchronized(lock) { agentPost(chatOf(chatId), text, agentId, file?.let { fileRef(it, it) }, article) }

    fun agentTyping(chatId: Int, agentId: Int = 1) = synchronized(lock) {
        val chat = chatOf(chatId)
        val agent = agentList.find { it.id == agentId } ?: throw Fail(404, "no such agent")
        push(chat.customerId, "typing", mapOf("chatId" to chat.id, "id" to agent.id, "name" to agent.name))
    }

    fun editMessage(chatId: Int, messageId: Int, text: String): Message = synchronized(lock) {
        val chat = chatOf(chatId)
        val m = chat.messages.find { it.id == messageId } ?: throw Fail(404, "no such message")
        m.text = text
        m.edited = true
        push(chat.customerId, "message_edited", mapOf("chatId" to chat.id, "messageId" to m.id, "text" to text))
        m.copy()
    }

    fun deleteMessage(chatId: Int, messageId: Int) = synchronized(lock) {
        val chat = chatOf(chatId)
        if (!chat.messages.removeIf { it.id == messageId }) throw Fail(404, "no such message")
        push(chat.customerId, "messages_deleted", mapOf("chatId" to chat.id, "messageId" to messageId))
    }

    /** The agent reads the customer's messages; returns the ids marked read. */
    fun agentRead(chatId: Int): List<Int> = synchronized(lock) {
        val chat = chatOf(chatId)
        val ids = markRead(chat, fromAgent = false)
        if (ids.isNotEmpty()) push(chat.customerId, "messages_read", mapOf("chatId" to chat.id, "messageIds" to ids))
        ids
    }

    fun closeChat(chatId: Int): ChatData = synchronized(lock) { end(chatOf(chatId), rating = false) }

    fun requestRating(chatId: Int): Message = synchronized(lock) { ratingRequest(chatOf(chatId)).copy() }

    /** Agents go on/offline ([agentId] null = all); the organisation is online while any agent is. */
    fun setOnline(online: Boolean, agentId: Int? = null) = synchronized(lock) {
        val changed = agentList.filter { agentId == null || it.id == agentId }
        changed.forEach { it.isOnline = online }
        settings.online = agentList.any { it.isOnline }
        sockets.keys.forEach { customerId ->
            push(customerId, "settings", mapOf("online" to settings.online))
            changed.forEach { push(customerId, "user_changed", mapOf("isOnline" to it.isOnline, "user" to it)) }
        }
    }

    fun deleteChat(chatId: Int) = synchronized(lock) {
        val chat = chatOf(chatId)
        chat.deleted = true
        push(chat.customerId, "chat_deleted", data(chat))
        pushUnread(chat.customerId)
    }

    // ---- state helpers (called under the lock) ----

    private fun now() = System.currentTimeMillis()
    private fun baseUrl() = checkNotNull(base) { "not started" }
    private fun fileUrl(key: String) = baseUrl().newBuilder().addPathSegment("files").addPathSegment(key).build().toString()

    private fun chatOf(chatId: Int, customer: Customer? = null): ChatState {
        val chat = chats[chatId]
        if (chat == null || chat.deleted || (customer != null && chat.customerId != customer.id)) throw Fail(404, "no such chat")
        return chat
    }

    private fun newChat(customer: Customer, status: Int = 1): ChatState {
        val chat = ChatState(nextChat++, customer.id, status)
        chats[chat.id] = chat
        return chat
    }

    private fun data(chat: ChatState) =
        ChatData(chat.id, chat.status, chat.rating, chat.agents.toList(), chat.messages.lastOrNull()?.copy())

    private fun add(chat: ChatState, m: Message): Message = m.also { chat.messages += it }

    private fun fileRef(key: String, name: String): FileRef {
        val f = files[key] ?: throw Fail(404, "no such file: $key")
        val ext = name.substringAfterLast('.', "").ifEmpty { null }
        return FileRef(fileUrl(key), name, ext, f.bytes.size.toLong(), f.mimeType)
    }

    private fun markRead(chat: ChatState, fromAgent: Boolean): List<Int> =
        chat.messages.filter { !it.read && (it.agent != null) == fromAgent }.map { it.read = true; it.id }

    private fun unreadCount(customerId: Int) = chats.values.count { c ->
        c.customerId == customerId && !c.deleted && c.messages.any { it.agent != null && !it.read }
    }

    private fun agentPost(chat: ChatState, text: String?, agentId: Int, file: FileRef?, article: ArticleRef?): Message {
        chat.agents += agentId
        val m = add(chat, Message(nextMessage++, UUID.randomUUID().toString(), chat.id, text, agentId, now(), file = file, article = article))
        push(chat.customerId, "new_message", m)
        pushUnread(chat.customerId)
        return m.copy()
    }

    private fun ratingRequest(chat: ChatState): Message {
        val agent = chat.agents.lastOrNull() ?: agentList.first().id
        val m = add(chat, Message(nextMessage++, UUID.randomUUID().toString(), chat.id, "request_rating", agent, now(), read = true))
        push(chat.customerId, "new_message", m)
        return m
    }

    private fun end(chat: ChatState, rating: Boolean): ChatData {
        chat.status = 5
        push(chat.customerId, "chat_changed", mapOf("chatId" to chat.id, "status" to 5, "agentId" to null))
        if (rating && settings.requestRatingEnabled) ratingRequest(chat)
        return data(chat)
    }

    private fun push(customerId: Int, event: String, data: Any) {
        val frame = JsonObject().apply { addProperty("event", event); add("data", gson.toJsonTree(data)) }.toString()
        sockets[customerId]?.forEach { it.send(frame) }
    }

    private fun pushUnread(customerId: Int) = push(customerId, "unread_chats_count", mapOf("count" to unreadCount(customerId)))

    // ---- HTTP ----

    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl ?: throw Fail(400, "no url")
        val path = url.pathSegments.filter { it.isNotEmpty() }
        when (path.firstOrNull()) {
            "files" -> synchronized(lock) {
                val f = files[path.getOrNull(1) ?: ""] ?: throw Fail(404, "no such file")
                MockResponse().setHeader("Content-Type", f.mimeType).setBody(Buffer().write(f.bytes))
            }
            "pages" -> synchronized(lock) { pageResponse(path.getOrNull(1)) }
            "socket" -> socket(url.queryParameter("token"))
            else -> synchronized(lock) { customerRoute(request, url, path) }
        }
    } catch (e: Fail) {
        json(mapOf("error" to e.message), e.code)
    } catch (e: RuntimeException) {
        json(mapOf("error" to e.toString()), 400)
    }

    private fun body(request: RecordedRequest): JsonObject {
        val text = request.body.clone().readUtf8()
        return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString
    private fun JsonObject.int(name: String): Int? = get(name)?.takeUnless(JsonElement::isJsonNull)?.asInt

    private fun customerRoute(request: RecordedRequest, url: HttpUrl, path: List<String>): MockResponse {
        val method = request.method ?: ""
        if (method == "POST" && path == listOf("customers")) {
            val b = body(request)
            val c = Customer(nextCustomer++, UUID.randomUUID().toString(), UUID.randomUUID().toString(), b.str("name"), b.str("email"), b.str("phone"))
            customers[c.token] = c
            return json(c)
        }
        if (method == "GET" && path == listOf("settings")) return json(settings)
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        val me = customers[token ?: ""] ?: throw Fail(401, "unauthorized")
        val chatId = path.getOrNull(1)?.toIntOrNull()
        return when {
            method == "PUT" && path == listOf("customers", "me") -> {
                val b = body(request)
                b.str("device")?.let { me.device = it }
                b.str("name")?.let { me.name = it }
                b.str("email")?.let { me.email = it }
                b.str("phone")?.let { me.phone = it }
                json(me)
            }
            method == "GET" && path == listOf("agents") -> json(agentList)
            method == "GET" && path == listOf("chats", "unread") -> json(mapOf("count" to unreadCount(me.id)))
            path.firstOrNull() != "chats" || chatId == null -> throw Fail(404, "no route")
            method == "GET" && path.size == 2 -> json(data(chatOf(chatId, me)))
            method == "GET" && path.getOrNull(2) == "messages" -> {
                val chat = chatOf(chatId, me)
                val page = url.queryParameter("page")?.toInt() ?: 0
                val count = url.queryParameter("count")?.toInt() ?: 20
                if (page < 0 || count <= 0) throw Fail(400, "bad page or count")
                val newest = chat.messages.asReversed()
                val from = minOf(page.toLong() * count, newest.size.toLong()).toInt()
                val to = minOf(from + count, newest.size)
                json(mapOf("messages" to newest.subList(from, to).toList(), "isLastPage" to (to >= newest.size)))
            }
            method == "POST" && path.size == 3 -> chatAction(me, chatId, path[2], request)
            else -> throw Fail(404, "no route")
        }
    }

    private fun chatAction(me: Customer, chatId: Int, action: String, request: RecordedRequest): MockResponse {
        if (chatId == -1 && action in listOf("messages", "files")) {
            val reply = post(me, newChat(me), action, request)
            push(me.id, "chat_created", data(chatOf(reply.message.chat)))
            return json(reply)
        }
        val chat = chatOf(chatId, me)
        return when (action) {
            "messages", "files" -> json(post(me, chat, action, request))
            "read" -> {
                val ids = markRead(chat, fromAgent = true)
                if (ids.isNotEmpty()) push(me.id, "messages_read", mapOf("chatId" to chat.id, "messageIds" to ids))
                pushUnread(me.id)
                json(emptyMap<String, Any>())
            }
            "rate" -> {
                chat.rating = body(request).int("rating") ?: throw Fail(400, "no rating")
                json(data(chat))
            }
            "end" -> json(end(chat, rating = true))
            "links" -> {
                val b = body(request)
                chat.links += LinkClick(chat.id, b.str("source"), b.int("position"))
                json(emptyMap<String, Any>())
            }
            else -> throw Fail(404, "no route")
        }
    }

    private class Reply(val message: Message, val chat: ChatData)

    private fun post(me: Customer, chat: ChatState, action: String, request: RecordedRequest): Reply {
        val m = if (action == "messages") {
            val b = body(request)
            val uuid = b.str("uuid")
            chat.messages.find { uuid != null && it.uuid == uuid }
                ?: add(chat, Message(nextMessage++, uuid, chat.id, b.str("text"), null, now()))
        } else {
            upload(chat, request)
        }
        return Reply(m.copy(), data(chat))
    }

    private fun upload(chat: ChatState, request: RecordedRequest): Message {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw Fail(400, "not multipart")
        var uuid: String? = null
        var name: String? = null
        var type: String? = null
        var bytes: ByteArray? = null
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                val field = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                when (field) {
                    "uuid" -> uuid = part.body.readUtf8()
                    "file" -> {
                        name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                        type = part.headers["Content-Type"]
                        bytes = part.body.readByteArray()
                    }
                }
            }
        }
        val content = bytes ?: throw Fail(400, "no file part")
        if (content.size > settings.maxFileSize) throw Fail(413, "file too large")
        chat.messages.find { uuid != null && it.uuid == uuid }?.let { return it }
        val id = nextMessage++
        val key = "$id-$name"
        files[key] = StoredFile(type ?: "application/octet-stream", content)
        return add(chat, Message(id, uuid, chat.id, null, null, now(), file = fileRef(key, name!!)))
    }

    private fun pageResponse(name: String?): MockResponse {
        val p = pages[name ?: ""] ?: return MockResponse().setResponseCode(404)
            .setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><head><title>Not found</title></head></html>")
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val image = p.imageFile?.let { "<meta property=\"og:image\" content=\"${esc(fileUrl(it))}\">" } ?: ""
        val html = "<!DOCTYPE html><html><head><title>${esc(p.title)}</title>" +
            "<meta property=\"og:title\" content=\"${esc(p.title)}\">" +
            "<meta property=\"og:description\" content=\"${esc(p.description ?: p.title)}\">$image" +
            "<meta property=\"og:site_name\" content=\"Stand-in pages\"></head>" +
            "<body><h1>${esc(p.title)}</h1><p>${esc(p.description ?: "")}</p></body></html>"
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
    }

    // ---- WebSocket ----

    private fun socket(token: String?): MockResponse {
        val customer = synchronized(lock) { customers[token ?: ""] } ?: throw Fail(401, "unauthorized")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) { sockets.getOrPut(customer.id) { ArrayList() } += webSocket }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
                val data = frame.getAsJsonObject("data") ?: JsonObject()
                if (frame.str("event") == "typing") synchronized(lock) {
                    chats[data.int("chatId") ?: -1]?.takeIf { it.customerId == customer.id }?.typing = data.str("text")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

            private fun drop(webSocket: WebSocket) = synchronized(lock) { sockets[customer.id]?.remove(webSocket); Unit }
        })
    }
}
