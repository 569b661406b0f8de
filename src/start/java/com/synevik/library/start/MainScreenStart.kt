/*
 * Runs once under Robolectric. It starts a local chat server, points the SDK at it, and creates a
 * customer and a chat seeded with one customer message and five agent messages. It then opens
 * MainScreen on that chat, waits for the list to fill, saves a screenshot and prints each visible
 * row's text.
 */
package com.synevik.library.start

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import chatserver.ArticleRef
import chatserver.ChatServer
import chatserver.pngBytes
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.repository.Repository
import com.synevik.library.ui.screens.main.MainScreen
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (run by the README's command, not part of the test suite): the chat server stand-in with one chat,
 * the SDK pointed at it, MainScreen opened on that chat; writes target/screens/MainScreen.png and prints the list.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainScreenStart {

    @Test
    fun run() {
        val server = ChatServer()
        val url = server.start()
        val app: Application = RuntimeEnvironment.getApplication()
        SyneVik.init(app, url)
        // The customer is created through the SDK's repository taken from Koin; its token
        // authorises the chat and the message posted below.
        val customer = runBlocking { GlobalContext.get().get<Repository>().createCustomer(null) }
        val chatId = server.createChat(customer.token)
        // Files and a page are stored before the messages that refer to them, so the link preview,
        // image and file rows can load.
        server.putFile("photo.png", "image/png", pngBytes(320, 200, 0x3366CC))
        server.putFile("report.pdf", "application/pdf", "%PDF-1.4 report".toByteArray())
        server.putPage("release", "Release notes 2.0", "photo.png", "What is new in this release")
        // The customer's message is posted straight over HTTP with the bearer token, outside the
        // SDK; the response is only closed.
        OkHttpClient().newCall(Request.Builder().url("${url}chats/$chatId/messages")
            .header("Authorization", "Bearer ${customer.token}")
            .post("""{"uuid":"start-1","text":"Hi, I need help with my order"}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().close()
        server.agentMessage(chatId, "Hello! **Sure**, I can help :smile: Write to help@example.com")
        server.agentMessage(chatId, "${url}pages/release")
        server.agentMessage(chatId, file = "photo.png")
        server.agentMessage(chatId, file = "report.pdf")
        server.agentMessage(chatId, "How to track an order", article = ArticleRef(7, "${url}pages/release", "How to track an order"))

        val controller = Robolectric.buildActivity(MainScreen::class.java,
            Intent(app, MainScreen::class.java).putExtra("chat_id", chatId)).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.messagesList)
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s until the adapter has 6 rows (one customer and five agent
        // messages). It drains the main looper every 50 ms, because Robolectric runs posted work
        // only when idled.
        while (System.currentTimeMillis() < end && (list.adapter?.itemCount ?: 0) < 6) idle(50)
        // About 2 more seconds (40 × 50 ms) for images and previews to settle.
        repeat(40) { idle(50) }

        val out = File("target/screens/MainScreen.png").absoluteFile
        val root = activity.window.decorView
        // NATIVE graphics mode lets drawing the decor view produce real pixels: 411×891 dp at
        // xhdpi gives about 822 × 1782 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
        println("message list of chat $chatId (${list.adapter?.itemCount} rows, newest first):")
        // Only attached children are printed, so rows scrolled out of view are missing even though
        // itemCount counts them.
        for (i in 0 until list.childCount) println("  - " + texts(list.getChildAt(i)).joinToString(" | "))
        controller.pause().stop().destroy()
        server.close()
    }

    private fun idle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects non-blank text from visible views, depth first; a hidden group hides everything it
     * contains.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
