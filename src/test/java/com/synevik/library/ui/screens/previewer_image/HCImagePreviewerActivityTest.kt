/*
 * Opens HCImagePreviewerActivity with a PNG served by ChatServer. The first test checks the sender
 * name and date text, bar toggling on tap, that sharing hands over a chooser whose stream yields
 * the served bytes, and that a downward drag closes the screen after its animation. The second
 * test covers a missing model and a file the server does not have. Each test starts the server
 * itself, and close stops it and clears FileProvider's cached roots.
 */
package com.synevik.library.ui.screens.previewer_image

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import chatserver.ChatServer
import chatserver.pngBytes
import com.synevik.library.forgetFileProviderRoots
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import support.chat.sdk.R
import support.chat.sdk.ui.models.preview.PreviewArgs
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HCImagePreviewerActivityTest {
    private val server = ChatServer()

    @After
    fun close() {
        server.close()
        forgetFileProviderRoots()
    }

    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds, running due looper tasks, then asserts the condition, so a
        // timeout fails as an assertion.
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue(check())
    }

    @Test
    fun showsImageTogglesBarsSharesAndSwipesAway() {
        server.start()
        val png = pngBytes(320, 200)
        // A fixed local time whose formatted text is asserted on the date view below.
        val time = Calendar.getInstance().apply { set(2023, 10, 14, 9, 5) }.timeInMillis
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        HCImagePreviewerActivity.start(host, PreviewArgs.Builder().authorName("Anna Agent").time(time).single(true)
            .imageUrl(server.putFile("photo.png", "image/png", png)).build())
        // start only records the intent on the host, so the previewer is built from that recorded
        // intent.
        val preview = Robolectric.buildActivity(HCImagePreviewerActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val photo = preview.findViewById<ImageView>(R.id.photoView)
        // The drawable appears once the image has been fetched over HTTP.
        waitFor { photo.drawable != null }
        assertEquals("Anna Agent", preview.findViewById<TextView>(R.id.senderName).text)
        assertEquals("14 November 2023 at 09:05", preview.findViewById<TextView>(R.id.dateText).text)

        val bars = listOf(R.id.toolBar, R.id.bottomBar).map { preview.findViewById<View>(it) }
        // The first tap hides both bars (GONE) and the second shows them again; 300 ms lets the
        // animation finish.
        for (shown in listOf(View.GONE, View.VISIBLE)) {
            photo.performClick()
            idle(300)
            bars.forEach { assertEquals(shown, it.visibility) }
        }

        preview.findViewById<View>(R.id.actionShare).performClick()
        waitFor { shadowOf(preview).peekNextStartedActivity() != null }
        // Sharing starts a chooser, and the actual send intent rides inside it as EXTRA_INTENT.
        val send = shadowOf(preview).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must read back exactly the bytes the server served.
        assertArrayEquals(png, preview.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        val wrapper = photo.parent as View
        val h = wrapper.height.toFloat()
        // The drag goes from 0 to a quarter and then to 60% of the wrapper's height before
        // lifting, with events 100 ms apart.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to h / 4, MotionEvent.ACTION_MOVE to h * .6f,
            MotionEvent.ACTION_UP to h * .6f).forEachIndexed { i, (action, y) ->
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, i * 100L, action, 50f, y, 0))
        }
        // Finishing waits for the dismiss animation, so it is not immediate.
        assertFalse(preview.isFinishing)
        idle(500)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun missingModelOrFileShowsAnError() {
        val noModel = Robolectric.buildActivity(HCImagePreviewerActivity::class.java).setup().get()
        // An intent with no "model" extra gives the imageNotFound toast and finishes at once.
        assertEquals(noModel.getString(R.string.imageNotFound), ShadowToast.getTextOfLatestToast())
        assertTrue(noModel.isFinishing)

        // The URL points at a file the server never received.
        val args = PreviewArgs.Builder().imageUrl("${server.start()}files/gone.png").build()
        val preview = Robolectric.buildActivity(HCImagePreviewerActivity::class.java,
            Intent().putExtra("model", args)).setup().get()
        preview.findViewById<View>(R.id.actionShare).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == preview.getString(R.string.downloadFailed) }
        // A failed download shows a toast and starts no share activity.
        assertNull(shadowOf(preview).nextStartedActivity)
    }
}
