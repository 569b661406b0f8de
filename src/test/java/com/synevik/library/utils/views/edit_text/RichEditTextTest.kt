/*
 * Feeds keyboard content into RichEditText through its input connection and records what its
 * listener reports. The same GIF is committed twice, once without a link and once with one. The
 * asserts show that the first becomes an image insert, reported as name and URI, and the second
 * becomes only a link insert.
 */
package com.synevik.library.utils.views.edit_text

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.EditorInfo
import androidx.core.view.inputmethod.*
import app.attachments.Attachment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.synevik.library.utils.views.fab_down.activity
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RichEditTextTest {
    @Test
    fun keyboardImageOrLink() {
        val input = RichEditText(activity())
        val got = mutableListOf<String>()
        input.listener = object : RichEditText.Listener {
            override fun onLinkInserted(link: String) { got += link }
            override fun onImageInserted(attachment: Attachment) { got += attachment.name + " " + attachment.uri }
        }
        val info = EditorInfo()
        // The connection must be created from info, because commitContent is checked against the
        // same EditorInfo.
        val connection = input.onCreateInputConnection(info)!!
        for (link in listOf(null, Uri.parse("http://l"))) InputConnectionCompat.commitContent(connection, info,
            InputContentInfoCompat(Uri.parse("content://k/c.gif"), ClipDescription("cat", arrayOf("image/gif")), link), 0, null)
        // When a link is present only the link is reported, not the image.
        assertEquals(listOf("c.gif content://k/c.gif", "http://l"), got)
    }
}
