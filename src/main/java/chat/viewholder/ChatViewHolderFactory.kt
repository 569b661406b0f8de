/*
 * Builds RecyclerView view holders for chat messages: it inflates a bubble or row layout chosen by
 * a ChatIconResolver, nests a content layout inside it, and wraps the view in a holder class
 * chosen by MessageType flags. The factory is also the MessagesListener handed to each holder. It
 * forwards every callback to an optional outer listener, so that listener can be swapped or
 * cleared without touching existing holders. prefetch creates a PrefetchRecycledViewPool once and
 * queues pre-creation of holders for each type except NONE, which goes back through
 * onCreateViewHolder. setChatAreaTheme must be called before any holder is created, because the
 * lateinit theme is read there.
 */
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
import linkpreview.model.LinkMetadata
import app.R
import app.chat.screen.adapter.MessagesListener
import app.core.model.message.ChatMessage
import app.core.model.message.MessageType
import app.attachments.Attachment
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

class ChatViewHolderFactory : CoroutineScope, MessagesListener {

    /**
     * Built on the first holder creation from the parent's is_rtl boolean resource and kept
     * afterwards, even if a later parent comes from a different context.
     */
    private lateinit var layoutsRtlController: ChatIconResolver
    private lateinit var inflater: LayoutInflater
    private lateinit var chatAreaTheme: HCChatAreaTheme
    /**
     * Null until setListener and again after clearListener; while null, forwarded callbacks do
     * nothing and the agent getters return null.
     */
    private var listener: MessagesListener? = null

    // A fresh supervisor job is created on every access
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Main

    /**
     * Assigned only by prefetch; reading it before prefetch has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewPool: PrefetchRecycledViewPool
        private set

    /**
     * Has to run before any inflation, because both the inflater and the resolver are lateinit;
     * the first parent's context decides both.
     */
    private fun initInflater(parent: ViewGroup) {
        if (!::layoutsRtlController.isInitialized) {
            val isRtl = parent.context.resources.getBoolean(R.bool.is_rtl)
            layoutsRtlController = ChatIconResolver(isRtl)
        }
        if (!::inflater.isInitialized) {
            inflater = LayoutInflater.from(parent.context)
        }
    }

    /**
     * Agent and system types share the bubble layout, with isAgent choosing its variant; every
     * other type gets a row layout picked from the whole type.
     */
    private fun inflateItemView(parent: ViewGroup, type: MessageType): View {
        val isAgent = type.isAgent
        val isSystem = type.isSystem
        val view = if (isAgent || isSystem) {
            val layout = layoutsRtlController.bubbleLayout(isAgent)
            inflater.inflate(layout, parent, false)
        } else {
            val layout = layoutsRtlController.rowLayout(type)
            inflater.inflate(layout, parent, false)
        }
        return view
    }

    private fun createItemView(parent: ViewGroup, type: MessageType): View {
        val view = inflateItemView(parent, type)
        // If the outer layout has no content_container, the safe call skips both inflating and
        // adding the content layout, and the bare outer view is returned.
        if (!type.hasBubble || !type.isDate) {
            val contentLayout = layoutsRtlController.contentLayout(type)
            val contentHolder = view.findViewById<FrameLayout>(R.id.content_container)
            // Inflating with attachToRoot false and then calling addView gives the child
            // FrameLayout layout params without attaching it twice.
            contentHolder?.addView(inflater.inflate(contentLayout, contentHolder, false))
        }
        return view
    }

    /**
     * Each type's holder factory calls back into onCreateViewHolder, so prefetched holders are
     * built exactly like holders created on demand.
     */
    private fun prefetchItems(pool: ViewHolderPrefetcher) {
        launch {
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

    /**
     * Text types from customer and agent return 30, and every other type returns 2; the value goes
     * to pool.prefetch as that type's second argument.
     */
    private fun getItemSpan(type: MessageType): Int {
        return when (type) {
            MessageType.TEXT_CUSTOMER, MessageType.TEXT_AGENT -> 30
            else -> 2
        }
    }

    fun setChatAreaTheme(theme: HCChatAreaTheme) {
        chatAreaTheme = theme
    }

    fun setListener(listener: MessagesListener) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    /**
     * Repeated calls reuse the existing pool but queue another full round of prefetching each
     * time.
     */
    fun prefetch(context: Context) {
        if (!::viewPool.isInitialized) {
            viewPool = PrefetchRecycledViewPool(context, this).also { it.start() }
        }
        prefetchItems(viewPool)
    }

    /**
     * The flags are checked in order, so a type with several flags gets the first matching holder.
     * For example, a type with both isText and isDate set becomes a TextMessageHolder. A type
     * matching no flag becomes a LoadingHolder, the only holder built without this listener.
     */
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        initInflater(parent)
        val type = MessageType.fromInt(viewType)
        val view = createItemView(parent, type)
        return when {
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
     * This callback and the ones after it are passed on unchanged to the current listener, if
     * there is one.
     */
    override fun onLinkPreviewClick(url: String?, siteName: String?, title: String?, description: String?, imageUrl: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        listener?.onLinkPreviewClick(url, siteName, title, description, imageUrl, source, position)
    }

    override fun loadLinkPreview(url: String?, callback: (LinkMetadata) -> Unit) {
        listener?.loadLinkPreview(url, callback)
    }

    override fun onFileClick(url: String?, file: Attachment?, fileName: String?) {
        listener?.onFileClick(url, file, fileName)
    }

    override fun onImageClick(name: String?, imageUrl: String?, message: ChatMessage) {
        listener?.onImageClick(name, imageUrl, message)
    }

    override fun onLinkClick(url: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        listener?.onLinkClick(url, source, position)
    }

    override fun onArticleClick(message: ChatMessage) {
        listener?.onArticleClick(message)
    }

    override fun onMessageLongClick(imageName: String?, message: ChatMessage) {
        listener?.onMessageLongClick(imageName, message)
    }

    override fun onEmailClick(email: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        listener?.onEmailClick(email, source, position)
    }

    /**
     * Like the other two agent getters, this returns null whenever no listener is set.
     */
    override fun getLastAgent() = listener?.getLastAgent()

    override fun getCurrentAgent() = listener?.getCurrentAgent()

    override fun getAgent(id: Int?) = listener?.getAgent(id)

    override fun onHideKeyboard() {
        listener?.onHideKeyboard()
    }

    override fun onPhoneClick(phone: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        listener?.onPhoneClick(phone, source, position)
    }

    override fun onUrlClick(url: String?) {
        listener?.onUrlClick(url)
    }

}
