/*
 * Tests the chat view helpers on their own under Robolectric: markdown with emoji shortcodes,
 * detection of taps on a link, regex splitting of text into typed segments, the names and expiry
 * of the typing indicator, and the debounced typing watcher. Tests that depend on time advance the
 * main looper with idle and assert the full sequence of callbacks.
 */
package app.chat.view

import android.text.*
import android.view.MotionEvent
import android.widget.*
import app.data.message.MessageType.*
import com.synevik.library.repository.models.socket.TypingUser
import com.synevik.library.utils.views.fab_down.*
import io.noties.markwon.core.spans.StrongEmphasisSpan
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.chat.view"])
class ChatViewTest {
    private val ctx = activity()
    private val style = LinkStyle.Builder().build()

    @Test
    fun markdownAndShortcodes() {
        // Text that is only a shortcode renders as the emoji and counts as empty text, while any
        // other words make it non-empty.
        val lone = MarkdownView(ctx, style, ":smile:")
        assertEquals("😄" to true, lone.plainText.toString() to lone.isEmptyText)
        assertFalse(MarkdownView(ctx, style, "hi :smile:").isEmptyText)
        // With a target view given, calling refresh twice still leaves the text counted as empty.
        assertTrue(MarkdownView(ctx, style, ":smile:", TextView(ctx)).apply { refresh(); refresh() }.isEmptyText)
        val row = TextView(ctx)
        // Bold markdown becomes a span over the first two characters with the asterisks removed,
        // the shortcode is replaced inline, and the line break survives.
        MarkdownView(ctx, style, "**hi** :smile:\nthere", row).refresh()
        assertEquals("hi 😄\nthere", row.text.toString())
        assertEquals(1, (row.text as Spanned).getSpans(0, 2, StrongEmphasisSpan::class.java).size)
    }

    @Test
    fun tapOnALinkReportsItsText() {
        val view = TextView(ctx).apply { text = "ok\ncall 123" }
        ctx.setContentView(view)
        val taps = mutableListOf<String>()
        LinkifyHelper().addPatternWithColor(Pattern.compile("\\d+"), 0, object : LinkifyHelper.LinkClickListener {
            override fun onLinkClick(text: String) { taps += text }
        }).linkifyTo(view)
        idle(0)
        // Taps the second line twice. The first tap is at the x of character 9, which falls inside
        // 123 in "ok\ncall 123"; the second is at the far right, past the end of the text. Only
        // the first tap may report a link.
        for (x in listOf(view.totalPaddingLeft + view.layout.getPrimaryHorizontal(9), view.width - 1f))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, view.totalPaddingTop + view.layout.getLineTop(1) + 1f, 0))
        assertEquals(listOf("123"), taps)
    }

    @Test
    fun classifierSegments() {
        // The link pattern must end on a word character, so the trailing ! stays in a NONE
        // segment. Text between matches is kept as its own segment rather than dropped.
        assertEquals(listOf("see " to NONE, "http://a.b" to LINK, " now " to NONE, "http://c.d" to LINK, "!" to NONE),
            PatternClassifier().addRule(Pattern.compile("https?://\\S+\\w"), LINK).classify("see http://a.b now http://c.d!").map { it.text to it.type })
        // A single non-matching character between two matches forms its own segment.
        assertEquals(listOf("12", "n", "34"), PatternClassifier().addRule(Pattern.compile("\\d+"), LINK).classify("12n34").map { it.text })
    }

    @Test
    fun typingIndicatorNamesAndExpiry() {
        val texts = mutableListOf<String?>()
        val indicator = TypingIndicator(ctx, object : TypingIndicator.TypingTextListener {
            override fun onTextUpdated(text: SpannableString?) { texts += text?.toString() }
        })
        // Id 9 is ignored, so its typing produces no text at all.
        indicator.addIgnoredIds(9)
        indicator.onUserTyping(TypingUser(9, "Me"))
        indicator.onUserTyping(TypingUser(1, "Ann Lee"))
        // Only the first word of a typist's name is shown, and two typists are joined with a
        // comma.
        idle(1000)
        indicator.onUserTyping(TypingUser(2, "Bob"))
        idle(2000)
        // Typing expires after a delay in (1000, 2000] ms. The first typist is still listed when
        // the second arrives at 1000, and both are gone by 3000, which yields the single-name text
        // and then null.
        assertEquals(listOf("Ann is typing…", "Ann, Bob are typing…", "Bob is typing…", null), texts)
    }

    @Test
    fun typingWatcher() {
        val events = mutableListOf<String>()
        val input = EditText(ctx)
        input.addTextChangedListener(DebouncedTextWatcher(listener = object : DebouncedTextWatcher.DebounceListener {
            override fun onTypingRefresh(isTyping: Boolean) { events += "typing $isTyping" }
            override fun onEmptyChanged(isEmpty: Boolean) { events += "empty $isEmpty" }
        }))
        for (i in 1..5) {
            input.setText("abcde".take(i))
            idle(400)
        }
        idle(700)
        input.setText("")
        // Five edits 400 ms apart are followed by 700 ms of quiet and then a clear. The list fixes
        // the exact number and order of empty and typing callbacks for that timing.
        assertEquals(listOf("empty false", "typing true", "empty true", "typing true", "typing false", "empty false"), events)
    }
}
