/*
 * Hosts one support chat conversation. It reads the chat id and flags from its arguments, asks
 * ChatViewModel to open that chat, and renders the view model's LiveData streams into a reversed
 * message list, a themed toolbar, an input bar and a widget strip for rating and team-offline
 * cards. User actions flow the other way: typed text, drafts, attachments, ratings and link taps
 * go to the view model. Taps on message cells arrive through MessagesListener and open previews,
 * link menus, downloads or an article sheet. Pre-chat, offline and welcome forms and the article
 * view are child fragments, and downloads report back through UploadManager.UploadListener. The
 * binding exists only between onCreateView and onDestroyView, and the push receiver is registered
 * only between onResume and onPause.
 */
package app.chat.screen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.synevik.library.core.ChatPushReceiver
import com.synevik.library.core.SyneVik
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.core.options.design.HCMessageAreaTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.repository.models.LoadingState
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.ui.screens.main.ChatsListViewModel
import com.synevik.library.ui.screens.previewer_image.HCImagePreviewerActivity
import com.synevik.library.utils.list.EndlessScrollListener
import com.synevik.library.utils.list.SpeedyLinearLayoutManager
import com.synevik.library.utils.upload_download.UploadManager
import com.synevik.library.utils.views.decorations.DateHeaderDecoration
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import com.synevik.library.utils.views.rating_view.HCRatingView

import app.R
import app.base.BaseFragment
import chat.viewholder.MessagesAdapter
import app.chat.screen.adapter.MessagesConfig
import app.chat.screen.adapter.MessagesListener
import app.chat.screen.forms.prechat.PreChatFragment
import app.chat.screen.forms.welcome.WelcomeFormFragment
import app.chat.screen.state.ChatEvent
import app.chat.screen.state.MessagesUpdate
import app.databinding.ChatFragmentBinding
import app.attachments.Attachment
import app.imagepicker.ImagePicker
import app.models.chat.ChatStateModel
import app.models.chat.ChatStatus
import app.models.chat.ChatStatusEvent
import app.models.chat.ChatStatusType
import app.core.model.message.ChatMessage
import app.models.messages.MessageMenus
import support.chat.sdk.ui.models.preview.PreviewArgs
import app.ui.dialogs.ActionsSheetDialog
import app.ui.dialogs.ConfirmDialog
import app.ui.dialogs.PermissionDialog
import app.ui.sheet.ActionsSheet
import app.ui.sheet.SheetItem
import app.utils.extensions.*
import app.extensions.addFragment
import app.extensions.removeAllFragments
import app.extensions.sendEvent
import app.kb.article.showArticle
import support.chat.sdk.utils.extensions.fadeIn
import support.chat.sdk.utils.extensions.shareFile
import app.chat.view.DebouncedTextWatcher
import app.chat.view.TypingIndicator

import linkpreview.menu.LinkMenu
import linkpreview.menu.LinkMenuBuilder
import linkpreview.menu.LinkMenuListener
import linkpreview.model.LinkMetadata

import org.koin.androidx.viewmodel.ext.android.viewModel
import top.defaults.drawabletoolbox.DrawableBuilder

import java.io.Serializable

/**
 * Implements PreChatFragment.Listener for form results, UploadManager.UploadListener for download
 * progress and MessagesListener for taps from message cells, so one instance is the callback
 * target for all three.
 */
