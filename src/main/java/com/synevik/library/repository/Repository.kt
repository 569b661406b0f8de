/*
 * Central data access for one server. Retrofit calls go through an OkHttp client that adds the
 * customer's bearer token, and the socket repository is built on the same client. Settings and
 * agents are cached and refreshed in the background at construction and after a customer is
 * created. Preferences hold the last chat, screen tag, drafts and has-chats flag. The scope lives
 * until release, which also disconnects the socket, so one instance must be released before
 * another replaces it.
 */
package com.synevik.library.repository

import android.content.Context
import app.core.model.message.ChatMessage
import app.models.chat.ChatStateModel
import app.models.chat.ChatStatus
import app.models.messages.MessagesPage
import com.google.gson.Gson
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.repository.models.PreChatData
import com.synevik.library.repository.models.mappers.chat.ChatInfoMapper
import com.synevik.library.repository.models.remote.customer.Customer
import com.synevik.library.repository.remote.ChatApi
import com.synevik.library.repository.settings.AdvancedSettingsRepository
import com.synevik.library.repository.socket.SocketRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The SDK's data: the customer, settings, agents, chats and messages of the server at [serverUrl],
 * plus what is kept on the device (saved chat, drafts). Suspend members are main-safe.
 */
class Repository(context: Context, serverUrl: String, val options: HCOptions = HCOptions()) {

    /**
     * Retrofit requires a base URL ending in a slash, and the interceptor's prefix check uses the
     * same normalized form, so a URL ending in "/api" gains the trailing slash.
     */
    private val baseUrl = if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/"
    private val preferences = context.applicationContext.getSharedPreferences("synevik_repository", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * IO scope with a SupervisorJob, so one failed refresh does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val secureRepository = SecureRepository(context.applicationContext, gson)
    private val advancedSettingsRepository = AdvancedSettingsRepository(context.applicationContext, gson)

    /** The token goes only to the chat server, never to other hosts (link previews). */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            // Read on every request, so a customer saved later applies to the next call without
            // rebuilding the client.
            val token = secureRepository.token()
            chain.proceed(
                if (token != null && request.url.toString().startsWith(baseUrl)) {
                    request.newBuilder().header("Authorization", "Bearer $token").build()
                } else request
            )
        }
        .build()

