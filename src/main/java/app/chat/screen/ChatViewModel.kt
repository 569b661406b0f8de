/*
 * Drives one chat screen: it selects or creates the chat, loads its messages page by page from the
 * repository, sends messages or holds them back, and turns sender and socket callbacks into
 * LiveData events for the view. openChat reads a negative id as "no chat"; in that case it only
 * checks for the offline-form prompt. Otherwise selectChat joins the chat's socket room and
 * loadChatInfo fetches the chat details. loadMoreMessages then requests pages: the first page
 * (offset 0) goes to messagesLiveData and later pages go to messagesState. While no customer or
 * chat exists, sendMessage stores the message under a random UUID, and createUserAndSendMessage
 * later sends it under that UUID once the user is created. The flags ratingPromptShown and
 * waitingMessageShown keep one-shot events from repeating until reset clears them.
 */
package app.chat.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.attachments.Attachment
import app.base.BaseViewModel
import app.chat.screen.state.ChatEvent
import app.chat.screen.state.MessagesUpdate
import app.chat.screen.prechat.PreChatHelper
import app.extensions.isBadRequestOrNotFound
import app.livedata.ObservableLiveData
import app.models.chat.ChatStateModel
import app.models.chat.ChatStatus
import app.models.chat.ChatStatusEvent
import app.models.chat.ChatStatusType
import app.core.model.message.ChatMessage
import app.models.messages.MessagesPage
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.repository.Repository
import com.synevik.library.repository.chat.messages.MessagesSender
import com.synevik.library.repository.chat.messages.model.OutgoingMessage
import com.synevik.library.repository.models.LoadingState
import com.synevik.library.repository.models.mappers.chat.ChatInfoMapper
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.TypingUser
import com.synevik.library.repository.models.socket.new_api.MessageSocketEdit
import com.synevik.library.repository.models.socket.new_api.MessagesSocketDeleted
import com.synevik.library.repository.models.socket.new_api.SChatChanged
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.models.socket.new_api.SUnreadChatsCount
import com.synevik.library.repository.models.socket.new_api.onliner.SUserChanged
import com.synevik.library.repository.socket.SocketRepository
import com.synevik.library.ui.screens.main.ChatsListViewModel
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import media.video.VideoService
import linkpreview.model.LinkMetadata
import java.util.UUID

/**
 * Acts as listener for the message sender, the socket and the chat controller. It registers with
 * the sender in init and reset, and with the socket in subscribeChatSocket.
 */
