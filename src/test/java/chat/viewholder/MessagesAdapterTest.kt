/*
 * Renders chat messages through MessagesAdapter under Robolectric and checks three things: every
 * message kind draws and its taps reach the listener, a late link preview is stored on the message
 * that asked for it, and merging, read marking and removal give the right order and grouping. All
 * three tests share one MessagesListener built as a dynamic proxy. Its getters return one fixed
 * chat state. loadLinkPreview either answers at once with meta or parks the callback while
 * holdPreviews is set. Every other call is appended to calls as its method name followed by its
 * arguments.
 */
package chat.viewholder

import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.screen.adapter.MessagesConfig
import app.chat.screen.adapter.MessagesListener
import app.core.model.message.ChatMessage
import app.core.model.message.ChatMessage.*
import app.core.model.message.ChatMessage.LinkData.Source.*
import app.core.model.message.ChatMessage.Sender.*
import app.core.model.message.MessagePosition
import app.core.model.message.MessageType
import app.core.model.message.MessageType.*
import app.models.chat.ChatStateModel
import com.synevik.library.core.options.design.HCChatAreaTheme
import linkpreview.model.LinkMetadata
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ui.chat.message.urlpreview.LoadingHolder
import ui.chat.message.urlpreview.UrlPreviewViewHolder
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MessagesAdapterTest {
    /**
     * Each entry is a method name followed by the call's arguments, so assertions compare whole
     * lists such as the name, URL, null and file name of a file tap.
     */
    private val calls = mutableListOf<List<Any?>>()
    private val meta = LinkMetadata("https://s.io/p", "T", "D", "file:///i.png", "S")
    /**
     * Callbacks parked by loadLinkPreview while holdPreviews is true; a test fires them later to
     * deliver a preview after the holder has moved on.
     */
    private val heldPreviews = mutableListOf<(LinkMetadata) -> Unit>()
    private var holdPreviews = false
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessagesListener::class.java)) { _, m, a ->
        @Suppress("UNCHECKED_CAST")
        when {
            // Every getter answers with the same state, so the sender name in the expected calls
            // is always "Anna".
            m.name.startsWith("get") -> ChatStateModel(7, "Anna", null)
            // The second argument of loadLinkPreview must be the result callback, since it is cast
            // to one here.
            m.name == "loadLinkPreview" -> (a[1] as (LinkMetadata) -> Unit).let { if (holdPreviews) heldPreviews += it else it(meta) }
            else -> { calls += listOf(m.name) + a.orEmpty(); null }
        }
    } as MessagesListener

    @Test
    fun everyKindRendersAndTapsReachListener() {
        // msg stamps each message now - id, so all are today and a higher id is older; with the
        // reversed list, adapter position i then holds id i.
        val now = System.currentTimeMillis()
        fun msg(id: Int, kind: MessageType, text: String? = null, src: LinkData? = null, url: String? = null) = ChatMessage(
            id, null, text, kind, if (kind.isAgent) AGENT else CUSTOMER, 7, now - id, fileUrl = url, source = src,
            fileInfo = FileInfo("f.pdf", "pdf", "1 KB", null).takeIf { kind.isFile }
        )
        val text = msg(1, TEXT_AGENT, "**Bold** :smile: see https://example.com/a", LinkData(MESSAGE, 1))
        val image = msg(3, IMAGE_AGENT, url = "file:///none.png")
        val article = msg(5, ARTICLE_AGENT, "Guide")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The theme and listener are set before the adapter is built, and the list reuses the
        // config's view pool so holders come from the config's factory.
        val config = MessagesConfig().apply { applyTheme(HCChatAreaTheme()); setListener(listener); prepare(activity) }
        val list = RecyclerView(activity).apply {
            // reverseLayout true draws position 0, the newest row, at the bottom.
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
            setRecycledViewPool(config.recycledViewPool)
        }
        val adapter = MessagesAdapter(list, false, config)
        list.adapter = adapter
        activity.setContentView(list)
        // The DATE message with id 0 is newest and lands at position 0. Position 1 is the text and
        // positions 2 to 5 are the preview, image, file and article.
        adapter.setMessages(listOf(text, msg(2, URL_PREVIEW_AGENT, "https://s.io/p", LinkData(PREVIEW, 2)), image,
            msg(4, FILE_CUSTOMER, url = "https://s.io/f.pdf"), article, msg(0, DATE)))
        // While loading, one extra row follows the six messages, which is why position 6 is a
        // LoadingHolder.
        adapter.setLoading(true)
        // Advances the looper so layout and posted binds run before view holders are looked up.
        idle(10)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun bubble(i: Int) = row(i).findViewById<View>(R.id.hc_card_group_chat_message)

        assertEquals("Today", row(0).findViewById<TextView>(R.id.hc_date_text).text.toString())
        assertTrue(list.findViewHolderForAdapterPosition(6) is LoadingHolder)
        val tv = row(1).findViewById<ViewGroup>(R.id.hc_text_group_chat_message).getChildAt(0) as TextView
        // The markdown markers are stripped and :smile: becomes the emoji in the expected string,
        // while the URL stays as text carrying exactly one ClickableSpan.
        assertEquals("Bold \uD83D\uDE04 see https://example.com/a", tv.text.toString().trim())
        (tv.text as Spanned).getSpans(0, tv.length(), ClickableSpan::class.java).single().onClick(tv)
        tv.performLongClick()
        bubble(2).performClick()
        bubble(3).performClick()
        // Two quick taps on the file bubble record one onFileClick, and the tap after 500 ms
        // records a second, so a repeat tap within that window is dropped.
        bubble(4).performClick()
        bubble(4).performClick()
        idle(500)
        bubble(4).performClick()
        // A tap on the row outside the bubble reports onHideKeyboard.
        row(4).performClick()
        row(5).findViewById<View>(R.id.hc_article_button).performClick()
        val file = listOf("onFileClick", "https://s.io/f.pdf", null, "f.pdf")
        assertEquals(listOf(
            listOf("onLinkClick", "https://example.com/a", MESSAGE, 1), listOf("onMessageLongClick", "Anna", text),
            listOf("onLinkPreviewClick", "https://s.io/p", "S", "T", "D", "file:///i.png", PREVIEW, 2),
            listOf("onImageClick", "Anna", "file:///none.png", image), file, file,
            listOf("onHideKeyboard"), listOf("onArticleClick", article)
        ), calls)
        adapter.setLoading(false)
        // Once loading is off, the count is back to the six messages, so the loading row was the
        // only extra.
        assertEquals(6, adapter.itemCount)
    }

    @Test
    fun previewArrivingAfterRebindStaysWithItsMessage() {
        // The preview callbacks are parked so that one can arrive after the holder is rebound.
        holdPreviews = true
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val config = MessagesConfig().apply { applyTheme(HCChatAreaTheme()); setListener(listener) }
        // The holder comes straight from the config's factory, with no RecyclerView involved.
        val holder = config.factory.onCreateViewHolder(FrameLayout(activity), URL_PREVIEW_AGENT.viewTypeId()) as UrlPreviewViewHolder
        // Both messages share id 0 and differ only in URL, so only object identity tells them
        // apart.
        val (a, b) = listOf("https://s.io/p", "https://s.io/q").map { ChatMessage(0, null, it, URL_PREVIEW_AGENT, AGENT, 7, 1L) }
        holder.bind(a, false, MessagePosition.SINGLE)
        holder.bind(b, false, MessagePosition.SINGLE)
        // Fires the callback from the first bind; meta must land on a only, and the holder, now
        // showing b, keeps an empty title.
        heldPreviews.first()(meta)
        assertEquals(meta to null, a.linkPreview to b.linkPreview)
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.hc_text_url_preview_title).text.toString())
    }

    @Test
    fun mergeOrderRunsReadAndRemove() {
        val day = 86_400_000L
        // A fixed local midday is used, so the offsets below never cross midnight except for the
        // message one day back.
        val d = java.util.Calendar.getInstance().apply { set(2024, 0, 2, 12, 0) }.timeInMillis
        // A non-null agent makes a TEXT_AGENT message from that agent id, otherwise a customer
        // text; the time is d + t.
        fun msg(id: Int, t: Long, agent: Int? = null, uuid: String? = null, text: String = "m$id", deleted: Boolean = false) =
            ChatMessage(id, uuid, text, if (agent != null) TEXT_AGENT else TEXT_CUSTOMER, if (agent != null) AGENT else CUSTOMER,
                agent, d + t, isDeleted = deleted)
        val a = MessagesAdapter(RecyclerView(RuntimeEnvironment.getApplication()), false, MessagesConfig())
        var changes = 0
        a.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int) { changes++ }
        })
        fun rows() = (0 until a.itemCount).mapNotNull { a.getMessage(it) }
        a.setMessages(listOf(msg(8, 8, 8), msg(5, 5), msg(4, 4, 8), msg(3, 3, 7), msg(2, 2, 7), msg(1, 1, 7)))
        // A pending message with id -1 and uuid "u".
        a.updateMessages(listOf(msg(-1, 6, uuid = "u")))
        // The real id 6 with the same uuid replaces the pending one, and its duplicate collapses.
        // The deleted 8 is dropped and 5 is edited to "e".
        a.updateMessages(listOf(msg(6, 6, uuid = "u"), msg(6, 6, uuid = "u"), msg(8, 8, 8, deleted = true), msg(5, 5, text = "e")))
        // Message 7 shares time 6 with message 6 and still sorts ahead of it.
        a.updateMessages(listOf(msg(7, 6, 8)))
        // setMessages keeps the rows already present, so message 0 from the previous day is merged
        // in below them.
        a.setMessages(listOf(msg(0, -day, 7)))
        assertEquals(listOf(7, 6, 5, 4, 3, 2, 1, 0), rows().map { it.id })
        assertEquals("e", rows()[2].text)
        // Newest first: 7 is a lone agent-8 row, 6 and 5 form a customer run (LAST, FIRST), 4 is
        // alone, and 3, 2, 1 are agent 7. Message 0 is also agent 7 but sits on another day, so it
        // stands SINGLE.
        assertEquals("SINGLE LAST FIRST SINGLE LAST MIDDLE FIRST SINGLE", rows().joinToString(" ") { it.position.name })
        assertEquals(listOf(7, 5, 4, 1, 0), rows().filter { it.isFirstInGroup }.map { it.id })
        // Positions 6 and 7 hold messages 1 and 0, the oldest rows of each day, so no separator
        // rows are counted here.
        assertEquals(listOf(6, 7), (0 until a.itemCount).filter { a.isFirstOfDay(it) })

        changes = 0
        a.markRead(listOf(6, 5))
        assertEquals(listOf(6, 5), rows().filter { it.isRead }.map { it.id })
        // Marking read must notify a range change so bound rows redraw.
        assertTrue(changes > 0)
        a.removeMessages(listOf(7, 4))
        assertEquals(listOf(6, 5, 3, 2, 1, 0), rows().map { it.id })
    }

    /**
     * Moves the main looper's clock forward by ms and runs what falls due, which lets debounce
     * windows expire.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
}