class ChatFragment :
    BaseFragment(),
    PreChatFragment.Listener,
    UploadManager.UploadListener,
    MessagesListener {

    companion object {
        /**
         * Lives in the companion, so it is one flag shared by every ChatFragment instance. It
         * starts true before any fragment exists and afterwards holds whatever the last onResume,
         * onPause or onDestroyView of any instance wrote.
         */
        private var resumed = true

        /**
         * Packs every parameter into the arguments bundle under the keys that onCreate and
         * checkForMedia read back. Null values are stored as null; later the chat id falls back to
         * -1 and absent media is simply skipped.
         */
        fun newInstance(
            chatId: Int? = null,
            agents: Set<Int>? = null,
            isClosed: Boolean = false,
            isTablet: Boolean = false,
            isBroadcastChat: Boolean = false,
            isUserHaveChats: Boolean = false,
            mediaUri: Uri? = null,
            mediaText: String? = null,
            unreadChatsCount: Int = 0
        ): ChatFragment {
            val fragment = ChatFragment()
            fragment.arguments = bundleOf(
                "chat_id" to chatId,
                "agents" to agents,
                "is_closed" to isClosed,
                "is_tablet" to isTablet,
                "is_broadcast_chat" to isBroadcastChat,
                "is_user_have_chats" to isUserHaveChats,
                "media_uri" to mediaUri,
                "media_text" to mediaText,
                "unread_chats_count" to unreadChatsCount
            )
            return fragment
        }

        /**
         * Reports the shared resumed flag, so it answers for the most recently resumed or paused
         * chat screen rather than for a particular instance.
         */
        fun isActive(): Boolean = resumed
    }

    /**
     * Optional callback for the hosting activity; onAttach keeps it only when the attached context
     * implements it, otherwise close and menu actions have no receiver.
     */
    interface ChatHost : BaseFragment.Callback {
        fun onChatMenuClick()
    }

    /**
     * Backing field for the view binding, set in onCreateView and cleared as the last step of
     * onDestroyView.
     */
    private var _binding: ChatFragmentBinding? = null
    /**
     * Throws when read outside the view lifecycle, so any callback that can fire after
     * onDestroyView must be stopped before _binding is cleared.
     */
    private val binding: ChatFragmentBinding
        get() = _binding!!

    private var isTablet = false

    /**
     * Copied from the arguments; it decides whether the toolbar home button starts visible in
     * setupViews.
     */
    private var hasChats = false

    /**
     * Set from the arguments first, then kept current by onChatInfo through updateInputMode, and
     * read by checkForMedia to refuse shared content for a closed chat.
     */
    private var isClosed = false

    private var isBroadcastChat = false

    private var chatHost: ChatHost? = null

    /**
     * Created in setupTypingIndicator once the view exists and dropped in onDestroyView; status
     * events that arrive while it is null are ignored through the safe calls.
     */
    private var typingIndicator: TypingIndicator? = null

    private val viewModel: ChatViewModel by viewModel()

    /**
     * The delegate is held separately from the delegated property so onDestroyView can call
     * isInitialized and release the manager only when a download actually created it.
     */
    private val uploadManagerDelegate = lazy { UploadManager(context) }
    private val uploadManager by uploadManagerDelegate
    /**
     * Remembers whether the last requested download should be shared or opened, for onFileReady
     * when it fires later.
     */
    private var shareDownload = false

    /**
     * Lazy, so the single listener instance is built on first use in setupMessagesList and is the
     * same object that renderLoadState resets on every full reload.
     */
    private val scrollListener by lazy { createScrollListener() }

    /**
     * Built together with the fragment but needs no context until onResume registers it.
     */
    private val pushReceiver = createPushReceiver()

    /**
     * Shared message-cell configuration: onCreate gives it this fragment as listener and a
     * context, setupMessagesList takes its recycled view pool and applies the chat theme to it,
     * and onDestroyView releases it.
     */
    private val messagesConfig = MessagesConfig()

    /**
     * Resolved on each use from the current binding, so it needs the view to exist.
     */
    private val chatTools: BottomSheetBehavior<View>
        get() = BottomSheetBehavior.from<View>(binding.chatToolsLayout.chatToolsWrapper)

    /**
     * Created on first access in setupViews. onDestroyView calls cancelPending on it because a
     * delayed callback reads binding.edtMsg and would throw once the binding is cleared.
     */
    private val textWatcher by lazy { createTextWatcher() }

    private val hcTheme: HCTheme
        get() = viewModel.options.theme

    /**
     * Picks the send control from the theme: the icon view for the ICON button type, the text view
     * for any other type. applyTheme shows exactly this one and hides the other, so wiring or
     * enabling it affects the control the user actually sees.
     */
    private val sendButton: View
        get() = if (hcTheme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON) {
            binding.btnSendIcon
        } else {
            binding.btnSendText
        }

    /**
     * Sends the screen-opened event on every attach; the matching screen-closed event is sent from
     * onDestroyView.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ChatHost) {
            chatHost = context
        }
        context.sendEvent(SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.CHAT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messagesConfig.setListener(this)
        messagesConfig.prepare(requireContext())

        // Missing or mistyped arguments fall back to defaults: chat id -1, no agent set, every
        // flag false and zero unread chats.
        val chatId = arguments?.get("chat_id") as? Int ?: -1
        @Suppress("UNCHECKED_CAST")
        val agents = arguments?.get("agents") as? Set<Int>
        val isClosed = arguments?.get("is_closed") as? Boolean ?: false
        val isTablet = arguments?.get("is_tablet") as? Boolean ?: false
        val isBroadcastChat = arguments?.get("is_broadcast_chat") as? Boolean ?: false
        val isUserHaveChats = arguments?.get("is_user_have_chats") as? Boolean ?: false
        val unreadChatsCount = arguments?.get("unread_chats_count") as? Int ?: 0

        initChatState(chatId, agents, isClosed, isTablet, isBroadcastChat, isUserHaveChats, unreadChatsCount)
    }

    /**
     * Copies the flags into fields, then resets the view model before opening the chat so the
     * setters that follow apply to a cleared state. Unread count and notification cancellation use
     * the same chat id, which is -1 when none was given.
     */
    private fun initChatState(
        chatId: Int,
        agents: Set<Int>?,
        isClosed: Boolean,
        isTablet: Boolean,
        isBroadcastChat: Boolean,
        isUserHaveChats: Boolean,
        unreadChatsCount: Int
    ): ChatFragment {
        this.isBroadcastChat = isBroadcastChat
        this.isTablet = isTablet
        this.isClosed = isClosed
        hasChats = isUserHaveChats
        viewModel.reset()
        viewModel.setPendingMessageIds(agents)
        viewModel.openChat(chatId, isBroadcastChat)
        viewModel.setUnreadChatsCount(unreadChatsCount)
        context?.cancelChatNotifications(chatId)
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ChatFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * initChat and setupChatTools both read binding, so they can only run here, after onCreateView
     * has set it; setupChatTools ends by hiding the tools sheet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setBackPressEnabled(true)
        initChat()
        setupChatTools()
        setupTypingIndicator()
    }

    /**
     * Requests page 0 of the messages, applies the closed flag from the arguments before any live
     * chat info arrives, subscribes to the chat socket and asks for the saved draft, which comes
     * back through getDraftLiveData into setInputText.
     */
    private fun initChat() {
        viewModel.loadMoreMessages(0)
        updateInputMode(isClosed)
        viewModel.subscribeChatSocket()
        viewModel.loadDraftMessage()
    }

    /**
     * Wires listeners only; colors and the visibility of the two send controls are set separately
     * in applyTheme.
     */
    override fun setupViews() {
        with(binding) {
            // Starts the widget strip empty, so containsTag only ever sees rating or team-offline
            // views added after this point.
            hcAdditionalWidgetsContainer.removeAllViews()

            val toolbar = toolBar
            toolbar.applyTheme(hcTheme)
            // The home button leads to showChatMenu, which either opens the host's chat menu or
            // closes the host in chat-only mode; the close button hides the keyboard before
            // handing control to the host.
            toolbar.setHomeButtonListener { showChatMenu() }
            toolbar.setCloseButtonListener {
                toolbar.context.hideKeyboard()
                chatHost?.onClose()
            }
            toolbar.setMoreButtonListener {
                toolbar.context.hideKeyboard()
                showMoreMenu()
            }
            // Hidden here. updateInputMode shows it again only when viewModel.isEndChatEnabled() is true.
            toolbar.setMoreButtonVisible(false)
            toolbar.setHomeButtonVisible(hasChats)
            toolbar.setTeamOnline(viewModel.isOrganizationOnline)

            branding.setTheme(hcTheme)
            branding.visibility = if (!viewModel.isBrandingEnabled) View.GONE else View.VISIBLE
            branding.setOnClickListener { clicked ->
                // The branding link only reacts while the view is fully shown
                if (clicked.alpha == 1.0f) {
                    branding.context.openBrandingPage()
                }
            }

            buttonAttachments.setOnClickListener { onAttachmentsClick() }
            // sendButton resolves to the themed control at this moment, so only that one gets the
            // click listener.
            sendButton.setOnClickListener { sendTextMessage() }
            // Clears the badge and jumps to position 0, which in the reversed list is the newest
            // message.
            fabDown.setOnClickListener {
                fabDown.setNumber(0)
                messagesList.scrollToPosition(0)
            }

            setupMessagesList(hcTheme.chatArea)

            edtMsg.addTextChangedListener(textWatcher)
            // Inserted links and images are sent at once as their own messages rather than staying
            // in the input field.
            edtMsg.listener = object : RichEditText.Listener {
                override fun onLinkInserted(link: String) {
                    viewModel.sendMessage(text = link)
                }

                override fun onImageInserted(file: Attachment) {
                    viewModel.sendMessage(attachment = file)
                }
            }
            // Losing focus saves the current text as a draft, in addition to the debounced saves
            // made by the text watcher.
            edtMsg.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    viewModel.saveDraftMessage(edtMsg.text?.toString())
                }
            }
            inputContainer.setOnClickListener { edtMsg.requestFocus() }
        }
    }

    /**
     * Every stream is bound to viewLifecycleOwner, so delivery stops at onDestroyView and starts
     * again for a new view; chat events and rating events share the same handleChatEvent handler.
     */
    override fun observeViewModel() {
        super.observeViewModel()
        viewModel.getChatInfoState().observe(viewLifecycleOwner) { onChatInfo(it) }
        viewModel.getMessagesEventsState().observe(viewLifecycleOwner) { onMessagesUpdate(it) }
        viewModel.getReadMessagesState().observe(viewLifecycleOwner) { onMessagesRead(it) }
        viewModel.getMessagesLiveData().observe(viewLifecycleOwner) { renderLoadState(it) }
        viewModel.getMessagesState().observe(viewLifecycleOwner) { onGotMessagesContinues(it) }
        viewModel.getChatStatusEvent().observe(viewLifecycleOwner) { handleUserOnlineStatus(it) }
        viewModel.getCustomerInitialized().observe(viewLifecycleOwner) { onCustomerInitialized(it) }
        viewModel.getAgentsLiveData().observe(viewLifecycleOwner) { updateAgents(it) }
        viewModel.getUnreadChatsCountLiveData().observe(viewLifecycleOwner) { setToolbarCounter(it) }
        viewModel.getChatEventState().observe(viewLifecycleOwner) { handleChatEvent(it) }
        viewModel.getRatingEvent().observe(viewLifecycleOwner) { handleChatEvent(it) }
        viewModel.getDraftLiveData().observe(viewLifecycleOwner) { setInputText(it) }
    }

    /**
     * Returns early when detached; otherwise it reads binding, so it needs the view to exist.
     */
    override fun applyTheme() {
        val context = context ?: return
        // With a custom main color, both the send text and the scroll-down button use it;
        // otherwise they fall back to the outgoing bubble color and the fab background color from
        // the chat area theme.
        val sendTextColor = context.resolveColor(
            if (hcTheme.usesCustomMainColor()) hcTheme.mainColor else hcTheme.chatArea.outcomingBubbleColor
        )
        val fabColor = context.resolveColor(
            if (hcTheme.usesCustomMainColor()) hcTheme.mainColor else hcTheme.chatArea.fabDownBackgroundColor
        )
        val backgroundColor = context.resolveColor(hcTheme.chatArea.backgroundColor)

        with(binding) {
            rootContainer.setBackgroundColor(backgroundColor)

            fabDown.setBgColor(fabColor)
            fabDown.setIconColor(fabColor)

            val isIconButton = hcTheme.messageArea.buttonType == HCMessageAreaTheme.ButtonType.ICON
            btnSendIcon.visibility = if (isIconButton) View.VISIBLE else View.GONE
            btnSendText.visibility = if (!isIconButton) View.VISIBLE else View.GONE

            listContainer.setBackgroundColor(context.resolveColor(hcTheme.chatArea.backgroundColor))
            hcAdditionalWidgetsContainer.setBackgroundColor(context.resolveColor(hcTheme.chatArea.backgroundColor))
            inputContainer.setBackgroundColor(context.resolveColor(hcTheme.messageArea.backgroundColor))
            buttonAttachments.setImageResource(hcTheme.messageArea.attachmentsIcon)
            edtMsg.setTextColor(context.resolveColor(hcTheme.messageArea.inputFieldTextColor))
            edtMsg.setHintTextColor(context.resolveColor(hcTheme.messageArea.inputFieldTextHintColor))
            btnSendIcon.setBackgroundResource(hcTheme.messageArea.buttonSendBackgroundSelector)
            inputDivider.setBackgroundColor(context.resolveColor(hcTheme.messageArea.outlineColor))

            // The attachment icon is tinted from the input background: getIconColor picks an icon
            // color for that background and applyAlpha brings it down to 35 percent opacity.
            if (hcTheme.shouldPaintIconsAutomatically) {
                val iconColor = applyAlpha(
                    getIconColor(context.resolveColor(hcTheme.messageArea.backgroundColor)),
                    0.35f
                )
                buttonAttachments.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
            }

            // A buttonTextColor of 0 counts as unset, and a custom main color always takes over,
            // so the state list below is used in both of those cases.
            if (!hcTheme.usesCustomMainColor() && hcTheme.messageArea.buttonTextColor != 0) {
                btnSendText.setTextColor(ContextCompat.getColor(context, hcTheme.messageArea.buttonTextColor))
            } else {
                // Enabled text uses sendTextColor at full alpha; disabled text keeps the same
                // color with alpha 50 of 255, so 0xFF2196F3 becomes 0x322196F3 while
                // onEmptyChanged keeps the button disabled.
                val colors = ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(-android.R.attr.state_enabled)
                    ),
                    intArrayOf(sendTextColor, ColorUtils.setAlphaComponent(sendTextColor, 50))
                )
                btnSendText.setTextColor(colors)
            }

            // The progress color comes from the theme, while the placeholder color is computed to
            // contrast with the message area background.
            placeholder.setProgressColor(context.resolveColor(hcTheme.chatArea.progressViewsColor))
            placeholder.setPlaceholderColor(
                getContrastColor(context.resolveColor(hcTheme.messageArea.backgroundColor))
            )

            // Gradient shadow strip above the chat tools sheet; the onSlide callback in
            // setupChatTools shrinks and fades this view as the sheet moves.
            chatToolsLayout.vSwipe.background = DrawableBuilder()
                .gradient(true)
                .gradientColors(0, Color.parseColor("#1A000000"), Color.parseColor("#08000000"))
                .linearGradient()
                .angle(270)
                .build()
        }
    }

    private fun createScrollListener(): EndlessScrollListener {
        return object : EndlessScrollListener() {
            /**
             * Forwards the page index from EndlessScrollListener; the results come back through
             * getMessagesState into onGotMessagesContinues.
             */
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                viewModel.loadMoreMessages(page)
            }
        }
    }

    private fun createPushReceiver(): ChatPushReceiver {
        return object : ChatPushReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Pushes without a parcelable data extra are left untouched.
                val pushData = intent.getParcelableExtra<HCPushDataModel>("data") ?: return
                // For an ordered broadcast, the result code set here is what later receivers see;
                // pushes for other chats keep their result code unchanged.
                if (viewModel.isCurrentChat(pushData.chatId)) {
                    // Push belongs to the open chat
                    resultCode = Activity.RESULT_CANCELED
                }
            }
        }
    }

    private fun createTextWatcher(): DebouncedTextWatcher {
        return DebouncedTextWatcher(listener = object : DebouncedTextWatcher.DebounceListener {
            // Called by DebouncedTextWatcher after input settles. A typing signal is sent only
            // while isTyping is true, but the draft is saved on every refresh, so clearing the
            // field also stores the empty text.
            override fun onTypingRefresh(isTyping: Boolean) {
                if (isTyping) {
                    viewModel.sendTypingState(binding.edtMsg.plainText())
                }
                viewModel.saveDraftMessage(binding.edtMsg.text?.toString())
            }

            // Keeps the send control disabled while the field is empty; applyTheme's disabled text
            // color shows that state on the text button.
            override fun onEmptyChanged(hasText: Boolean) {
                sendButton.isEnabled = hasText
            }
        })
    }

    private fun setupTypingIndicator() {
        val context = context ?: return
        // A theme without a toolbar background falls back to the main color, and the typing text
        // gets a color contrasting with that background.
        val toolbarColor = hcTheme.toolbarArea.backgroundColor ?: hcTheme.mainColor
        typingIndicator = TypingIndicator(
            context,
            object : TypingIndicator.TypingTextListener {
                // The indicator produces the formatted typing text, and this callback shows it in
                // the toolbar status line.
                override fun onTextUpdated(text: SpannableString?) {
                    binding.toolBar.setTypingStatus(text)
                }
            },
            textColor = getContrastColor(context.resolveColor(toolbarColor))
        )
    }

    private fun setupChatTools() {
        val tools = binding.chatToolsLayout
        // isHideable must be true before hideChatTools sets STATE_HIDDEN, which
        // BottomSheetBehavior does not accept for a sheet that cannot hide.
        chatTools.isHideable = true
        chatTools.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset runs from 0 at collapsed to 1 at expanded and goes negative toward
                // hidden; negative values are skipped, so the strip keeps its last size while the
                // sheet hides.
                if (slideOffset >= 0.0f) {
                    // Inverts the offset so the shadow is full at collapsed and gone at expanded:
                    // an offset of 0.25 gives 0.75, a height of 3 dp out of 4 dp and alpha 0.75.
                    val realSlideOffset = 1.0f - slideOffset
                    val swipe = tools.vSwipe
                    val params = swipe.layoutParams
                    params.height = (bottomSheet.context.dpToPx(4.0f) * realSlideOffset).toInt()
                    swipe.layoutParams = params
                    tools.vSwipe.alpha = realSlideOffset
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Once hidden, every child fragment is removed, which drops the article shown in
                // the sheet; the same childFragmentManager also hosts the pre-chat, offline and
                // welcome forms.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    childFragmentManager.removeAllFragments()
                }
            }
        })
        hideChatTools()
    }

    /**
     * Public so the host can close the sheet; it reads binding through chatTools, so the view must
     * exist.
     */
    fun hideChatTools() {
        chatTools.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Only expanded and half-expanded count as visible; in any other state the back press falls
     * through to the chat menu.
     */
    fun isChatToolsVisible(): Boolean {
        return chatTools.state == BottomSheetBehavior.STATE_EXPANDED ||
            chatTools.state == BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    private fun setupMessagesList(chatTheme: HCChatAreaTheme) {
        with(binding) {
            val list = messagesList
            // reverseLayout is true, so position 0 is the newest message at the bottom; every
            // scroll to position 0 in this class means going to the latest message.
            list.layoutManager = SpeedyLinearLayoutManager(list.context, RecyclerView.VERTICAL, true)
            val adapter = MessagesAdapter(messagesList, viewModel.isBrandingEnabled, messagesConfig)
            list.adapter = adapter
            list.hideKeyboardOnScroll(edtMsg)
            list.attachBranding(branding, viewModel.isBrandingEnabled)
            list.setupItemAnimator()
            list.addItemDecoration(DateHeaderDecoration(adapter, true, true))
            list.addOnScrollListener(scrollListener)
            // Cells are recycled through the pool owned by messagesConfig, which onDestroyView
            // releases.
            list.setRecycledViewPool(messagesConfig.recycledViewPool)
            // Posted so the width is read after the first layout pass; before that the list width
            // is still 0.
            messagesList.post {
                getMessagesAdapter()?.setListWidth(messagesList.width)
            }
            // The scroll-down button follows this list's scrolling, and its badge is fed by
            // scrollOrNotify.
            fabDown.attachToRecyclerView(messagesList)
            messagesConfig.applyTheme(chatTheme)
        }
    }

    /**
     * Null when the list has no adapter or an adapter of another type, which is why every adapter
     * call in this class is a safe call.
     */
    private fun getMessagesAdapter(): MessagesAdapter? {
        return binding.messagesList.adapter as? MessagesAdapter
    }

    /**
     * A null status is ignored; each non-null status applies the input mode again and retries any
     * pending shared media.
     */
    private fun onChatInfo(chat: ChatStatus?) {
        if (chat == null) return
        // Status 5 marks a closed chat
        val closed = chat.status == 5
        isClosed = closed
        updateInputMode(closed)
        checkForMedia()
    }

    /**
     * Shared text or a media uri from the launch arguments is sent once the chat status is known;
     * each key is removed after sending, so later onChatInfo calls do not send it again.
     */
    private fun checkForMedia() {
        val text = arguments?.getString("media_text")
        val uri = arguments?.getParcelable<Uri>("media_uri")

        // A closed chat only shows an alert and keeps the arguments in place, so the next
        // onChatInfo call tries again.
        if ((uri != null || text != null) && isClosed) {
            showSystemMessage(R.string.chat_closed_message)
            return
        }

        // Text takes priority: with both present, the text goes first and the uri is sent on a
        // later call, after media_text has been removed.
        if (text != null) {
            viewModel.sendMessage(text = text)
            arguments?.remove("media_text")
        } else if (uri != null) {
            if (canAccessStorage()) {
                viewModel.sendMessage(attachment = Attachment(requireContext(), uri))
                arguments?.remove("media_uri")
            } else {
                // Request code 2021 makes a granted permission in onRequestPermissionsResult call
                // checkForMedia again.
                showPermissionDialog(2021)
            }
        }
    }

    @Synchronized
    private fun handleChatEvent(event: ChatEvent) {
        // TeamOnline passes true, which collapses the offline card; TeamOffline passes false,
        // which shows it.
        when (event) {
            is ChatEvent.TeamOnline -> setTeamOfflineVisible(true)
            is ChatEvent.TeamOffline -> setTeamOfflineVisible(false)
            is ChatEvent.ShowRating -> setRatingVisible(true)
            is ChatEvent.HideRating -> {
                setRatingVisible(false)
                // After hiding the rating, the strip falls back to the offline card when the
                // organization is offline.
                setTeamOfflineVisible(viewModel.isOrganizationOnline)
            }
            is ChatEvent.CloseChat -> showChatMenu()
            is ChatEvent.Error -> handleError(event.error)
            is ChatEvent.ChatCreated -> {
                // Reports the new chat id as an event before the toolbar and attachment button are
                // updated for an existing chat.
                context.sendEvent(SyneVik.Event.CHAT_CREATED, "chat_id" to event.chatId.toString())
                onChatCreated()
            }
            is ChatEvent.ShowOfflineForm -> showOfflineForm()
            is ChatEvent.ShowPreChatForm -> showPreChatForm()
            is ChatEvent.ShowWelcomeForm -> updateWelcomeForm(true)
            is ChatEvent.HideWelcomeForm -> updateWelcomeForm(false)
        }
    }

    /**
     * NewMessages may scroll or badge, while Updated and Removed only change the adapter and never
     * move the list.
     */
    private fun onMessagesUpdate(update: MessagesUpdate) {
        val messages = update.messages
        when (update) {
            is MessagesUpdate.NewMessages -> {
                getMessagesAdapter()?.updateMessages(messages)
                // The badge grows by the size of the whole batch, outgoing messages included: 3
                // new messages with 1 incoming add 3 to the badge.
                scrollOrNotify(messages.size, messages.count { !it.isOutgoing } > 0)
            }
            is MessagesUpdate.Updated -> {
                getMessagesAdapter()?.updateMessages(messages)
            }
            is MessagesUpdate.Removed -> {
                getMessagesAdapter()?.removeMessages(update.removedIds)
            }
        }
    }

    /**
     * The first branch holds when the scroll offset is within 10 px of its maximum, range minus
     * height: with range 3000, height 1000 and offset 1995, 2005 > 2000, so the list
     * smooth-scrolls to position 0 instead of badging.
     */
    private fun scrollOrNotify(count: Int, hasIncoming: Boolean) {
        with(binding) {
            if (messagesList.computeVerticalScrollOffset() + 10 >
                messagesList.computeVerticalScrollRange() - messagesList.height
            ) {
                messagesList.smoothScrollToPosition(0)
            } else if (hasIncoming) {
                fabDown.addBadgeCount(count)
                fabDown.show()
            }
        }
    }

    /**
     * Marks the given message ids as read in the adapter.
     */
    private fun onMessagesRead(ids: List<Int>) {
        getMessagesAdapter()?.markRead(ids)
    }

    /**
     * Handles the full reload: Loading clears the adapter and resets paging so page numbers start
     * again, and Loaded fades the list in and replaces its content.
     */
    private fun renderLoadState(state: LoadingState<List<ChatMessage>>) {
        when (state) {
            is LoadingState.Loading -> {
                getMessagesAdapter()?.clear()
                scrollListener.reset()
                binding.placeholder.setLoading(true)
            }
            is LoadingState.Loaded -> {
                binding.placeholder.setLoading(false)
                binding.messagesList.fadeIn(220L)
                getMessagesAdapter()?.setMessages(state.data)
            }
            is LoadingState.Error -> {
                binding.placeholder.showError(R.string.messages_loading_error)
            }
        }
    }

    /**
     * Handles later pages: each adapter change is posted to the list so it runs after the current
     * callback, and invalidateItemDecorations redraws the date headers after the rows change. The
     * returned value is the result of post.
     */
    private fun onGotMessagesContinues(state: LoadingState<List<ChatMessage>>): Boolean {
        return with(binding) {
            when (state) {
                is LoadingState.Loading -> messagesList.post {
                    getMessagesAdapter()?.setLoading(true)
                }
                is LoadingState.Loaded -> messagesList.post {
                    getMessagesAdapter()?.setLoading(false)
                    messagesList.invalidateItemDecorations()
                    messagesList.visibility = View.VISIBLE
                    getMessagesAdapter()?.setMessages(state.data)
                }
                is LoadingState.Error -> messagesList.post {
                    getMessagesAdapter()?.setLoading(false)
                    messagesList.invalidateItemDecorations()
                }
            }
        }
    }

    /**
     * Types other than ONLINE, OFFLINE and SOMEONE_TYPING are ignored.
     */
    private fun handleUserOnlineStatus(status: ChatStatusEvent) {
        when (status.type) {
            ChatStatusType.ONLINE -> binding.toolBar.setStatus(true, status.details)
            ChatStatusType.OFFLINE -> binding.toolBar.setStatus(false, status.details)
            ChatStatusType.SOMEONE_TYPING -> typingIndicator?.onUserTyping(status.typingAgents)
            else -> Unit
        }
    }

    /**
     * Once the customer exists, their own id, or 0 when no user is known, is ignored by the typing
     * indicator, so the customer's own typing is not shown as someone typing.
     */
    private fun onCustomerInitialized(initialized: Boolean) {
        if (initialized) {
            typingIndicator?.addIgnoredIds(viewModel.getCurrentUser()?.id ?: 0)
        }
    }

    private fun updateAgents(agents: List<ChatStateModel>) {
        binding.toolBar.setAgents(agents)
    }

    private fun setToolbarCounter(count: Int) {
        binding.toolBar.setNumber(count)
    }

    private fun setInputText(text: String?) {
        binding.edtMsg.setText(text)
    }

    /**
     * Applies every closed or open dependent state of the screen; called from initChat with the
     * argument flag and from onChatInfo with the live status.
     */
    private fun updateInputMode(isClosed: Boolean) {
        // Reads the binding once; it throws if called after onDestroyView.
        val binding = binding
        this.isClosed = isClosed

        val toolbar = binding.toolBar
        // The more button is shown whenever ending chats is enabled, but is only enabled while a
        // chat is selected and open.
        toolbar.setMoreButtonVisible(viewModel.isEndChatEnabled())
        toolbar.setMoreButtonEnabled(!viewModel.isNoChatSelected() && !isClosed)

        if (isClosed) {
            // INVISIBLE keeps the input's layout space, unlike GONE.
            binding.edtMsg.visibility = View.INVISIBLE
            updateWelcomeForm(false)
            // When attachments are enabled the button stays as an invisible placeholder; otherwise
            // it is taken out of the layout.
            if (viewModel.isAttachmentsEnabled) {
                binding.buttonAttachments.visibility = View.INVISIBLE
            } else {
                binding.buttonAttachments.visibility = View.GONE
            }
            // The lock notice is added only once, detected by the secureLockInfo id, and the open
            // branch removes the same view.
            if (view?.findViewById<View>(R.id.secureLockInfo) == null) {
                val lockView = LayoutInflater.from(requireContext()).inflate(R.layout.uikit_secure_messages_lock, null)
                binding.messagesContainer.addView(lockView)
            }
            context?.hideKeyboard()
        } else {
            view?.findViewById<View>(R.id.secureLockInfo)?.removeSelf()
            binding.edtMsg.visibility = View.VISIBLE
            // Attachments show only when they are enabled and a chat is selected.
            binding.buttonAttachments.visibility =
                if (!viewModel.isAttachmentsEnabled || viewModel.isNoChatSelected()) View.GONE else View.VISIBLE
        }
    }

    /**
     * A new chat makes the chat list reachable through the home button and enables the more menu;
     * attachments follow the feature flag.
     */
    private fun onChatCreated() {
        val toolbar = binding.toolBar
        toolbar.setHomeButtonVisible(true)
        toolbar.setMoreButtonEnabled(true)
        binding.buttonAttachments.visibility = if (viewModel.isAttachmentsEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Puts the screen into form mode: the form container shows, typing is blocked and the widget
     * strip is hidden. onUserCreated and onMessageSubmitted undo each step.
     */
    private fun prepareForForm() {
        with(binding) {
            childFragments.visibility = View.VISIBLE
            edtMsg.isEnabled = false
            context?.hideKeyboard()
            hcAdditionalWidgetsContainer.visibility = View.GONE
        }
    }

    /**
     * The pre-chat and offline forms share the tag HCPreChatFragment and the slide-out animation;
     * they differ only in factory and enter animation.
     */
    private fun showPreChatForm() {
        prepareForForm()
        childFragmentManager.addFragment(
            R.id.formContainer,
            PreChatFragment.newPreChatForm(),
            "HCPreChatFragment",
            R.anim.form_slide_in,
            R.anim.form_slide_out
        )
    }

    private fun showOfflineForm() {
        prepareForForm()
        childFragmentManager.addFragment(
            R.id.formContainer,
            PreChatFragment.newOfflineForm(),
            "HCPreChatFragment",
            R.anim.form_fade_in,
            R.anim.form_slide_out
        )
    }

    /**
     * Showing adds a new WelcomeFormFragment each time; hiding pops the child back stack once
     * rather than removing by tag, so it removes whatever entry is on top.
     */
    private fun updateWelcomeForm(show: Boolean) {
        binding.childFragments.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            childFragmentManager.addFragment(
                R.id.formContainer,
                WelcomeFormFragment(),
                "HCWelcomeFormFragment",
                R.anim.welcome_slide_in,
                R.anim.welcome_slide_out
            )
        } else {
            childFragmentManager.popBackStack()
        }
    }

    /**
     * Returns true only when the strip holds a view with the tag. As a side effect, a non-empty
     * strip without that tag is cleared: with the offline card shown, containsTag("rating")
     * removes the card and returns false, so the rating view is then added alone.
     */
    private fun containsTag(tag: String): Boolean {
        val container = binding.hcAdditionalWidgetsContainer
        var contains = false
        if (container.childCount > 0) {
            if (container.findViewWithTag<View>(tag) == null) {
                container.removeAllViews()
            } else {
                contains = true
            }
        }
        return contains
    }

    /**
     * A new HCRatingView is built on every call, but it is added, and the strip expanded, only
     * when no rating view is there yet; its callback passes the chosen rating to
     * viewModel.rateChat.
     */
    private fun setRatingVisible(visible: Boolean) {
        val context = context ?: return
        val hasRating = containsTag("rating")
        if (visible) {
            val ratingView = HCRatingView(context, hcTheme.chatArea) { rating ->
                viewModel.rateChat(rating)
            }
            ratingView.tag = "rating"
            if (!hasRating) {
                binding.hcAdditionalWidgetsContainer.addView(ratingView)
                binding.hcAdditionalWidgetsContainer.expand()
            }
        } else {
            // The views are removed inside the callback given to collapse, not before it.
            binding.hcAdditionalWidgetsContainer.collapse {
                binding.hcAdditionalWidgetsContainer.removeAllViews()
            }
        }
    }

    /**
     * teamOnline true collapses and clears the strip; false inflates a fresh offline card colored
     * from the theme and adds it only when none is shown yet. The toolbar's online state is
     * updated in both cases.
     */
    private fun setTeamOfflineVisible(teamOnline: Boolean) {
        val hasOfflineView = containsTag("team_offline")
        if (teamOnline) {
            binding.hcAdditionalWidgetsContainer.collapse {
                binding.hcAdditionalWidgetsContainer.removeAllViews()
            }
        } else {
            val chatTheme = hcTheme.chatArea
            val view = layoutInflater.inflate(
                R.layout.uikit_personal_profile_default,
                binding.hcAdditionalWidgetsContainer,
                false
            ) as CardView
            // The text gets a contrast color and the image an icon color, both derived from the
            // card background.
            val color = view.context.resolveColor(chatTheme.additionalMessagesBackgroundColor)
            view.setCardBackgroundColor(color)
            view.findViewById<TextView>(R.id.offlineMessage).setTextColor(getContrastColor(color))
            view.findViewById<AppCompatImageView>(R.id.offlineImage)
                .setColorFilter(getIconColor(color), PorterDuff.Mode.SRC_IN)
            if (!hasOfflineView) {
                binding.hcAdditionalWidgetsContainer.addView(view)
                binding.hcAdditionalWidgetsContainer.expand()
            }
        }
        binding.toolBar.setTeamOnline(teamOnline)
    }

    /**
     * In chat-only mode without a chats list there is nothing to go back to, so the host is
     * closed; otherwise the host shows its chat menu.
     */
    private fun showChatMenu() {
        context?.hideKeyboard()
        binding.toolBar.setMoreButtonVisible(false)
        if (!viewModel.hasChatsList && viewModel.chatMode == ChatsListViewModel.ChatMode.CHAT_ONLY) {
            chatHost?.onClose()
        } else {
            chatHost?.onChatMenuClick()
        }
    }

    private fun showMoreMenu() {
        val builder = ActionsSheet.Data.Builder()
        val context = context
        builder.title(context?.getString(R.string.actions_title))
        // Only END_CHAT is acted on; any other action picked in this sheet does nothing.
        builder.actions(MessageMenus.chatMenu(viewModel.isEndChatEnabled()))
        val data = builder.build()
        ActionsSheetDialog.show(this.context, data, hcTheme, object : ActionsSheet.Listener {
            override fun onActionSelected(position: Int, action: SheetItem.Action) {
                when (action) {
                    SheetItem.Action.END_CHAT -> showEndChatDialog()
                    else -> Unit
                }
            }
        })
    }

    /**
     * The chat ends only from the confirm callback.
     */
    private fun showEndChatDialog() {
        val context = context ?: return
        ConfirmDialog(
            context,
            getString(R.string.end_chat_title),
            getString(R.string.end_chat_message),
            getString(R.string.end_chat_confirm),
            getString(R.string.end_chat_cancel),
            { viewModel.endChat() }
        ).show()
    }

    /**
     * Without storage permission the dialog asks with code 2020, and a grant opens this
     * attachments menu from onRequestPermissionsResult.
     */
    private fun onAttachmentsClick() {
        if (canAccessStorage()) {
            showAttachmentsMenu()
        } else {
            showPermissionDialog(2020)
        }
    }

    private fun showAttachmentsMenu() {
        val builder = ActionsSheet.Data.Builder()
        val context = context
        builder.title(context?.getString(R.string.actions_title))
        builder.actions(MessageMenus.attachments())
        val data = builder.build()
        ActionsSheetDialog.show(this.context, data, hcTheme, object : ActionsSheet.Listener {
            override fun onActionSelected(position: Int, action: SheetItem.Action) {
                when (action) {
                    SheetItem.Action.OPEN_FILE_PICKER -> openFilePicker()
                    SheetItem.Action.OPEN_IMAGE_PICKER -> openImagePicker()
                    else -> Unit
                }
            }
        })
    }

    /**
     * Samsung devices get their own file manager pick action; all others use GET_CONTENT for any
     * type, with an extra listing the allowed types from options.fileExtensions, limited to
     * openable, local content.
     */
    private fun openFilePicker() {
        val intent: Intent
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
            intent = Intent("com.sec.android.app.myfiles.PICK_DATA")
            intent.putExtra("CONTENT_TYPE", "*/*")
            intent.addCategory("android.intent.category.DEFAULT")
        } else {
            val fileExtensions = viewModel.options.fileExtensions
            intent = Intent("android.intent.action.GET_CONTENT")
            intent.type = "*/*"
            intent.putExtra("android.intent.extra.MIME_TYPES", fileExtensions as Serializable)
            intent.addCategory("android.intent.category.OPENABLE")
            intent.putExtra("android.intent.extra.LOCAL_ONLY", true)
        }
        try {
            // The result arrives in onActivityResult under request code 2022, which sends the
            // chosen uri as an attachment; when no app can handle the chooser a toast is shown.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), 2022)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Limits the pick to one image, matching onActivityResult, which sends only the first selected
     * path; a picker error is handled as a missing storage permission.
     */
    private fun openImagePicker() {
        ImagePicker.builder()
            .maxCount(1)
            .theme(R.style.image_picker_theme)
            .start(this, object : com.synevik.library.core.Callback<Boolean> {
                override fun onError(message: String) {
                    showPermissionDialog(2020)
                }
            })
    }

    /**
     * A detached fragment reports no access.
     */
    private fun canAccessStorage(): Boolean {
        val context = context ?: return false
        return context.hasStoragePermission()
    }

    /**
     * The request code goes through requestStoragePermission to onRequestPermissionsResult, which
     * decides what to retry.
     */
    private fun showPermissionDialog(requestCode: Int) {
        val context = context ?: return
        val style = PermissionDialog.Style(context, hcTheme.systemAlerts)
        PermissionDialog(
            context,
            context.getString(R.string.uikit_permissions_gallery_not_granted_text),
            style,
            { requestStoragePermission(requestCode) }
        ).show()
    }

    /**
     * Sends the trimmed input, clears the field and jumps to the newest message at position 0.
     */
    private fun sendTextMessage() {
        with(binding) {
            val text = edtMsg.text?.toString()?.trim()
            if (text != null) {
                viewModel.sendMessage(text = text)
                edtMsg.text?.clear()
                messagesList.scrollToPosition(0)
            }
        }
    }

    private fun showSystemMessage(messageTextRes: Int) {
        context?.showSystemAlert(getString(messageTextRes), systemAlerts = hcTheme.systemAlerts)
    }

    /**
     * Only the two known error keys show an alert; any other key is ignored.
     */
    private fun handleError(error: String) {
        if (error == "error_open_file") {
            showSystemMessage(R.string.error_open_file)
        } else if (error == "error_file_size") {
            showSystemMessage(R.string.error_file_size)
        }
    }

    /**
     * Null text does nothing; the confirmation alert is shown from the copy callback.
     */
    private fun copyText(text: String?) {
        if (text == null) return
        context?.copyToClipboard(text) {
            showSystemMessage(R.string.copied_to_clipboard)
        }
    }

    /**
     * Returns while an actions sheet is already open, so repeated long presses do not stack
     * sheets. Copy and open use the file URL when there is one, otherwise the text, and file
     * messages get no title.
     */
    private fun showMessageActions(imageName: String?, message: ChatMessage) {
        if (ActionsSheet.isShown()) return
        val content = message.fileUrl ?: message.text
        val builder = ActionsSheet.Data.Builder()
        builder.kind(message.kind)
        builder.title(if (!message.kind.isFile) content else null)
        val data = builder.build()
        ActionsSheetDialog.show(context, data, hcTheme, object : ActionsSheet.Listener {
            override fun onActionSelected(position: Int, action: SheetItem.Action) {
                when (action) {
                    SheetItem.Action.COPY -> copyText(content)
                    SheetItem.Action.COPY_LINK -> {
                        if (message.kind.isArticle) {
                            copyText(message.article?.url)
                        }
                    }
                    SheetItem.Action.OPEN_LINK -> openMessageLink(message, content)
                    SheetItem.Action.OPEN_PREVIEW_IMAGE -> openImageActivity(imageName, null, message)
                    SheetItem.Action.DOWNLOAD_FILE -> openMessageFile(message, false)
                    SheetItem.Action.SHARE -> openMessageFile(message, true)
                    SheetItem.Action.DEBUG -> showDebugInfo()
                    else -> Unit
                }
            }
        })
    }

    private fun showDebugInfo() {
    }

    /**
     * Articles with an id open inside the chat tools sheet; articles without one, and all other
     * messages, open their URL with a VIEW intent.
     */
    private fun openMessageLink(message: ChatMessage, url: String?) {
        if (message.kind.isArticle) {
            if (message.article?.id != null) {
                openArticle(message.article)
            } else {
                openLink(message.article?.url)
            }
        } else {
            openLink(url)
        }
    }

    /**
     * The sheet is half-expanded only when hidden, so an open sheet keeps its size when another
     * article is shown. The toolbar is re-themed and its close button hides the sheet, whose
     * hidden callback then removes the article fragment.
     */
    private fun openArticle(article: ChatMessage.Article?) {
        val tools = binding.chatToolsLayout
        if (article == null) return
        if (chatTools.state == BottomSheetBehavior.STATE_HIDDEN) {
            chatTools.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            context?.hideKeyboard()
        }
        val toolbar = tools.toolbar
        toolbar.applyTheme(hcTheme)
        toolbar.setTitle(article.title ?: "")
        toolbar.setCloseButtonListener { hideChatTools() }
        toolbar.setHomeButtonVisible(false)
        showArticle(R.id.article_container, article.id, url = article.url)
    }

    private fun openImageActivity(name: String?, imageUrl: String?, message: ChatMessage?) {
        val context = context ?: return
        // Messages from the customer show the localized "you" label as author; others use the name
        // passed in.
        val authorName = if (message?.sender == ChatMessage.Sender.CUSTOMER) getString(R.string.you) else name
        val builder = PreviewArgs.Builder()
        builder.authorName(authorName)
        builder.time(message?.timestamp ?: 0L)
        builder.single(true)
        builder.previewUrl(message?.fileInfo?.previewUrl)
        builder.imageUrl(message?.fileUrl)
        builder.imageUrl(imageUrl)
        builder.localUri(message?.attachment?.uri)
        HCImagePreviewerActivity.start(context, builder.build())
    }

    /**
     * A local attachment is shared or opened directly. Without one, the file is downloaded from
     * fileUrl, or from the text when there is no fileUrl, and nothing happens when both are null.
     */
    private fun openMessageFile(message: ChatMessage, share: Boolean) {
        val file = message.attachment
        if (file != null && share) {
            requireContext().shareFile(file.uri, file.mimeType ?: "*/*")
        } else if (file != null) {
            val intent = Intent("android.intent.action.VIEW")
            intent.setDataAndType(file.uri, file.mimeType)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                requireContext().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                context?.showSystemAlert(getString(R.string.error_open_file), systemAlerts = hcTheme.systemAlerts)
            }
        } else {
            val fileInfo = message.fileInfo
            val url = message.fileUrl ?: message.text ?: return
            // Without a file name the last path segment is used, so a URL ending in
            // files/report.pdf yields report.pdf.
            downloadFile(url, fileInfo?.name ?: url.substringAfterLast("/"), share)
        }
    }

    /**
     * The confirm action downloads the file to open it, never to share it.
     */
    private fun showDownloadConfirmation(url: String, fileName: String?) {
        val context = context ?: return
        ConfirmDialog(
            context,
            getString(R.string.uikit_chat_download_attachment),
            fileName,
            getString(R.string.uikit_chat_download),
            getString(R.string.uikit_chat_share),
            { downloadFile(url, fileName, false) }
        ).show()
    }

    /**
     * The share flag is stored before starting so onFileReady can choose between sharing and
     * opening; the manager gets this fragment as listener and is reset before each download.
     */
    private fun downloadFile(url: String, fileName: String?, share: Boolean) {
        shareDownload = share
        uploadManager.setListener(this)
        uploadManager.reset()
        uploadManager.download(url, fileName, share)
    }

    /**
     * Skipped while a link menu is already shown; the menu takes its colors from the message area
     * theme and gets a themed progress view as its loading view.
     */
    private fun showLinkMenu(url: String?, title: String?, description: String?, imageUrl: String?) {
        if (LinkMenu.isShown()) return
        val builder = LinkMenuBuilder(context)
        builder.description(description)
        builder.imageUrl(imageUrl)
        builder.title(title)
        builder.url(url)
        builder.summaryTextColor(hcTheme.messageArea.messageMenuSummaryTextColor)
        builder.textColor(hcTheme.messageArea.messageMenuTextColor)
        builder.copyButtonColor(hcTheme.messageArea.messageMenuTextColor)
        builder.openButtonColor(hcTheme.messageArea.messageMenuTextColor)
        builder.cancelButtonColor(hcTheme.messageArea.messageMenuTextColor)
        builder.backgroundColor(hcTheme.messageArea.messageMenuBackgroundColor)

        val loadingView = layoutInflater.inflate(R.layout.link_menu_loading, null, false)
        val indicator = loadingView.findViewById<AVLoadingIndicatorView>(R.id.loading_indicator)
        indicator.setIndicatorColor(indicator.context.resolveColor(hcTheme.chatArea.progressViewsColor))
        indicator.show()
        builder.loadingView(loadingView)

        builder.listener(object : LinkMenuListener {
            override fun onCopyClick(link: String) {
                copyText(link)
            }

            override fun onOpenClick(link: String) {
                openLink(link)
            }
        })
        builder.build().show()
    }

    /**
     * Records the click in the view model and sends ON_ANY_OTHER_URL with the URL, or an empty
     * string when the URL is null.
     */
    private fun trackLinkClick(source: ChatMessage.LinkData.Source?, position: Int?, url: String?) {
        viewModel.trackLinkClick(source, position)
        context.sendEvent(SyneVik.Event.ON_ANY_OTHER_URL, map = mapOf("HC_URL" to url.orEmpty()))
    }

    /**
     * Every call is tracked first; the URL is then passed through toWebUrl and opened with a VIEW
     * intent.
     */
    fun openLink(url: String?, source: ChatMessage.LinkData.Source? = null, position: Int? = null) {
        trackLinkClick(source, position, url)
        val intent = Intent("android.intent.action.VIEW")
        intent.data = Uri.parse(toWebUrl(url))
        startActivity(intent)
    }

    /**
     * An open chat tools sheet takes the back press first; in every other case the chat menu is
     * shown.
     */
    override fun onBackPressed() {
        if (isChatToolsVisible()) {
            hideChatTools()
        } else if (!viewModel.hasChatsList) {
            showChatMenu()
        } else {
            showChatMenu()
        }
    }

    /**
     * && binds tighter than ||, so this is true when the tools sheet is visible, or when no chat
     * is selected and there is no chats list.
     */
    override fun handlesBackPress(): Boolean {
        return isChatToolsVisible() || viewModel.isNoChatSelected() && !viewModel.hasChatsList
    }

    /**
     * Closes the pre-chat form: input is enabled again, the form entry is popped, and the widget
     * strip comes back only while the organization is offline, before the new user and their first
     * message are sent.
     */
    override fun onUserCreated(user: HCUser, uniqueId: String?) {
        with(binding) {
            edtMsg.isEnabled = true
            childFragmentManager.popBackStack()
            childFragments.visibility = View.GONE
            hcAdditionalWidgetsContainer.visibility = if (!viewModel.isOrganizationOnline) View.VISIBLE else View.GONE
        }
        viewModel.createUserAndSendMessage(user = user)
    }

    /**
     * Same teardown as onUserCreated, for the offline form, after which the submitted text is sent
     * as a message.
     */
    override fun onMessageSubmitted(message: String?) {
        with(binding) {
            edtMsg.isEnabled = true
            childFragmentManager.popBackStack()
            childFragments.visibility = View.GONE
            hcAdditionalWidgetsContainer.visibility = if (!viewModel.isOrganizationOnline) View.VISIBLE else View.GONE
        }
        viewModel.sendMessage(text = message)
    }

    /**
     * Downloads only after confirmation and only with storage permission; a null url does nothing,
     * and without permission the dialog asks with code 2022.
     */
    override fun onFileClick(url: String?, file: Attachment?, fileName: String?) {
        val context = context ?: return
        if (context.hasStoragePermission()) {
            if (url != null) {
                showDownloadConfirmation(url, fileName)
            }
        } else {
            showPermissionDialog(2022)
        }
    }

    override fun onLinkClick(url: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        openLink(url, source, position)
    }

    /**
     * A null email returns before any tracking; otherwise the click is tracked and the address
     * handed to openEmail.
     */
    override fun onEmailClick(email: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        if (email == null) return
        viewModel.trackLinkClick(source, position)
        context?.openEmail(email)
    }

    /**
     * Phone taps are not tracked, unlike links and emails.
     */
    override fun onPhoneClick(phone: String?, source: ChatMessage.LinkData.Source?, position: Int?) {
        context?.dialPhone(phone)
    }

    override fun onUrlClick(url: String?) {
        openLink(url)
    }

    override fun onLinkPreviewClick(
        url: String?,
        siteName: String?,
        title: String?,
        description: String?,
        imageUrl: String?,
        source: ChatMessage.LinkData.Source?,
        position: Int?
    ) {
        // The menu always opens, but the click is tracked only when link tracking is enabled,
        // unlike onLinkClick, which always tracks through openLink.
        showLinkMenu(url, title, description, imageUrl)
        if (viewModel.isLinkTrackingEnabled) {
            trackLinkClick(source, position, url)
        }
    }

    override fun onImageClick(name: String?, imageUrl: String?, message: ChatMessage) {
        openImageActivity(name, imageUrl, message)
    }

    override fun onArticleClick(message: ChatMessage) {
        openArticle(message.article)
    }

    override fun onMessageLongClick(imageName: String?, message: ChatMessage) {
        showMessageActions(imageName, message)
    }

    override fun onHideKeyboard() {
        context?.hideKeyboard()
    }

    /**
     * Metadata loading is delegated to the view model, which receives the callback to deliver the
     * result.
     */
    override fun loadLinkPreview(url: String?, callback: (LinkMetadata) -> Unit) {
        viewModel.loadVideoPreview(url, callback)
    }

    override fun getCurrentAgent(): ChatStateModel? {
        return viewModel.getCurrentUser()
    }

    override fun getLastAgent(): ChatStateModel? {
        return viewModel.getChatAgent()
    }

    /**
     * A null id yields null without asking the view model.
     */
    override fun getAgent(id: Int?): ChatStateModel? {
        return if (id == null) null else viewModel.getChat(id)
    }

    /**
     * Uses the flag stored by downloadFile to share or open the finished file.
     */
    override fun onFileReady(uri: Uri, mimeType: String) {
        if (shareDownload) context?.shareFile(uri, mimeType) else context?.openFile(uri, mimeType = mimeType)
    }

    override fun onDownloadStarted() {
        showSystemMessage(R.string.download_started)
    }

    override fun onDownloadFailed() {
        showSystemMessage(R.string.download_failed)
    }

    /**
     * Any result other than RESULT_OK is ignored. Code 2022 is the file picker; any other code
     * yields a path only for the image picker code with data present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 2022) {
            val uri = data?.data ?: return
            viewModel.sendMessage(attachment = Attachment(requireContext(), uri))
        } else {
            // 233 is the image picker's request code
            val photos = if (requestCode == ImagePicker.REQUEST_CODE && data != null) {
                data.getStringArrayListExtra(ImagePicker.EXTRA_SELECTED_PHOTOS)
            } else {
                null
            }
            // Only the first selected photo is sent; a missing list returns without sending.
            val path = photos?.get(0) ?: return
            viewModel.sendMessage(attachment = Attachment(requireContext(), path))
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked: 2020 opens the attachments menu, 2021 retries
        // the shared media, and other codes do nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 2020) {
                showAttachmentsMenu()
            } else if (requestCode == 2021) {
                checkForMedia()
            }
        }
    }

    /**
     * Refreshes the socket state and registers the push receiver for the customer action, so it
     * sees pushes while this chat is in front.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshSocketState()
        context?.let { pushReceiver.register(it, IntentFilter("com.synevik.sdk.ANDROID.customer")) }
        // The chat is reported read again only while agent messages are left unreported.
        if (viewModel.unreadMessagesCount > 0) {
            viewModel.setChatReadState()
        }
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        // Unregisters what onResume registered; the two calls must stay paired, since
        // unregistering a receiver that is not registered throws.
        context?.unregisterReceiver(pushReceiver)
        resumed = false
    }

    /**
     * Everything whose callbacks could touch the view, such as the upload manager, typing
     * indicator, socket subscription, message config and pending text-watcher work, is stopped
     * before _binding is cleared.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        context.sendEvent(SyneVik.Event.SCREEN_CLOSED, SyneVik.Screen.CHAT)
        if (uploadManagerDelegate.isInitialized()) {
            uploadManager.release()
        }
        typingIndicator?.clearAll()
        typingIndicator = null
        resumed = false
        viewModel.unsubscribeChatSocket()
        messagesConfig.release()
        textWatcher.cancelPending()
        _binding = null
    }

    /**
     * Drops the host reference so the fragment no longer calls into an activity it has left.
     */
    override fun onDetach() {
        super.onDetach()
        chatHost = null
    }
}
