/*
 * Loads link previews through VideoService from pages served by a local ChatServer. A stored page
 * is expected to yield its title, description, absolute image URL and site name. An unknown page
 * is expected to yield the 404 page's title and no image.
 */
package media.video

import chatserver.ChatServer
import com.synevik.library.repository.waitFor
import linkpreview.model.LinkMetadata
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VideoServiceTest {
    @Test
    fun readsThePageOrGivesNotFound() = ChatServer().use { server ->
        val base = server.start()
        server.putFile("p.png", "image/png", byteArrayOf(1))
        val page = server.putPage("rel", "Q&A <2>", "p.png", "notes").removePrefix("http://")
        val got = CopyOnWriteArrayList<LinkMetadata>()
        VideoService(OkHttpClient()).run {
            loadPreview(page) { got += it }
            loadPreview("${base}pages/none") { got += it }
        }
        waitFor { got.size == 2 }
        val found = got.first { it.url == page }
        assertEquals(listOf("Q&A <2>", "notes", "${base}files/p.png", "Stand-in pages"),
            listOf(found.title, found.description, found.imageUrl, found.siteName))
        assertEquals(listOf("Not found", null), got.first { it != found }.run { listOf(title, imageUrl) })
    }
}
