/*
 * Drives the chat screen end to end against the harness's chat server. Each test seeds chats,
 * messages, files or settings on `server`, opens the screen, and then checks rendered rows, views,
 * toasts, dialogs, started intents and broadcast events, and finally what the server recorded.
 * Rows and server effects arrive asynchronously, so checks on them sit inside waitUntil loops or
 * come after idle calls rather than right after an action. Several tests reopen the same chat to
 * check what carries over between screens, such as drafts, shared media and the closed state. The
 * repo field is read directly to confirm local state such as the draft, the last chat id and the
 * token.
 */
package app.chat.screen

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attachments.Attachment
import app.core.model.message.ChatMessage
import app.core.model.message.MessageType.*
import app.imagepicker.ImagePickerActivity
import chatserver.ArticleRef
import com.google.android.material.bottomsheet.BottomSheetBehavior
import chatserver.pngBytes
import com.synevik.library.ChatHarness
import com.synevik.library.R
import com.synevik.library.core.SyneVik.Event.*
import com.synevik.library.repository.models.push.HCPushDataModel
import com.synevik.library.ui.screens.previewer_image.HCImagePreviewerActivity
import com.synevik.library.repository.remote.ChatApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import support.chat.sdk.ui.models.preview.PreviewArgs
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 1-16 of the chat screen: MainScreen, ChatFragment, ChatViewModel and the data layer against the chat server stand-in. */
class ChatScreenTest : ChatHarness() {