    internal val api: ChatApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ChatApi::class.java)

    val socketRepository = SocketRepository(httpClient, baseUrl, gson, this)

    /**
     * Always replaced with a new list, never changed in place, and volatile, so readers on any
     * thread see a complete list.
     */
    @Volatile
    private var agents: List<ChatStateModel> = emptyList()

    /**
     * The sixteen extra slots let tryEmit succeed without suspending. With no subscribers the
     * event is dropped, and with a full buffer tryEmit returns false and the event is lost.
     */
    private val innerEventsFlow = MutableSharedFlow<Pair<String, Int>>(extraBufferCapacity = 16)

    /** In-process events (name, chat id), e.g. "removeChat" when a local chat became a server chat. */
    val innerEvents: SharedFlow<Pair<String, Int>> = innerEventsFlow

    /**
     * Placed after api, scope and the settings repository are created. Moving it above them would
     * launch the refresh with uninitialized fields.
     */
    init {
        refreshRemoteData()
    }

    private val settings
        get() = advancedSettingsRepository.settings

    fun getAdvancedSettingsRepository() = advancedSettingsRepository

    fun isEndChatEnabled() = settings.endChatEnabled

    fun isRequestRatingEnabled() = settings.requestRatingEnabled

    fun isAttachmentsEnabled() = settings.attachmentsEnabled

    fun isWaitingMessageVisible() = settings.waitingMessageVisible

    fun isBrandingEnabled() = settings.brandingEnabled

    fun isLinkTrackingEnabled() = settings.linkTrackingEnabled

    internal fun isPreChatFormEnabled() = settings.preChatFormEnabled

    /** Largest upload in bytes; 0 = no limit known. */
    internal fun maxFileSize() = settings.maxFileSize

    fun isOrganizationOnline() = settings.online

    fun setOrganizationOnline(online: Boolean) {
        advancedSettingsRepository.update { it.copy(online = online) }
    }

    /**
     * A stored token is what counts as an initialized customer.
     */
    fun isCustomerInitialized() = secureRepository.token() != null

    /** The protocol has no blocked customers. */
    fun isCustomerBlocked() = false

    fun isCustomerHasChats() = preferences.getBoolean(KEY_HAS_CHATS, false)

    fun setCustomerHasChats(hasChats: Boolean) {
        preferences.edit().putBoolean(KEY_HAS_CHATS, hasChats).apply()
    }

    fun getUser(): HCUser? = secureRepository.customer()?.let { HCUser(it.name, it.email, it.phone) }

    /** The customer as a chat participant. */
    val myself: ChatStateModel?
        get() = secureRepository.customer()?.let { ChatStateModel(it.id, it.name, null, isOnline = true) }

    /**
     * Never null, and only carries whether the form is enabled.
     */
    fun getPreChatData(): PreChatData? = PreChatData(isPreChatFormEnabled())

    fun getAgentsList(): List<ChatStateModel> = agents

    val lastChatId: Int?
        get() = if (preferences.contains(KEY_CHAT_ID)) preferences.getInt(KEY_CHAT_ID, -1) else null

    val isLastChatIsBroadcast: Boolean
        get() = preferences.getBoolean(KEY_BROADCAST, false)

    var lastScreenTag: String?
        get() = preferences.getString(KEY_SCREEN_TAG, null)
        set(value) = preferences.edit().putString(KEY_SCREEN_TAG, value).apply()

    /**
     * Written in one edit, so the id and its broadcast flag are stored together.
     */
    fun saveLastChatId(chatId: Int, isBroadcast: Boolean) {
        preferences.edit().putInt(KEY_CHAT_ID, chatId).putBoolean(KEY_BROADCAST, isBroadcast).apply()
    }

    fun clearLastChatId() {
        preferences.edit().remove(KEY_CHAT_ID).remove(KEY_BROADCAST).apply()
    }

    fun emitInnerEvent(name: String, chatId: Int) {
        // Not suspending, so it can be called from any thread or callback.
        innerEventsFlow.tryEmit(name to chatId)
    }

    /** Connects the socket with the customer's token (no-op without a customer or when connected). */
    fun subscribeSocket() {
        socketRepository.connect()
    }

    suspend fun createCustomer(user: HCUser?): Customer = withContext(Dispatchers.IO) {
        // The body carries no device. The returned customer is stored, and the has-chats flag is
        // reset to false.
        val customer = api.createCustomer(ChatApi.CustomerBody(null, user?.name, user?.email, user?.phone))
        secureRepository.saveCustomer(customer)
        setCustomerHasChats(false)
        // The refresh runs in the background, and this call returns without waiting for it.
        refreshRemoteData()
        customer
    }

    /** Sends the device and the stored user; null when there is no customer. */
    suspend fun updateUser(device: String?, silent: Boolean = false): Customer? = withContext(Dispatchers.IO) {
        val stored = secureRepository.customer() ?: return@withContext null
        // The body uses the stored name, email and phone, so only the device differs from what the
        // server already has.
        val customer = api.updateCustomer(ChatApi.CustomerBody(device, stored.name, stored.email, stored.phone))
        secureRepository.saveCustomer(customer)
        customer
    }

    suspend fun loadChat(chatId: Int, isBroadcast: Boolean): ChatStatus = withContext(Dispatchers.IO) {
        val chat = api.chat(chatId)
        // Agents are fetched on demand when the cache is empty. A failure is ignored, and the
        // mapper then gets the empty list.
        if (agents.isEmpty()) runCatching { refreshAgents() }
        ChatInfoMapper(agents).map(chat)
    }

    /**
     * Page [offset] (0, 1, 2...) of [count] messages, newest first. An unknown chat throws
     * retrofit2.HttpException (404).
     */
    suspend fun loadMessagesPage(
        chatId: Int, count: Int, offset: Int, lastMessageId: Long?, isBroadcast: Boolean
    ): MessagesPage = withContext(Dispatchers.IO) {
        val page = api.messages(chatId, offset, count)
        // A missing messages list becomes an empty page that keeps isLastPage from the response.
        MessagesPage(page.messages.orEmpty().map { ChatMessage(it) }, page.isLastPage)
    }

    suspend fun endChat(chatId: Int) {
        withContext(Dispatchers.IO) { api.endChat(chatId) }
    }

    suspend fun rateChat(chatId: Int, rating: Int) {
        withContext(Dispatchers.IO) { api.rateChat(chatId, ChatApi.RateBody(rating)) }
    }

    suspend fun setChatReadState(chatId: Int, isBroadcast: Boolean) {
        withContext(Dispatchers.IO) { api.readChat(chatId) }
    }

    suspend fun trackLinkClick(chatId: Int, source: ChatMessage.LinkData.Source?, position: Int?) {
        withContext(Dispatchers.IO) { api.trackLink(chatId, ChatApi.LinkClickBody(source?.name, position)) }
    }

    suspend fun loadUnreadChatsCount(): Int = withContext(Dispatchers.IO) {
        // Without a token no request is made, and the count is 0.
        if (secureRepository.token() == null) 0 else api.unreadChats().count
    }

    suspend fun loadDraftMessage(chatId: Int): String? = withContext(Dispatchers.IO) {
        // Drafts are keyed per chat, so chat 42 uses "draft_42".
        preferences.getString(KEY_DRAFT + chatId, null)
    }

    suspend fun saveDraftMessage(chatId: Int, text: String?) {
        withContext(Dispatchers.IO) {
            // A null or empty text deletes the key, so loadDraftMessage then returns null rather
            // than an empty string.
            if (text.isNullOrEmpty()) preferences.edit().remove(KEY_DRAFT + chatId).apply()
            else preferences.edit().putString(KEY_DRAFT + chatId, text).apply()
        }
    }

    suspend fun removeDraftMessage(chatId: Int) {
        saveDraftMessage(chatId, null)
    }

    /** Replaces the agent's entry in the cache (socket user_changed). */
    internal fun updateAgent(agent: ChatStateModel) {
        // Removes any entry with the same id and appends the new one, so the changed agent moves
        // to the end of the list.
        agents = agents.filter { it.id != agent.id } + agent
    }

    /** Settings and agents, in the background; a failure keeps what is cached. */
    private fun refreshRemoteData() {
        scope.launch {
            // Each request fails on its own, so a settings failure still lets agents refresh, and
            // the cached values remain.
            runCatching { api.settings() }.onSuccess { settings -> advancedSettingsRepository.update { settings } }
            runCatching { refreshAgents() }
        }
    }

    private suspend fun refreshAgents() {
        agents = api.agents()
    }

    internal fun release() {
        socketRepository.disconnect()
        // After cancel, the scope starts no new work, so later refreshes on this instance never
        // run.
        scope.cancel()
    }

    private companion object {
        const val KEY_HAS_CHATS = "has_chats"
        const val KEY_CHAT_ID = "last_chat_id"
        const val KEY_BROADCAST = "last_chat_broadcast"
        const val KEY_SCREEN_TAG = "last_screen_tag"
        const val KEY_DRAFT = "draft_"
    }
}
