/*
 * Tests standalone extension helpers under Robolectric with native graphics, so bitmaps hold real
 * pixels. It covers attachment labels and MIME guesses, retryIO's delays, JSON and HTTP error
 * helpers, bitmap drawing, image loading from a running chat server, article fragment navigation,
 * and event and state broadcasts.
 */
package app.extensions

import android.content.Context
import android.graphics.Color
import android.widget.*
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import app.kb.article.*
import chatserver.*
import com.google.gson.JsonParser
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.core.options.design.HCNotificationsTheme.HcNotificationTheme
import com.synevik.library.utils.views.fab_down.*
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import retrofit2.*
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtensionsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun labelsAndMimeTypes() {
        // Known extensions map to a labelled kind. A bare name without a dot and an unknown
        // extension come back unchanged, and the extension argument alone is enough to get a
        // label.
        assertEquals(listOf("🖼️ Image", "png", "📎 File", "🎞 Audio", "x.bin", "🖼️ Image"),
            listOf("a.png", "png", "doc.pdf", "v.mp3", "x.bin").map { labelAttachment(context, it) } + labelAttachment(context, extension = "jpg"))
        assertEquals(listOf("image/*", "image/*", "file/*"), listOf("https://h/a.PNG", "![a](http://h/b.jpg)", "r.pdf").map { it.getMimeType() })
    }

    @Test
    fun retryIOWaitsLongerThenGivesUp() = runBlocking {
        val at = mutableListOf<Long>()
        // Fails twice and succeeds on the third attempt. The timestamps show at least 500 ms
        // before the second attempt and at least 1000 ms before the third.
        assertEquals(3, retryIO(3) { at += System.nanoTime() / 1_000_000; if (at.size < 3) throw IOException(); at.size })
        assertTrue(at[1] - at[0] >= 500 && at[2] - at[1] >= 1000)
        // When all three attempts fail, the IOException escapes.
        assertThrows(IOException::class.java) { runBlocking { retryIO(3, 1, 1) { at += 0; throw IOException() } } }
        // A non-IO exception is not retried and escapes after one attempt.
        assertThrows(IllegalStateException::class.java) { runBlocking { retryIO { at += 0; error("") } } }
        // 3 + 3 + 1 = 7 recorded calls, which confirms the single attempt for the
        // IllegalStateException.
        assertEquals(7, at.size)
    }

    @Test
    fun jsonAndHttpErrors() {
        val json = JsonParser.parseString("""{"a":12,"b":"12","c":"12.5","d":null}""").asJsonObject
        // Only a JSON int or an integer string is parsed. A decimal string, JSON null and a
        // missing key all give null.
        assertEquals(listOf(12, 12, null, null, null), "abcde".map { json.getIntegerOrNull("$it") })
        val errors = listOf(400, 401, 403, 404).map { HttpException(Response.error<Any>(it, "".toResponseBody())) } + IOException()
        // 401 and 403 both count as unauthorized; a plain IOException counts as neither kind of
        // error.
        assertEquals(listOf(false, true, true, false, false), errors.map { it.isUnauthorized() })
        assertEquals(listOf(true, false, false, true, false), errors.map { it.isBadRequestOrNotFound() })
    }

    @Test
    fun bitmapsAndSizes() {
        // 150 equals 200 × 300 / 400.
        assertEquals(150, 400f.scaleToAspect(300f, 200))
        val text = "404".createTextBitmap(Color.BLACK, Color.GRAY, 270, 270)
        // The corner pixel is background, and some pixel along the middle row, y 135, has the text
        // colour.
        assertEquals(listOf(Color.GRAY, true), listOf(text.getPixel(0, 0), (0 until 270).any { text.getPixel(it, 135) == Color.BLACK }))
        // Builds the same placeholder once with a theme colour and once without one.
        val (themed, plain) = listOf(Color.BLUE, null).map { createPlaceholderBitmap(context, Color.RED, "AB", HcNotificationTheme(it)) }
        // The themed bitmap is 200 px tall, and its corner pixel is 0, fully transparent.
        assertEquals(listOf(200, 0), listOf(themed.height, themed.getPixel(2, 2)))
        // Near the top centre the themed bitmap is blue, while the unthemed one shows the red
        // passed in.
        assertTrue(Color.blue(themed.getPixel(100, 4)) > 200 && Color.red(plain.getPixel(100, 4)) > 200)
    }

    /**
     * Loads a PNG, an SVG and a missing path into callbacks, then loads images into three views.
     * It polls the main looper for up to ten seconds, because the results arrive asynchronously.
     */
    @Test
    fun imageLoading() = ChatServer().use { server ->
        server.start()
        val url = server.putFile("a.png", "image/png", pngBytes(40, 20))
        val svg = server.putFile("a.svg", "image/svg+xml", """<svg xmlns="http://www.w3.org/2000/svg" width="30" height="10"/>""".toByteArray())
        SyneVik.init(context, server.url)
        val results = mutableListOf<String>()
        loadDrawable(context, url, { results += "ok ${it.intrinsicWidth}" }, { results += "error" })
        loadDrawable(context, svg, { results += "ok svg" }, { results += "error" })
        // Appending x makes a path the server does not have, so the error callback fires.
        loadDrawable(context, "${url}x", { results += "ok" }, { results += "error" })
        val a = activity()
        val (resized, missing) = List(2) { AppCompatImageView(a) }
        val views = listOf(resized, missing, ImageView(a))
        a.setContentView(LinearLayout(a).apply { views.forEach { addView(it, 200, -2) } })
        resized.loadImageOrPlaceholder(url)
        // A content Uri that cannot be resolved leaves a placeholder drawable 48 wide.
        missing.loadImageOrPlaceholder("content://nowhere/x")
        views[2].loadImage(url)
        val widths = { views.map { it.drawable?.intrinsicWidth } }
        val end = System.currentTimeMillis() + 10_000
        while ((results.size < 3 || widths() != listOf(40, 48, 40)) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(0)
        }
        // resized's height becomes 100: a 200-wide view showing a 40×20 image keeps the 2:1 ratio,
        // since 200 × 20 / 40 = 100.
        assertEquals(listOf("error", "ok 40", "ok svg", 100, 40, 48, 40), results.sorted() + resized.layoutParams.height + widths())
    }

    @Test
    fun articleSheetAndFragments() {
        val host = Fragment(R.layout.hc_article)
        activity().supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        // The host view's id is set to 7, the same value passed as the first argument to
        // showArticle.
        host.requireView().id = 7
        host.showArticle(7, 5, "ignored")
        host.showArticle(7, 6)
        val child = host.childFragmentManager
        child.executePendingTransactions()
        // Two calls leave two back stack entries, and the fragment found by tag is the latest one,
        // article 6.
        assertEquals(listOf(6, 2, "HcKbArticleFragment"), listOf(child.findFragmentByTag<ArticleFragment>("HcKbArticleFragment").articleId, child.backStackEntryCount, child.getTagOrEmpty()))
        // removeAllFragments empties the back stack, and the tag helper then returns an empty
        // string.
        child.removeAllFragments()
        child.executePendingTransactions()
        assertEquals(listOf(0, ""), listOf(child.backStackEntryCount, child.getTagOrEmpty()))
    }

    @Test
    fun eventsAndStates() {
        (null as Context?).sendEvent(SyneVik.Event.CHAT_CREATED)
        // sendEvent on a null context produces no broadcast, so exactly two intents are
        // destructured below.
        context.sendEvent(SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.CHAT, mapOf("k" to "v"))
        context.sendState(SyneVik.State.INITIALIZED)
        val (event, state) = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        // The data map arrives as a HashMap under HC_EVENT_DATA, and the state goes out as a
        // separate HC_STATE broadcast.
        assertEquals(listOf("HC_EVENTS", SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.CHAT, hashMapOf("k" to "v"), "HC_STATE", SyneVik.State.INITIALIZED),
            listOf(event.action) + listOf("HC_EVENT_TYPE", "HC_SCREEN_TYPE", "HC_EVENT_DATA").map { event.getSerializableExtra(it) }
                + state.action + state.getSerializableExtra("HC_STATE_TYPE"))
    }
}