    /**
     * Seeds one customer message and five agent messages of different kinds, checks the order and
     * the widgets of each row type, and then checks two failure paths: an unknown chat id and a
     * closed server.
     */
    @Test
    fun opensChatRowsThenErrorAndUnknownChat() {
        init()
        val chat = server.createChat(token)
        server.putFile("p.png", "image/png", pngBytes(40, 30, 0x3366CC))
        server.putFile("r.pdf", "application/pdf", "%PDF".toByteArray())
        // The customer message goes through the app's own API client rather than a server helper,
        // and it shows up as the TEXT_CUSTOMER row.
        runBlocking { repo.api.sendMessage(chat, ChatApi.SendMessageBody("u1", "Hi there")) }
        server.agentMessage(chat, "Hello from Anna")
        // A bare URL on the server's own host becomes a URL_PREVIEW_AGENT row rather than plain
        // text, as the kind list below shows.
        server.agentMessage(chat, "${url}pages/x")
        server.agentMessage(chat, file = "p.png")
        server.agentMessage(chat, file = "r.pdf")
        server.agentMessage(chat, "Track", article = ArticleRef(7, "${url}pages/a", "Track"))
        // Six is the number of messages seeded above: one from the customer and five from the
        // agent.
        openLoaded(chat, 6)
        // Rows run newest first. The last seeded article is at index 0 and the first customer
        // message is last, the reverse of send order.
        assertEquals(listOf(ARTICLE_AGENT, FILE_AGENT, IMAGE_AGENT, URL_PREVIEW_AGENT, TEXT_AGENT, TEXT_CUSTOMER), rows.map { it.kind })
        val mine = row { it.text == "Hi there" }
        assertNotNull(mine.find("Hi there"))
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.hc_sent_status).visibility)
        // The label for today's date is found inside the customer row itself.
        assertNotNull(mine.find(s(R.string.date_today)))
        assertNotNull(row { it.text == "Hello from Anna" }.find("Anna Agent"))
        assertEquals("r.pdf", row { it.kind == FILE_AGENT }.findViewById<TextView>(R.id.hc_file_name).text)

        // An id the server never created makes the screen finish itself, and it leaves no chat id
        // remembered in the repository.
        open(9999)
        waitUntil { activity.isFinishing }
        assertNull(repo.lastChatId)

        // With the server shut down, reopening a valid chat must fall back to the placeholder view
        // showing the loading-error string.
        server.close()
        open(chat)
        val error = v<TextView>(R.id.hcPlaceholderMessage)
        waitUntil { error.isShown }
        assertEquals(s(R.string.messages_loading_error), error.text.toString())
    }

    /**
     * 45 messages are more than the first load shows (20 rows), so older ones must be fetched by
     * scrolling toward the end of the list, where the oldest messages sit.
     */
    @Test
    fun olderPagesLoadOnScrollUpWithoutDuplicates() {
        init()
        val chat = server.createChat(token)
        repeat(45) { server.agentMessage(chat, "m$it") }
        openLoaded(chat, 20)
        // A live message arriving mid-session adds a row at the top, and the final comparison
        // shows it is not fetched a second time with any older page.
        server.agentMessage(chat, "m45")
        waitUntil { rows.size == 21 }
        // Each pass scrolls to the last adapter position and waits until the row count grows. The
        // loop stops at 46 rows, the 45 seeded messages plus the live one.
        while (rows.size < 46) {
            val n = rows.size
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            waitUntil { rows.size > n }
        }
        list.scrollToPosition(45)
        // Extra idle passes give any stray duplicate page load a chance to land before the exact
        // list is compared.
        idle(10)
        // m45 down to m0 with no repeats proves newest-first order, and it proves that page
        // boundaries neither duplicated nor skipped a message.
        assertEquals((45 downTo 0).map { "m$it" }, rows.map { it.text })
    }

    /**
     * Follows a draft through its life: typed text is saved per chat, restored on reopen and
     * cleared once sent, and the sent row's status passes through two values.
     */
    @Test
    fun draftRestoredThenSentPendingThenSent() {
        init()
        val chat = server.createChat(token)
        openLoaded(chat, 0)
        // The send button is disabled while the input is empty and becomes enabled as soon as text
        // is set.
        assertFalse(v<View>(R.id.btnSendIcon).isEnabled)
        v<EditText>(R.id.edtMsg).setText("Hello draft")
        assertTrue(v<View>(R.id.btnSendIcon).isEnabled)
        // Draft saving is asynchronous, so the repository is polled until the typed text is
        // stored.
        waitUntil { runBlocking { repo.loadDraftMessage(chat) } == "Hello draft" }

        // Reopening the same chat must restore the saved draft into the input.
        openLoaded(chat, 0)
        val input = v<EditText>(R.id.edtMsg)
        waitUntil { input.text.toString() == "Hello draft" }
        // Records the first row's status on every insert or change notification, so the sequence
        // of statuses the new message goes through can be checked.
        val seen = mutableListOf<Int>()
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { rows.firstOrNull()?.let { seen += it.status } }
            // Change notifications are routed into the insert handler, so both kinds of update are
            // recorded the same way.
            override fun onItemRangeChanged(start: Int, count: Int) = onItemRangeInserted(start, count)
        })
        v<View>(R.id.btnSendIcon).performClick()
        // The input is cleared synchronously with the click, and the empty input disables the
        // button again.
        assertEquals("", input.text.toString())
        assertFalse(v<View>(R.id.btnSendIcon).isEnabled)
        waitUntil { rows.firstOrNull()?.status == 1 }
        // distinct collapses repeated notifications. The row must show status 2 first and then 1,
        // with no other value and not in the reverse order.
        assertEquals(listOf(2, 1), seen.distinct())
        assertEquals("Hello draft", server.messages(chat).single().text)
        // After a successful send the stored draft is removed and reads back as null.
        waitUntil { runBlocking { repo.loadDraftMessage(chat) } == null }
    }

    /**
     * Checks both attachment routes. The image picker returns file paths under SELECTED_PHOTOS,
     * and the file chooser returns a Uri; a file over the server's size limit is refused with a
     * toast.
     */
    @Test
    fun attachmentsFromBothPickersReachServerTooLargeAlerts() {
        // A 1000-byte limit separates the files sent below: 5 bytes is under it and 2000 bytes is
        // over it.
        server.settings.maxFileSize = 1000
        init()
        val chat = server.createChat(token)
        openLoaded(chat, 0)
        val photo = File(app.cacheDir, "photo.png").apply { writeBytes(pngBytes(4, 4)) }
        v<View>(R.id.buttonAttachments).performClick()
        allowStorage()
        pick(s(R.string.action_choose_image))
        val shadow = shadowOf(activity)
        val picker = shadow.nextStartedActivityForResult.intent
        assertEquals(ImagePickerActivity::class.java.name, picker.component!!.className)
        // The result intent has the same shape as ImagePickerActivity's reply: a list of paths
        // under the SELECTED_PHOTOS key.
        shadow.receiveResult(picker, RESULT_OK, Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(photo.path)))
        waitUntil { server.messages(chat).any { it.file?.name == "photo.png" } }
        // Runs the file chooser twice, once with 5 bytes and once with 2000 bytes; only the first
        // file may reach the server.
        for (size in listOf(5, 2000)) {
            v<View>(R.id.buttonAttachments).performClick()
            idle()
            pick(s(R.string.action_choose_file))
            val doc = File(app.cacheDir, "f$size.txt").apply { writeBytes(ByteArray(size)) }
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        }
        // Both outcomes are awaited together: the small file is stored, and the latest toast is
        // the file-size error.
        waitUntil { server.messages(chat).any { it.file?.name == "f5.txt" } && ShadowToast.getTextOfLatestToast() == s(R.string.error_file_size) }
        // Two messages means the photo and f5.txt only, so f2000.txt never reached the server.
        assertEquals(2, server.messages(chat).size)
    }

    /**
     * With the pre-chat form enabled and no customer yet, a send is held until the form is
     * submitted. After that, the held text goes out in the newly created chat.
     */
    @Test
    fun preChatFormFirstThenHeldMessageSent() {
        server.settings.preChatFormEnabled = true
        init(customer = false)
        open()
        v<EditText>(R.id.edtMsg).setText("Need help")
        v<View>(R.id.btnSendIcon).performClick()
        waitUntil { activity.findViewById<View>(R.id.hcFormName)?.isShown == true }
        // No token exists yet while the form is showing.
        assertNull(repo.secureRepository.token())
        v<EditText>(R.id.hcFormName).setText("Ann")
        v<View>(R.id.hcFormSubmit).performClick()
        // Waits for both a chat id and a row whose status reaches 1, so the held message has been
        // created and sent.
        waitUntil { (repo.lastChatId ?: 0) > 0 && rows.any { it.status == 1 } }
        assertEquals("Need help", server.messages(repo.lastChatId!!).single().text)
        // The name typed into the form is stored on the server's customer record for the new
        // token.
        assertEquals("Ann", server.customer(repo.secureRepository.token()!!)!!.name)
        // After submission the childFragments container is gone.
        assertEquals(View.GONE, v<View>(R.id.childFragments).visibility)
    }

    /**
     * Pushes server-side events over the live connection and checks that each one reaches the
     * screen: a new, an edited and a deleted message, a read receipt, typing in this chat and in
     * another, the online status, and an unread counter for another chat.
     */
    @Test
    fun socketUpdatesReachListToolbarAndBanner() {
        init()
        val chat = server.createChat(token)
        val other = server.createChat(token)
        runBlocking { repo.api.sendMessage(chat, ChatApi.SendMessageBody("u1", "Mine")) }
        openLoaded(chat, 1)
        val m = server.agentMessage(chat, "Agent says")
        // While the chat is open, the incoming agent message must also be marked read on the
        // server.
        waitUntil { rows.any { it.text == "Agent says" } && server.messages(chat).last().read }
        server.editMessage(chat, m.id, "Edited")
        // Row 0 is the newest message. The edit keeps it an incoming row and sets isUpdated.
        waitUntil { rows[0].run { text == "Edited" && isUpdated && !isOutgoing } }
        server.deleteMessage(chat, m.id)
        // Deleting the agent message leaves only the customer's own message.
        waitUntil { rows.size == 1 }
        server.agentRead(chat)
        // The agent's read receipt marks the remaining customer message as read.
        waitUntil { rows.single().isRead }
        val bar = v<View>(R.id.toolBar)
        val status = bar.findViewById<TextView>(R.id.hcToolbarSubtitle)
        // Typing in the other chat comes first, under a different agent id. The subtitle must
        // still show the name of the agent typing in the open chat.
        server.agentTyping(other, agentId = 2)
        server.agentTyping(chat)
        waitUntil { status.text.startsWith("Anna") }
        server.setOnline(false)
        // Going offline changes the subtitle to the offline string and adds a view tagged
        // team_offline to the widgets container.
        waitUntil { status.text == s(R.string.status_offline) && v<View>(R.id.hcAdditionalWidgetsContainer).findViewWithTag<View>("team_offline") != null }
        server.agentMessage(other, "Elsewhere")
        // A message in the other chat raises the toolbar counter to 1.
        waitUntil { bar.findViewById<TextView>(R.id.hcToolbarCounter).text == "1" }
    }

    /**
     * A rating request from the server adds a rating widget. Tapping a star sends that rating and
     * removes the widget.
     */
    @Test
    fun ratingRequestShowsViewThenRatesAndHides() {
        init()
        val chat = server.createChat(token)
        openLoaded(chat, 0)
        server.requestRating(chat)
        val box = v<ViewGroup>(R.id.hcAdditionalWidgetsContainer)
        waitUntil { box.findViewWithTag<View>("rating") != null }
        // Child index 3 is the fourth star, so the server must record a rating of 4.
        box.findViewById<ViewGroup>(R.id.hcRatingStars).getChildAt(3).performClick()
        waitUntil { server.chat(chat)!!.rating == 4 && box.childCount == 0 }
        // The rating flow adds no message rows to the list.
        assertTrue(rows.isEmpty())
    }

    /**
     * Opens the chat with media_uri and then media_text extras and checks that both are sent. It
     * then ends the chat from the toolbar menu and checks that the input locks and that later
     * shared text is refused.
     */
    @Test
    fun sharedMediaSentOnOpenEndChatLocksAndAlerts() {
        init()
        val chat = server.createChat(token)
        val doc = File(app.cacheDir, "shared.txt").apply { writeText("shared") }
        open(chat) { putExtra("media_uri", Uri.fromFile(doc)) }
        // A dialog shows first for the shared file; only after storage is allowed does the file
        // reach the server.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        allowStorage()
        waitUntil { server.messages(chat).any { it.file?.name == "shared.txt" } }
        open(chat) { putExtra("media_text", "Shared hello") }
        // Waits until the socket has stopped connecting before the end-chat action below.
        waitUntil { server.messages(chat).any { it.text == "Shared hello" } && !repo.socketRepository.isConnecting() }
        socketReady(chat)
        v<View>(R.id.hcToolbarMore).performClick()
        idle()
        pick(s(R.string.action_end_chat))
        confirm()
        // Confirming the end-chat action sets the chat's server status to 5 and adds the
        // secureLockInfo view to the screen.
        waitUntil { server.chat(chat)!!.status == 5 && activity.findViewById<View>(R.id.secureLockInfo) != null }
        // Once the chat is closed the input is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, v<View>(R.id.edtMsg).visibility)
        // Sharing text into the closed chat shows the closed-chat toast, and the text is never
        // sent.
        open(chat) { putExtra("media_text", "Too late") }
        waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.chat_closed_message) }
        assertTrue(server.messages(chat).none { it.text == "Too late" })
    }

    /**
     * Long-pressing each kind of row offers its own action. Each action is checked by its effect:
     * clipboard content, a started activity with the page URL, the image previewer with the file
     * URL, and a chooser that wraps a SEND intent.
     */
    @Test
    fun longPressActionsCopyOpenPreviewAndShare() {
        init()
        val chat = server.createChat(token)
        server.putFile("p.png", "image/png", pngBytes(8, 8))
        server.putFile("r.pdf", "application/pdf", "%PDF".toByteArray())
        val page = server.putPage("rel", "Release notes")
        server.agentMessage(chat, "Copy me")
        server.agentMessage(chat, "Guide", article = ArticleRef(7, "${url}pages/a", "Guide"))
        server.agentMessage(chat, page)
        server.agentMessage(chat, file = "p.png")
        server.agentMessage(chat, file = "r.pdf")
        openLoaded(chat, 5)
        // Long-presses the card of the row matching the predicate, then picks the action with the
        // given label from the menu.
        fun press(label: Int, p: (ChatMessage) -> Boolean) {
            row(p).findViewById<View>(R.id.hc_card_group_chat_message).performLongClick()
            idle()
            pick(s(label))
        }
        // Reads the text of the first clipboard item; it throws if nothing was copied.
        val clip = { (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString() }
        press(R.string.action_copy) { it.text == "Copy me" }
        assertEquals("Copy me", clip())
        assertEquals(s(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        // For an article row, the copied value is the article URL rather than the message text.
        press(R.string.action_copy_link) { it.kind == ARTICLE_AGENT }
        assertEquals("${url}pages/a", clip())
        press(R.string.action_open_link) { it.kind == URL_PREVIEW_AGENT }
        // Open link starts an activity whose data is the page URL.
        assertEquals(page, shadowOf(app).nextStartedActivity.dataString)
        press(R.string.action_preview_image) { it.kind == IMAGE_AGENT }
        val preview = shadowOf(app).nextStartedActivity
        assertEquals(HCImagePreviewerActivity::class.java.name, preview.component!!.className)
        // The previewer receives the file's URL under the server url, built from the files/ path
        // and the file name.
        assertEquals("${url}files/p.png", preview.getParcelableExtra<PreviewArgs>("model")!!.url)
        press(R.string.action_share) { it.kind == FILE_AGENT }
        // Sharing a remote file is asynchronous, so the test waits for the chooser to start.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The wrapped SEND intent carries the MIME type the server file was stored with.
        assertEquals(Intent.ACTION_SEND to "application/pdf", shared.action to shared.type)
        val mine = File(app.cacheDir, "mine.txt").apply { writeText("mine") }
        // A local customer file is long-pressed by calling the fragment directly with a null view.
        // Its share must carry the file's own Uri as EXTRA_STREAM.
        fragment.onMessageLongClick(null, ChatMessage(kind = FILE_CUSTOMER, sender = ChatMessage.Sender.CUSTOMER, attachment = Attachment(app, mine.path)))
        idle()
        pick(s(R.string.action_share))
        val local = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.fromFile(mine), local.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    /**
     * Covers links in text and preview rows. A tap on a link in text starts an activity with the
     * page, broadcasts ON_ANY_OTHER_URL and is recorded by the server. A known page's preview
     * fills in its title, a missing page falls back to another layout, and tapping a preview opens
     * a link menu.
     */
    @Test
    fun linkTapOpensBrowserAndBroadcastsPreviewsShowAndOpenMenu() {
        init()
        val chat = server.createChat(token)
        server.putFile("p.png", "image/png", pngBytes(8, 8))
        val page = server.putPage("rel", "Release notes", "p.png")
        server.agentMessage(chat, "Visit $page now")
        server.agentMessage(chat, page)
        server.agentMessage(chat, "${url}pages/missing")
        openLoaded(chat, 3)
        val text = row { it.kind == TEXT_AGENT }.find("Visit $page now")!!
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).first().onClick(text)
        assertEquals(page, shadowOf(app).nextStartedActivity.dataString)
        // The event data is a map that holds the tapped URL under HC_URL.
        assertEquals(page, (events(ON_ANY_OTHER_URL).single().getSerializableExtra("HC_EVENT_DATA") as Map<*, *>)["HC_URL"])
        // The server records the click for this chat exactly once.
        waitUntil { server.linkClicks(chat).size == 1 }
        val missing = row { it.text!!.endsWith("missing") }
        // For a page the server does not have, the hc_video_data view shows and the title
        // container is GONE.
        waitUntil { missing.findViewById<View>(R.id.hc_video_data).isShown }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.hc_title_container).visibility)
        val found = row { it.text == page }
        // The preview title fills in asynchronously with the page title the server serves.
        waitUntil { found.findViewById<TextView>(R.id.hc_text_url_preview_title).text == "Release notes" }
        found.findViewById<View>(R.id.hc_card_group_chat_message).performClick()
        idle()
        // The link menu dialog shows the same page title.
        assertEquals("Release notes", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.hcLinkMenuTitle).text)
    }

    /**
     * Opens an article in the chat tools bottom sheet and checks back handling: the first back
     * removes the article, and the second finishes the activity.
     */
    @Test
    fun articleOpensInSheetBackHidesItThenCloses() {
        init()
        val chat = server.createChat(token)
        server.agentMessage(chat, "Guide", article = ArticleRef(7, "${url}pages/a", "Guide"))
        openLoaded(chat, 1)
        // Detaching and reattaching the fragment tears down and recreates its view, so the row
        // must come back before the article button is used.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        waitUntil { rows.size == 1 }
        row { true }.findViewById<View>(R.id.hc_article_button).performClick()
        // Looked up on every call, because the article fragment is added and removed during the
        // test.
        val article = { fragment.childFragmentManager.findFragmentByTag("HcKbArticleFragment") }
        waitUntil { article()?.isResumed == true && fragment.isChatToolsVisible() }
        // The sheet opens half expanded.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(v<View>(R.id.chatToolsWrapper)).state)
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { article() == null }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * The first tap on a file row leads to the storage permission request. After storage is
     * allowed, a second tap asks for confirmation, and confirming downloads the file and opens it
     * with ACTION_VIEW.
     */
    @Test
    fun fileTapAsksStorageThenConfirmDownloadsAndOpens() {
        init()
        val chat = server.createChat(token)
        server.putFile("r.pdf", "application/pdf", "%PDF-1".toByteArray())
        server.agentMessage(chat, file = "r.pdf")
        openLoaded(chat, 1)
        val file = row { true }.findViewById<View>(R.id.hc_card_group_chat_message)
        file.performClick()
        idle()
        allowStorage()
        // A longer idle lets the permission result settle before the second tap.
        idle(60)
        file.performClick()
        idle()
        confirm()
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val open = shadowOf(app).nextStartedActivity
        assertEquals("application/pdf", open.type)
        // Reading the opened Uri back returns the bytes the server holds, so the VIEW intent
        // points at the downloaded content.
        assertEquals("%PDF-1", app.contentResolver.openInputStream(open.data!!)!!.reader().readText())
    }

    /**
     * Without a customer, the first send creates the chat. The test checks the CHAT_CREATED event
     * and the toolbar and attachment visibility, and then that a push for the open chat is
     * consumed while a push for any other chat passes through.
     */
    @Test
    fun firstMessageCreatesChatPushForItSwallowedEventsSent() {
        init(customer = false)
        open()
        assertEquals(1, events(SCREEN_OPENED).size)
        // The attachments button is hidden until a chat exists.
        assertEquals(View.GONE, v<View>(R.id.buttonAttachments).visibility)
        v<EditText>(R.id.edtMsg).setText("First!")
        v<View>(R.id.btnSendIcon).performClick()
        waitUntil { events(CHAT_CREATED).isNotEmpty() }
        val chat = repo.lastChatId!!
        assertEquals("First!", server.messages(chat).single().text)
        // The CHAT_CREATED data holds the chat id as a string under chat_id.
        assertEquals("$chat", (events(CHAT_CREATED).single().getSerializableExtra("HC_EVENT_DATA") as Map<*, *>)["chat_id"])
        assertEquals(View.VISIBLE, v<View>(R.id.buttonAttachments).visibility)
        assertTrue(v<View>(R.id.hcToolbarHome).isShown)
        // Sends an ordered push broadcast for the given chat id, starting with RESULT_OK, and
        // returns the code the final receiver sees. A receiver that cancels the push therefore
        // shows up as RESULT_CANCELED.
        fun push(id: Int): Int {
            var code = 0
            app.sendOrderedBroadcast(Intent("com.synevik.sdk.ANDROID.customer").putExtra("data", HCPushDataModel(id)), null,
                object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { code = resultCode } },
                null, RESULT_OK, null, null)
            idle()
            return code
        }
        // A push for the open chat is swallowed by the screen, while one for a different id keeps
        // RESULT_OK.
        assertEquals(RESULT_CANCELED, push(chat))
        assertEquals(RESULT_OK, push(chat + 1))
        // Closing emits exactly one SCREEN_CLOSED, matching the single SCREEN_OPENED.
        close()
        assertEquals(1, events(SCREEN_CLOSED).size)
    }
}
