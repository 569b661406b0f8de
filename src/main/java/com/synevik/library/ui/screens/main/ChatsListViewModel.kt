package com.synevik.library.ui.screens.main

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.synevik.library.core.Callback
import com.synevik.library.core.SyneVik
import com.synevik.library.repository.Repository
import com.synevik.library.repository.chat.messages.MessagesSender
import com.synevik.library.repository.socket.SocketRepository
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData
import com.synevik.library.repository.models.socket.new_api.SSettings
import com.synevik.library.repository.models.socket.new_api.SUnreadChatsCount
import app.base.BaseViewModel

class ChatsListViewModel(
    context: Context,
    repository: Repository,
    private val messagesSender: MessagesSender
) : BaseViewModel(context, repository), MessagesSender.Listener, SocketRepository.Listener {

    enum class ChatMode {
        CHAT_ONLY, CHAT_FIRST, KB_ONLY, KB_FIRST;

        companion object {
            /**
             * mode outranks firstScreen: mode 1 or 2 decides alone, and firstScreen is checked
             * only for other modes. Example: (0, 2) gives KB_FIRST; (5, 7) falls through to
             * CHAT_FIRST.
             */
            fun fromFlags(mode: Int, firstScreen: Int): ChatMode {
                return when {
                    mode == 1 -> CHAT_ONLY
                    mode == 2 -> KB_ONLY
                    firstScreen == 2 -> KB_FIRST
                    else -> CHAT_FIRST
                }
            }
        }
    }

    class ScreenState(
        val isAuthorized: Boolean,
        val screenTag: String?,
        val chatId: Int? = null,
        val isBroadcast: Boolean
    ) {
        /**
         * Negative ids count as no chat. Example: -1 gives false, 0 gives true.
         */
        val hasChatId: Boolean
            get() = chatId != null && chatId >= 0
    }

    fun createState(chatId: Int? = null, screenTag: String? = null, broadcast: Boolean? = null) =
        this.run {
            // With no token, explicit arguments and saved values are both ignored, so the state
            // carries no tag, chat or broadcast flag.
            if (repository.secureRepository.token() == null) {
                ScreenState(isAuthorized = isAuthorized, null, null, false)
            } else {
                // Arguments win over the saved values. The screen tag falls back to
                // "HCChatsListFragment" when neither is set.
                ScreenState(
                    isAuthorized = isAuthorized,
                    screenTag = screenTag ?: repository.lastScreenTag
                        ?: "HCChatsListFragment",
                    chatId = chatId ?: repository.lastChatId,
                    isBroadcast = broadcast ?: repository.isLastChatIsBroadcast
                )
            }
        }

    fun subscribeToSocket() {
        repository.subscribeSocket()
    }

    val unreadCount = MutableLiveData<Int>()

    fun loadUnreadChatsCount() {
        SyneVik.getUnreadChatsCount(object : Callback<Int> {
            override fun onSuccess(data: Int) {
                unreadCount.postValue(data)
            }

            // Errors post 0, so observers still get a value instead of keeping a stale count.
            override fun onError(message: String) {
                unreadCount.postValue(0)
            }
        })
    }

    /**
     * Both listeners added here are removed in onCleared; keep the two in step.
     */
    init {
        messagesSender.addListener(this)
        repository.socketRepository.addListener(this)
    }

    override fun onSettingsChanged(settings: SSettings) {
        repository.setOrganizationOnline(settings.online)
    }

    override fun onUnreadChatsCount(data: SUnreadChatsCount) {
        super.onUnreadChatsCount(data)
        unreadCount.postValue(data.count)
    }

    override fun onChatCreated(chatData: NChatData) {
        repository.setCustomerHasChats(true)
    }

    override fun onCleared() {
        super.onCleared()
        messagesSender.removeListener(this)
        repository.socketRepository.removeListener(this)
    }

}
