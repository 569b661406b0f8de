package chat.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import chat.icon.ChatIconResolver
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.utils.recycler_view.PrefetchRecycledViewPool
import com.synevik.library.utils.recycler_view.ViewHolderPrefetcher
import com.links.preview.parser.models.metadata.LinkMetadata
import com.chatwidget.sdk.AppBoolResources
import com.chatwidget.sdk.IdRes
import com.chatwidget.sdk.ui.models.messages.ChatMessage
import com.chatwidget.sdk.ui.models.messages.MessageType
import com.chatwidget.sdk.data.attachments.Attachment
import ui.chat.message.urlpreview.ArticleMessageHolder
import ui.chat.message.urlpreview.DateHolder
import ui.chat.message.urlpreview.FileMessageHolder
import ui.chat.message.urlpreview.ImageMessageHolder
import ui.chat.message.urlpreview.LoadingHolder
import ui.chat.message.urlpreview.TextMessageHolder
import ui.chat.message.urlpreview.UrlPreviewViewHolder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holders receive this factory rather than the outer listener, so setListener and clearListener
 * take effect for holders that already exist.
 */
class ChatViewHolderFactory : CoroutineScope, ChatActionListener {

    private lateinit var layoutsRtlController: ChatIconResolver
    private lateinit var inflater: LayoutInflater
    private lateinit var chatAreaTheme: HCChatAreaTheme
    private var listener: ChatActionListener? = null

    // A fresh supervisor job is created on every access
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Main

    /**
     * Reading this before prefetch has run throws UninitializedPropertyAccessException.
     */
    lateinit var viewPool: PrefetchRecycledViewPool
        private set

    private fun initInflater(parent: ViewGroup) {
        // Both fields are set from the first parent seen and never refreshed, so later parents
        // reuse that first context's RTL flag and inflater.
        if (!::layoutsRtlController.isInitialized) {
            val isRtl = parent.context.resources.getBoolean(AppBoolResources.isRtl)
            layoutsRtlController = ChatIconResolver(isRtl)
        }
        if (!::inflater.isInitialized) {
            inflater = LayoutInflater.from(parent.context)
        }
    }

    private fun inflateItemView(parent: ViewGroup, type: MessageType): View {
        val isAgent = type.isAgent
        val isSystem = type.isSystem
        val view = if (isAgent || isSystem) {
            // Agent and system types share the bubble path. Only isAgent picks the layout, so
            // system types get the non-agent bubble.
            val icon = layoutsRtlController.bubbleIcon(isAgent)
            inflater.inflate(icon, parent, false)
        } else {
            val icon = layoutsRtlController.statusIcon(type)
            inflater.inflate(icon, parent, false)
        }
        return view
    }

    private fun createItemView(parent: ViewGroup, type: MessageType): View {
        val view = inflateItemView(parent, type)
        if (!type.hasBubble || !type.isDate) {
            val typeIcon = layoutsRtlController.typeIcon(type)
            val contentHolder = view.findViewById<FrameLayout>(IdRes.contentContainer)
            contentHolder?.addView(inflater.inflate(typeIcon, contentHolder, false))
        }
        return view
    }

    private fun prefetchItems(pool: ViewHolderPrefetcher) {
        launch {
            // NONE is skipped, so no holder is ever prefetched for it.
            MessageType.values()
                .filter { it != MessageType.NONE }
                .forEach { type ->
                    pool.prefetch(type.viewTypeId(), getItemSpan(type)) { parent, viewType ->
                        withContext(coroutineContext) {
                            onCreateViewHolder(parent, viewType)
                        }
                    }
                }
        }
    }

    private fun getItemSpan(type: MessageType): Int {
        return when (type) {
            // Passed to prefetch as the per-type count: 30 for the two text types, 2 for every
            // other type.
            MessageType.TEXT_CUSTOMER, MessageType.TEXT_AGENT -> 30
            else -> 2
        }
    }

    /**
     * Must be called before the first onCreateViewHolder, including prefetched ones. Otherwise
     * reading the lateinit chatAreaTheme throws UninitializedPropertyAccessException.
     */
    fun setChatAreaTheme(theme: HCChatAreaTheme) {
        chatAreaTheme = theme
    }

    fun setListener(listener: ChatActionListener) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    fun prefetch(context: Context) {
        // The pool is created and started only once. Each later call queues prefetching for every
        // type again on that same pool.
        if (!::viewPool.isInitialized) {
            viewPool = PrefetchRecycledViewPool(context, this).also { it.start() }
        }
        prefetchItems(viewPool)
    }

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        initInflater(parent)
        val type = MessageType.fromInt(viewType)
        val view = createItemView(parent, type)
        return when {
            // The first matching predicate wins, so reordering these branches changes which holder
            // a type gets. Only LoadingHolder is built without this factory as its listener.
            type.isText -> TextMessageHolder(view, chatAreaTheme, this)
            type.isUrlPreview -> UrlPreviewViewHolder(view, chatAreaTheme, this)
            type.isImage -> ImageMessageHolder(view, chatAreaTheme, this)
            type.isFile -> FileMessageHolder(view, chatAreaTheme, this)
            type.isArticle -> ArticleMessageHolder(view, chatAreaTheme, this)
            type.isDate -> DateHolder(view, chatAreaTheme, this)
            else -> LoadingHolder(view, chatAreaTheme)
        }
    }

    /**
     * Each callback is forwarded to the current listener. While none is set, callbacks do nothing
     * and the getters return null.
     */
    override fun onMessageFileSent(messageId: String?, fileName: String?, path: String?, title: String?, content: String?, chatId: ChatMessage.MessageAvatarInfo.AvatarSource?, conversationType: Int?) {
        listener?.onMessageFileSent(messageId, fileName, path, title, content, chatId, conversationType)
    }

    override fun loadMessages(messageId: String?, onTextParseCallback: (LinkMetadata) -> Unit) {
        listener?.loadMessages(messageId, onTextParseCallback)
    }

    override fun onStatusChanged(messageId: String?, data: Attachment?, newStatus: String?) {
        listener?.onStatusChanged(messageId, data, newStatus)
    }

    override fun onMessageEdited(messageId: String?, newText: String?, message: ChatMessage) {
        listener?.onMessageEdited(messageId, newText, message)
    }

    override fun onMessageStatusUpdated(messageId: String?, from: ChatMessage.MessageAvatarInfo.AvatarSource?, conversationType: Int?) {
        listener?.onMessageStatusUpdated(messageId, from, conversationType)
    }

    override fun onMessageReceived(model: ChatMessage) {
        listener?.onMessageReceived(model)
    }

    override fun onMessageUpdated(messageId: String?, updateModel: ChatMessage) {
        listener?.onMessageUpdated(messageId, updateModel)
    }

    override fun onMessageRead(id: String?, chatId: ChatMessage.MessageAvatarInfo.AvatarSource?, conversationType: Int?) {
        listener?.onMessageRead(id, chatId, conversationType)
    }

    override fun getChatState() = listener?.getChatState()

    override fun getCurrentConversation() = listener?.getCurrentConversation()

    override fun getMessageState(conversationType: Int?) = listener?.getMessageState(conversationType)

    override fun onRefresh() {
        listener?.onRefresh()
    }

    override fun onFileUploaded(messageId: String?, chatId: ChatMessage.MessageAvatarInfo.AvatarSource?, conversationType: Int?) {
        listener?.onFileUploaded(messageId, chatId, conversationType)
    }

}