class ChatViewModel(
    context: Context,
    repository: Repository,
    private val videoService: VideoService,
    private val messagesSender: MessagesSender,
    private val preChatHelper: PreChatHelper
) : BaseViewModel(context, repository), MessagesSender.Listener, SocketRepository.Listener,
    ChatController.ChatControllerListener {

    companion object

    /**
     * Runnable whose run passes the value last given to setMessageId to the callback. The same
     * instance is removed and posted again on mainHandler, so a new value replaces the pending one
     * instead of queuing a second run.
     */
    class DelayedCallback(private val onMessageOrTimeOut: (messageId: Int) -> Unit) : Runnable {

        private var messageId: Int = 0

        fun setMessageId(messageId: Int) {
            this.messageId = messageId
        }

        override fun run() {
            onMessageOrTimeOut.invoke(messageId)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Carries the count stored by onUnreadChatsCount; setUnreadChatsCount gets only the value
     * present when the delay ends.
     */
    private val unreadCountDebouncer = DelayedCallback {
        setUnreadChatsCount(it)
    }

    private var chatController: ChatController? = null

    /**
     * Set by initCustomer to whether repository.myself returned a user.
     */
    private val customerInitializedState = MutableLiveData<Boolean>()

    /**
     * Published copy of chatInfo. loadChatInfo and onChatCreated copy the field into it, and
     * onChatChanged posts it after changing the status. reset sets it to null, which lets
     * loadChatInfo load again.
     */
    private val chatInfoState = MutableLiveData<ChatStatus>()
    private val chatStatusEvent = ObservableLiveData<ChatStatusEvent>()

    /**
     * Gets first-page states and the empty list that sendMessage posts when no chat is selected;
     * messagesState below gets states of later pages, and postLoadingState chooses between the
     * two.
     */
    private val messagesLiveData = ObservableLiveData<LoadingState<List<ChatMessage>>>()
    private val messagesState = ObservableLiveData<LoadingState<List<ChatMessage>>>()
    private val agentsLiveData = MutableLiveData<List<ChatStateModel>>()
    private val messagesEventsState = ObservableLiveData<MessagesUpdate>()
    /**
     * Ids that onMessagesRead reports as read, for the current chat only.
     */
    private val readMessagesState = MutableLiveData<List<Int>>()

    private val unreadChatsCountLiveData = MutableLiveData<Int>()
    private val chatEventState = MutableLiveData<ChatEvent>()

    private val ratingEvent = MutableLiveData<ChatEvent>()

    private val draftLiveData = MutableLiveData<String?>()

    /**
     * Ids handed to chatsForIds to build the agents list. setPendingMessageIds replaces them from
     * the chat info, and onChatChanged adds each agentId it receives.
     */
    private val pendingMessageIds = mutableSetOf<Int>()

    /**
     * Stays -1 while no chat is selected. isCurrentChat and trackLinkClick need a value above
     * zero; setChatReadState needs zero or more.
     */
    private var chatId = -1

    /**
     * Default for cachedText in sendMessage; setDraftText also hands it to preChatHelper.
     */
    private var draftText: String? = null

    /**
     * True for a chat opened as local. It is passed to repository and sender calls, and it makes
     * loadChatInfo skip loading. onChatCreated turns it off after removing the local chat.
     */
    private var chatExisting = false
    /**
     * Read once at construction, so a later change of the setting is not seen.
     */
    private var endChatEnabled = repository.isEndChatEnabled()

    /**
     * Each of ShowWelcomeForm and HideWelcomeForm is posted only when this flag is in the opposite
     * state, so the two alternate.
     */
    private var waitingMessageShown = false

    private var noChatSelected: Boolean = true
    private var currentUser: ChatStateModel? = null
    private var chatAgent: ChatStateModel? = null
    private var chatInfo: ChatStatus? = null
    /**
     * Shared by checkRatingOnOpen and canSendMessage, so whichever posts its form first sets the
     * flag and the other then posts nothing until reset.
     */
    private var ratingPromptShown = false
    /**
     * Key under which sendMessage stores a held-back message; createUserAndSendMessage parses it
     * back to a UUID to send that message.
     */
    private var delayedMessageUuid: String? = null

    /**
     * Set by loadMoreMessages and cleared in the finally block of makeMessagesRequest, so only one
     * page load started there runs at a time; a call made during a load is dropped, not queued.
     */
    private var messagesLoading = false

    /**
     * The sender listener is added first. initCustomer then subscribes the socket and loads the
     * current user only when the customer is already initialized.
     */
    init {
        messagesSender.addListener(this)
        initCustomer()
    }

    /**
     * True only on the last page, with rating requests on, when the published chat info has no
     * rating and status equals 5. A null chatInfoState value gives a null status, so the result is
     * false.
     */
    private fun shouldRequestRating(page: MessagesPage) =
        repository.isRequestRatingEnabled() && page.isLastPage && (getChatInfoState().value?.rating == null && getChatInfoState().value?.status == 5)

    /**
     * A null or empty set yields the online agents. Otherwise each id is looked up with getChat
     * and ids with no result are skipped, so the list can be shorter than the set.
     */
    private fun chatsForIds(set: Set<Int>?): List<ChatStateModel> {
        if (set == null || set.isEmpty()) {
            return getAgentsOnline()
        }
        val list = mutableListOf<ChatStateModel>()
        set.forEach {
            getChat(it)?.let { chats ->
                list.add(chats!!)
            }
        }
        return list
    }

    /**
     * Runs only while no chat info is published, a chat is selected and the chat is not local. The
     * fields are filled before chatInfoState is set, so observers find the agent, pending ids and
     * online status already stored. The agents list is posted last. If loading fails, nothing is
     * set and a later call tries again.
     */
    private fun loadChatInfo(chatId: Int) {
        if (chatInfoState.value == null && !noChatSelected && !chatExisting) {
            launch {
                try {
                    val chatInfo = repository.loadChat(chatId, isChatExisting())
                    setChatInfo(chatInfo)
                    setChatAgent(getChatInfoValue()?.agent)
                    setPendingMessageIds(chatInfo.agentIds)
                    setOnlineState(getChatInfoValue()?.isOnline == true)
                    getChatInfoState().value = getChatInfoValue()
                    updateAgentsChanges(chatInfo.agentIds.toSet())
                } catch (e: Exception) {
                    // Chat info stays unset when loading fails
                }
            }
        }
    }

    /**
     * A negative id means no chat: chatId becomes -1, the agents list falls back to online agents,
     * and only the prompt check runs. Example: openChat(-3, false) saves -3 as the last chat, sets
     * chatId to -1 and joins no room. An id of zero or more continues into selectChat, which saves
     * the id a second time.
     */
    fun openChat(chatId: Int, isLocal: Boolean) {
        noChatSelected = chatId < 0
        if (noChatSelected) {
            setChatId(-1)
        }
        updateChatsList()
        preChatHelper.setup(repository.getPreChatData(), repository.getUser())
        repository.saveLastChatId(chatId, isLocal)
        if (noChatSelected) {
            checkRatingOnOpen()
            return
        }
        selectChat(chatId, isLocal)
    }

    /**
     * Assigns the value directly, unlike updateAgentsChanges, which posts it.
     */
    private fun updateChatsList() {
        agentsLiveData.value = chatsForIds(if (noChatSelected) emptySet() else pendingMessageIds)
    }

    /**
     * Posts ShowOfflineForm at most once between resets. It requires a filled pre-chat form, no
     * selected chat, a stored user and earlier chats.
     */
    private fun checkRatingOnOpen() {
        if (preChatHelper.isFormFilled() && noChatSelected && repository.getUser() != null && repository.isCustomerHasChats()) {
            if (!ratingPromptShown) {
                ratingEvent.postValue(ChatEvent.ShowOfflineForm)
                ratingPromptShown = true
            }
        }
    }

    fun setCurrentUser(user: ChatStateModel?) {
        currentUser = user
    }

    /**
     * A null count is published as 0.
     */
    fun setUnreadChatsCount(count: Int?) {
        unreadChatsCountLiveData.postValue(count ?: 0)
    }

    fun getRatingEvent(): MutableLiveData<ChatEvent> {
        return ratingEvent
    }

    fun getUnreadChatsCountLiveData(): MutableLiveData<Int> {
        return unreadChatsCountLiveData
    }

    fun getChatStatusEvent(): MutableLiveData<ChatStatusEvent> {
        return chatStatusEvent
    }

    /**
     * Requests 20 messages starting at offset. On the first page of a local chat, the scenario of
     * the first message replaces any running ChatController with a new one. The first page also
     * marks the chat read. This callback runs before the Loaded state is posted.
     */
    fun loadMoreMessages(offset: Int) {
        if (noChatSelected || messagesLoading) return
        messagesLoading = true
        makeMessagesRequest(
            chatId, 20, offset
        ) { _, data ->
            if (offset == 0) {
                if (isChatExisting()) {
                    data.firstOrNull()?.scenario?.let { id ->
                        chatController?.stop()
                        chatController = ChatController(
                            repository, id, this
                        )
                        chatController!!.start()
                    }
                }
                setChatReadState()
            }
        }
    }

    fun getAgentsLiveData(): MutableLiveData<List<ChatStateModel>> {
        return agentsLiveData
    }

    fun setChatInfo(s: ChatStatus?) {
        this.chatInfo = s
    }

    fun getChatAgent(): ChatStateModel? {
        return chatAgent
    }

    fun getChatEventState(): MutableLiveData<ChatEvent> {
        return chatEventState
    }

    fun getChatId(): Int {
        return chatId
    }

    fun getChatInfoState(): MutableLiveData<ChatStatus> {
        return chatInfoState
    }

    fun getMessagesState(): ObservableLiveData<LoadingState<List<ChatMessage>>> {
        return messagesState
    }

    fun getChatInfoValue(): ChatStatus? {
        return chatInfo
    }

    fun getCurrentUser(): ChatStateModel? {
        return currentUser
    }

    fun getCustomerInitialized(): MutableLiveData<Boolean> {
        return customerInitializedState
    }

    fun getDraftLiveData(): MutableLiveData<String?> {
        return draftLiveData
    }

    fun getMessagesLiveData(): ObservableLiveData<LoadingState<List<ChatMessage>>> {
        return messagesLiveData
    }

    fun getMessagesEventsState(): ObservableLiveData<MessagesUpdate> {
        return messagesEventsState
    }

    fun getReadMessagesState(): MutableLiveData<List<Int>> {
        return readMessagesState
    }

    /**
     * Ids of zero or below never match, so onChatChanged ignores every event while chatId is -1.
     */
    fun isCurrentChat(chat: Int): Boolean {
        return chatId > 0 && chat == chatId
    }

    fun isChatExisting(): Boolean {
        return chatExisting
    }

    fun isEndChatEnabled(): Boolean {
        return endChatEnabled
    }

    fun isNoChatSelected(): Boolean {
        return noChatSelected
    }

    val isAttachmentsEnabled: Boolean
        get() = repository.isAttachmentsEnabled()
    /**
     * True only when the setting is on and the organization is online.
     */
    private val isWaitingMessageVisible: Boolean
        get() = repository.isWaitingMessageVisible() && repository.isOrganizationOnline()

    /**
     * Keeps agents that are online and not deleted, in repository order.
     */
    private fun getAgentsOnline(): List<ChatStateModel> {
        val list = repository.getAgentsList()
        val listUser: MutableList<ChatStateModel> = mutableListOf()
        for (user in list) {
            if (user.isOnline && !user.isDeleted) {
                listUser.add(user)
            }
        }
        return listUser
    }

    /**
     * An offset of 0 routes states to messagesLiveData; any other offset routes them to
     * messagesState. The callback gets the full page, but the posted Loaded state drops messages
     * whose text is "request_rating". Example: for a page of 20 that holds one such message, the
     * callback sees 20 and observers see 19.
     */
    private fun makeMessagesRequest(
        chatId: Int,
        count: Int,
        offset: Int,
        lastMessageId: Long? = null,
        callback: (offset: Int, data: List<ChatMessage>) -> Unit
    ) {
        val updateState = offset == 0
        launch {
            postLoadingState(updateState, LoadingState.Loading("messages"))
            try {
                val page = repository.loadMessagesPage(
                    chatId, count, offset, lastMessageId, isChatExisting()
                )
                val list = page.messages
                // The rating check runs before the callback; scheduleRatingRequest fires 1000 ms
                // later.
                if (shouldRequestRating(page)) {
                    scheduleRatingRequest()
                }
                callback(offset, list)
                postLoadingState(updateState, LoadingState.Loaded(list
                    .filter { messages -> messages.text != "request_rating" }, "messages"))
            } catch (e: Exception) {
                e.printStackTrace()
                // Bad-request or not-found responses mean the chat is gone. The saved chat id is
                // cleared and CloseChat is posted instead of an error state.
                if (!e.isBadRequestOrNotFound()) {
                    postLoadingState(updateState, LoadingState.Error(
                        "messages", e.localizedMessage
                    ))
                } else {
                    repository.clearLastChatId()
                    chatEventState.postValue(ChatEvent.CloseChat)
                }
            } finally {
                // Runs on success, error or cancellation, so a failed page does not block later
                // loadMoreMessages calls.
                messagesLoading = false
            }
        }
    }

    /**
     * With no chat and the pre-chat form enabled, the first call posts ShowPreChatForm and returns
     * false; later calls return true. With the form disabled and no user, it starts user creation
     * and returns false so the message is held back.
     */
    private fun canSendMessage(): Boolean {
        if (noChatSelected) {
            if (preChatHelper.isFormEnabled()) {
                if (!ratingPromptShown) {
                    ratingEvent.postValue(ChatEvent.ShowPreChatForm)
                    ratingPromptShown = true
                    return false
                }
            } else if (repository.getUser() == null) {
                createUserAndSendMessage()
                return false
            }
            // Reached with no chat when the prompt was already shown or a user already exists.
            return true
        }
        return true
    }

    /**
     * setChatId comes before joinChat because joinChat reads this.chatId. chatExisting is set
     * before loadChatInfo so a local chat skips the remote info.
     */
    private fun selectChat(chatId: Int, isLocal: Boolean) {
        repository.saveLastChatId(chatId, isLocal)
        setChatId(chatId)
        chatExisting = isLocal
        repository.socketRepository.joinChat(this.chatId)
        loadChatInfo(chatId)
    }

    /**
     * The given user is merged into the stored one when both exist; otherwise the given user,
     * possibly null, is used. On success, initCustomer runs again, the socket is subscribed, and
     * the held-back message is sent under its stored UUID to the current chatId. If updateUser
     * returns null, nothing further happens. Exceptions are printed and dropped.
     */
    fun createUserAndSendMessage(user: HCUser? = null, message: String? = null) {
        val existing = repository.getUser()
        val merge = user?.let {
            existing?.merge(it)
        } ?: user
        launch {
            try {
                val customer = createCustomer(merge).device
                val userUpdated = repository.updateUser(customer, false)
                if (userUpdated != null) {
                    initCustomer()
                    repository.subscribeSocket()
                    messagesSender.sendDelayedMessage(
                        chatId, UUID.fromString(delayedMessageUuid), message, repository.isOrganizationOnline()
                    )
                    showWaitingMessage()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A failure is only printed; no event is posted here either way.
     */
    fun endChat() {
        launch {
            try {
                repository.endChat(getChatId())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * canSendMessage runs first because it may post a form or start user creation. When the
     * message is held back, each call makes a fresh UUID that overwrites the previous one.
     * Otherwise text takes precedence over attachment, and with both null nothing is sent. The
     * draft is removed only after sending text.
     */
    fun sendMessage(
        text: String? = null,
        cachedText: String? = draftText,
        encodedText: String? = null,
        attachment: Attachment? = null
    ) {
        val online = repository.isOrganizationOnline()
        var canSendMessage = canSendMessage()

        if (noChatSelected) {
            postLoadingState(true, LoadingState.Loaded(listOf()))
        }

        if (!canSendMessage) {
            delayedMessageUuid = UUID.randomUUID().toString()
            messagesSender.delayMessage(delayedMessageUuid!!, text, encodedText, attachment)
        } else {
            if (canSendMessage && noChatSelected) {
                showWaitingMessage()
            }
            if (text != null) {
                messagesSender.sendText(chatId, text, encodedText, cachedText, online, chatExisting)
                launch {
                    repository.removeDraftMessage(getChatId())
                }
            } else if (attachment != null) {
                messagesSender.sendAttachment(chatId, attachment, chatExisting)
            }
        }
    }

    /**
     * A null url is answered at once with empty metadata, without calling videoService.
     */
    fun loadVideoPreview(url: String?, callback: (linkMetadata: LinkMetadata) -> Unit) {
        if (url == null) {
            callback.invoke(
                LinkMetadata.empty(
                        url
                    ))
            return
        }

        videoService.loadPreview(url) { previewModel ->
            callback.invoke(previewModel)
        }
    }

    /**
     * Posts the value, so it can be called from outside the main thread.
     */
    private fun updateAgentsChanges(changedChats: Set<Int>?) {
        agentsLiveData.postValue(chatsForIds(changedChats))
    }

    /**
     * Assigns value directly, which LiveData allows only on the main thread.
     */
    fun setOnlineState(isOnline: Boolean) {
        chatStatusEvent.value = if (isOnline) ChatStatusEvent(ChatStatusType.ONLINE) else {
            ChatStatusEvent(ChatStatusType.OFFLINE)
        }
    }

    /**
     * Assigns values directly rather than posting them, so Loading, then Loaded or Error, reach
     * observers in call order.
     */
    private fun postLoadingState(
        updateState: Boolean, state: LoadingState<out List<ChatMessage>>
    ) {
        if (updateState) {
            messagesLiveData.value = state
        } else {
            messagesState.value = state
        }
    }

    /**
     * Every change of chatId goes through here, which keeps the sender's chat id equal to this
     * one.
     */
    private fun setChatId(chatId: Int) {
        this.chatId = chatId
        messagesSender.setChatId(chatId)
    }

    fun onChatReady(chatId: Int) {
    }

    /**
     * Sends only with chatId at zero or more and read state enabled. Success zeroes
     * unreadMessagesCount; a failure is printed and the count is kept.
     */
    fun setChatReadState() {
        val advancedSettingsEnabled =
            chatId >= 0 && repository.getAdvancedSettingsRepository().isReadStateEnabled()
        if (advancedSettingsEnabled) {
            launch {
                try {
                    repository.setChatReadState(getChatId(), isChatExisting())
                    unreadMessagesCount = 0
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    @Suppress("unused")
    fun unsubscribeChatSocket() {
        messagesSender.removeListener(this)
        repository.socketRepository.removeListener(this)
        repository.socketRepository.leaveChat(chatId)
    }

    /**
     * The first page reloads only when the socket is neither connecting nor reconnecting, the
     * customer is initialized and a chat is selected. loadMoreMessages drops the reload if a load
     * is already running.
     */
    fun refreshSocketState() {
        val previousState = !repository.socketRepository.isConnecting()
        val currentState = !repository.socketRepository.isReconnecting()
        val isSocketAuthorized = repository.isCustomerInitialized()
        if (previousState && currentState && isSocketAuthorized && !noChatSelected) {
            loadMoreMessages(0)
        }
    }

    override fun onSettingsChanged(settings: SSettings) {
        // Keeps a pending ShowRating event from being replaced by the online/offline
        // state.
        if (chatEventState.value !is ChatEvent.ShowRating) {
            updateWaitingState()
        }
    }

    /**
     * Each outgoing message is wrapped in a ChatMessage, and all of them go out as one NewMessages
     * update, with no chat check.
     */
    override fun onMessagesAdded(data: List<OutgoingMessage>) {
        messagesEventsState.postValue(MessagesUpdate.NewMessages(data.map { ChatMessage(it) }))
    }

    /**
     * Not filtered by chat; the changed user travels with the event.
     */
    override fun onUserChanged(userChangedData: SUserChanged) {
        val event = if (userChangedData.isOnline) {
            ChatStatusEvent(ChatStatusType.ONLINE, userChangedData.user)
        } else {
            ChatStatusEvent(ChatStatusType.OFFLINE, userChangedData.user)
        }
        chatStatusEvent.postValue(event)
    }

    fun setChatAgent(agent: ChatStateModel?) {
        this.chatAgent = agent
    }

    fun notifyChatListener(step: ChatMessage.Scenario.Step?, count: Int?) {
        chatController?.select(step, count)
    }

    /**
     * The placeholder carries only the id and the deleted flag, so observers have to match it to a
     * message by id.
     */
    override fun onMessagesDeleted(deleted: MessagesSocketDeleted) {
        if (deleted.chatId != chatId) return
        val message = ChatMessage()
        message.id = deleted.messageId
        message.isDeleted = true
        messagesEventsState.postValue(MessagesUpdate.Removed(message))
    }

    /**
     * Posted for every typing event, with no chat check here.
     */
    override fun onTyping(typingItem: TypingUser) {
        chatStatusEvent.postValue(ChatStatusEvent(ChatStatusType.SOMEONE_TYPING, typingItem))
    }

    override fun onNewMessage(message: NMessage) {
        handleNewMessage(message)
        // Runs for an agent message of this chat.
        if (message.isMessageFromAgent() && message.getChat() == chatId) {
            setChatReadState()
        }
    }

    /**
     * A "request_rating" text is never shown: it schedules the rating prompt and skips the agent
     * branch. Agent messages hide the waiting form and raise unreadMessagesCount, which
     * onNewMessage then lets setChatReadState zero. Example: with read state off, three agent
     * messages leave the count at 3.
     */
    private fun handleNewMessage(message: NMessage) {
        if (message.getChat() != chatId) return
        if (message.getText() == "request_rating") {
            scheduleRatingRequest()
            return
        }
        messagesEventsState.postValue(MessagesUpdate.NewMessages(listOf(ChatMessage(message))))
        if (message.getAgent() != null) {
            clearWaitingMessage()
            unreadMessagesCount++
        }
    }

    /**
     * A null message is ignored. There is no chat check; onChatCreated also uses this for the last
     * message.
     */
    override fun onMessageChanged(message: NMessage?) {
        message?.let {
            messagesEventsState.postValue(MessagesUpdate.Updated(ChatMessage(it)))
        }
    }

    override fun onUnreadChatsCount(data: SUnreadChatsCount) {
        // Only the last count of a quick series of updates gets delivered
        mainHandler.removeCallbacks(unreadCountDebouncer)
        // Each update cancels the pending run and restarts the 2000 ms wait, so setUnreadChatsCount
        // gets only the final count.
        unreadCountDebouncer.setMessageId(data.count)
        // Example: counts 3 and then 5 arriving 500 ms apart: the run for 3 is removed, and 5 is
        // delivered 2000 ms after it arrived.
        mainHandler.postDelayed(unreadCountDebouncer, 2000)
    }

    /**
     * The agents list is rebuilt from the whole pendingMessageIds set even when no agentId came,
     * and an empty set gives online agents. With chatInfo null the status is not stored and null
     * is posted.
     */
    override fun onChatChanged(changed: SChatChanged) {
        if (!isCurrentChat(changed.chatId)) return
        if (changed.status != null) {
            // The old status is checked before it is overwritten, so HideRating follows a change
            // away from status 5.
            if (chatInfo?.status == 5) {
                chatEventState.postValue(ChatEvent.HideRating)
            }
            chatInfo?.status = changed.status
            chatInfoState.postValue(chatInfo)
        }
        val key = changed.agentId
        if (key != null) {
            pendingMessageIds.add(key)
        }
        updateAgentsChanges(pendingMessageIds)
    }

    override fun onChatDeleted(deleted: NChatData) {
        chatEventState.postValue(ChatEvent.CloseChat)
    }

    override fun onMessageEdited(changed: MessageSocketEdit) {
        if (changed.chatId != chatId) return
        messagesEventsState.postValue(MessagesUpdate.Updated(ChatMessage(changed)))
    }

    /**
     * A local chat is removed and its controller stopped before the new id is saved, so
     * saveLastChatId receives chatExisting as false. setChatId precedes joinChat because joinChat
     * reads chatId. A null communicatedAgents list falls back to online agents, and
     * pendingMessageIds is left unchanged.
     */
    override fun onChatCreated(chatData: NChatData) {
        launch {
            if (chatExisting) {
                repository.emitInnerEvent("removeChat", getChatId())
                chatController?.stop()
                chatExisting = false
            }
            setChatInfo(ChatInfoMapper().map(chatData))
            setChatAgent(getChatInfoValue()?.agent)
            setChatId(chatData.getId())
            repository.saveLastChatId(chatData.id, chatExisting)

            getChatInfoState().value = getChatInfoValue()
            noChatSelected = false
            repository.socketRepository.joinChat(chatId)
            chatEventState.postValue(ChatEvent.ChatCreated(chatData.id))

            onMessageChanged(chatData.lastMessage)
            updateAgentsChanges(chatData.communicatedAgents?.toSet())
        }
    }

    /**
     * After this, notifyChatListener does nothing until loadMoreMessages creates a new controller.
     */
    override fun onControllerFinished() {
        chatController = null
    }

    override fun onMessageCode(messageCode: String) {
        chatEventState.postValue(ChatEvent.Error(messageCode))
    }

    /**
     * Reads for other chats are dropped.
     */
    override fun onMessagesRead(chat: Int, changedMessages: List<Int>) {
        if (chat != chatId) return
        readMessagesState.postValue(changedMessages)
    }

    fun updateWaitingState() {
        if (repository.isOrganizationOnline()) {
            chatEventState.postValue(ChatEvent.TeamOnline)
        } else {
            chatEventState.postValue(ChatEvent.TeamOffline)
        }
    }

    /**
     * Skipped when no chat is selected, the customer is blocked or no current user is set.
     */
    fun sendTypingState(text: String?) {
        if (noChatSelected || repository.isCustomerBlocked()) return
        val myself = currentUser ?: return
        repository.socketRepository.sendTyping(
                chatId, myself.id, myself.name, myself.avatar, text
            )
    }

    /**
     * Replaces the set; null leaves it empty.
     */
    fun setPendingMessageIds(ids: Set<Int>?) {
        pendingMessageIds.clear()
        if (ids != null) {
            pendingMessageIds.addAll(ids)
        }
    }

    /**
     * HideRating is posted only after the rating succeeds; a failure is printed.
     */
    fun rateChat(rating: Int) {
        launch {
            try {
                repository.rateChat(getChatId(), rating)
                chatEventState.postValue(ChatEvent.HideRating)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    val isOrganizationOnline: Boolean
        get() = repository.isOrganizationOnline()

    fun setDraftText(text: String?) {
        this.draftText = text
        preChatHelper.setMessage(text)
    }

    /**
     * Nothing loads while no chat is selected; the draft is assigned to draftLiveData directly.
     */
    fun loadDraftMessage() {
        if (noChatSelected) return
        launch {
            val draftMessage = repository.loadDraftMessage(getChatId())
            draftLiveData.value = draftMessage
        }
    }

    /**
     * The listener is always added; the socket subscription happens only when a chat is selected.
     */
    @Suppress("unused")
    fun subscribeChatSocket() {
        repository.socketRepository.addListener(this)
        if (!noChatSelected) {
            repository.subscribeSocket()
        }
    }

    /**
     * Each call posts its own run through a new main-looper Handler, so ShowRating follows one
     * second later.
     */
    private fun scheduleRatingRequest() {
        Handler(Looper.getMainLooper()).postDelayed(
            { showRating() }, 1000
        )
    }

    private fun showRating() {
        chatEventState.postValue(ChatEvent.ShowRating)
    }

    private fun clearWaitingMessage() {
        if (waitingMessageShown) {
            chatEventState.postValue(ChatEvent.HideWelcomeForm)
            waitingMessageShown = false
        }
    }

    private fun showWaitingMessage() {
        if (!waitingMessageShown && isWaitingMessageVisible) {
            chatEventState.postValue(ChatEvent.ShowWelcomeForm)
            waitingMessageShown = true
        }
    }

    /**
     * Does nothing until the customer is initialized; createUserAndSendMessage calls it again
     * after the user is created.
     */
    private fun initCustomer() {
        if (repository.isCustomerInitialized()) {
            subscribeChatSocket()
            launch {
                setCurrentUser(repository.myself)
                customerInitializedState.value = getCurrentUser() != null
            }
        }
    }

    fun saveDraftMessage(text: String?) {
        if (noChatSelected) return
        // Not cancelled together with the view model scope
        launch(NonCancellable) {
            repository.saveDraftMessage(getChatId(), text)
        }
    }

    @Suppress("unused")
    fun stopChatTimers() {
    }

    /**
     * Agent messages of this chat that arrived and were not reported read yet.
     */
    @Volatile
    var unreadMessagesCount = 0
        /**
         * Zeroed by setChatReadState after a successful report and by reset; handleNewMessage
         * raises it.
         */
        private set

    val isBrandingEnabled: Boolean
        get() = repository.isBrandingEnabled()

    val isLinkTrackingEnabled: Boolean
        get() = repository.isLinkTrackingEnabled()

    /**
     * The customer has chats to go back to.
     */
    val hasChatsList: Boolean
        get() = repository.isCustomerHasChats()

    val chatMode: ChatsListViewModel.ChatMode
        get() = ChatsListViewModel.ChatMode.fromFlags(options.mode, options.firstScreen)

    /**
     * Reports a link click of this chat when link tracking is on; a failed report is dropped.
     */
    fun trackLinkClick(source: ChatMessage.LinkData.Source?, position: Int?) {
        // A chatId of zero or below, including -1 when no chat is selected, sends nothing.
        if (!isLinkTrackingEnabled || chatId <= 0) return
        launch {
            try {
                repository.trackLinkClick(getChatId(), source, position)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Forgets the chat this view model showed before (it may outlive a fragment) and listens to
     * the sender again, since unsubscribeChatSocket removed that listener with the old view.
     */
    fun reset() {
        // Removing first keeps a listener that is still registered from being added a second time.
        messagesSender.removeListener(this)
        messagesSender.addListener(this)
        chatController?.stop()
        chatController = null
        // chatId, draftText and the LiveData values other than chatInfoState keep their current
        // values.
        pendingMessageIds.clear()
        chatInfo = null
        chatAgent = null
        chatInfoState.value = null
        chatExisting = false
        noChatSelected = true
        waitingMessageShown = false
        ratingPromptShown = false
        unreadMessagesCount = 0
    }
}
