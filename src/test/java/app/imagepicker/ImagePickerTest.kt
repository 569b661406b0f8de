/*
 * Runs the image picker across both activities. A host fragment starts the picker through the
 * builder, the picker activity receives a content Uri from its own chooser, copies it to a file
 * and finishes, and its result is fed back to the host. The check is that the returned path is a
 * readable file with the same bytes.
 */
package app.imagepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.synevik.library.core.Callback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {
    /**
     * Stores the request code and the data, with the data dropped unless the result was RESULT_OK.
     */
    class Host : Fragment() {
        var answer: Pair<Int, Intent?>? = null

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            answer = requestCode to data.takeIf { resultCode == Activity.RESULT_OK }
        }
    }

    @Test
    fun pickedContentComesBackAsReadableFilePath() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Host()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        var opened = false
        // onSuccess must report true by the time start returns, which the assert right after
        // checks.
        ImagePicker.builder().maxCount(1).start(host, object : Callback<Boolean> {
            override fun onSuccess(data: Boolean) { opened = data }
            override fun onError(message: String) = fail(message)
        })
        assertTrue(opened)
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker is built from the intent the host started, so it sees the builder's extras.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, open).setup().get()
        val uri = Uri.parse("content://photos/image/7")
        val bytes = byteArrayOf(1, 2, 3)
        // Registering the stream makes the content Uri readable through the picker's resolver.
        shadowOf(picker.contentResolver).registerInputStream(uri, bytes.inputStream())
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        val end = System.currentTimeMillis() + 10_000
        // Copying is asynchronous, so the main looper is idled until the picker finishes or ten
        // seconds pass.
        while (!picker.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(getMainLooper()).idle() }
        shadowOf(activity).receiveResult(open, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        val (code, data) = host.answer!!
        assertEquals(233, code)
        // The single path points at a copy holding the same three bytes, not at the content Uri.
        assertArrayEquals(bytes, File(data!!.getStringArrayListExtra("SELECTED_PHOTOS")!!.single()).readBytes())
    }
}
