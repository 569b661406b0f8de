/*
 * A short-lived activity with no layout that launches the system image chooser, copies the chosen
 * images off the main thread and answers its caller. onCreate starts pick only on first creation.
 * onActivityResult collects up to the maximum count of Uris, a worker thread turns them into file
 * paths, and answer runs back on the main thread to set the result and finish. Cancelling, an
 * empty selection or no readable image all end in RESULT_CANCELED.
 */
package app.imagepicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Toast
import support.chat.sdk.R
import java.io.File
import java.io.IOException

/**
 * Lets the user pick up to EXTRA_MAX_COUNT images with the system's content picker, copies them into
 * cacheDir/picked and answers with their paths in [ImagePicker.EXTRA_SELECTED_PHOTOS].
 */
class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the activity is created with it.
        setTheme(intent.getIntExtra(EXTRA_THEME, R.style.image_picker_theme))
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity was recreated after already launching the chooser,
        // so pick is not called a second time.
        if (savedInstanceState == null) pick()
    }

    private fun pick() {
        val multiple = intent.getIntExtra(EXTRA_MAX_COUNT, 1) > 1
        val getContent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        val openDocument = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        // GET_CONTENT is preferred; OPEN_DOCUMENT is used only when nothing resolves GET_CONTENT.
        val pickIntent = if (getContent.resolveActivity(packageManager) != null) getContent else openDocument
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.image_picker_title)), REQUEST_PICK)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.image_picker_failed, Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        val uris = if (resultCode == RESULT_OK) pickedUris(data) else emptyList()
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // The handler is bound to the main looper, so answer runs on the main thread after the
        // copy finishes.
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Uris that fail to copy are dropped, so paths can be shorter than uris; if every copy
            // fails, answer reports failure.
            val paths = uris.mapNotNull { copyToCache(it) }
            main.post { answer(paths) }
        }.start()
    }

    private fun answer(paths: List<String>) {
        if (paths.isEmpty()) {
            Toast.makeText(this, R.string.image_picker_failed, Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putStringArrayListExtra(ImagePicker.EXTRA_SELECTED_PHOTOS, ArrayList(paths)))
        }
        finish()
    }

    private fun pickedUris(data: Intent?): List<Uri> {
        data ?: return emptyList()
        val clip = data.clipData
        val uris = if (clip != null) {
            (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        } else {
            listOfNotNull(data.data)
        }
        // A picker that ignores the limit is trimmed here: five picks with a maximum of 3 keep the
        // first three.
        return uris.take(intent.getIntExtra(EXTRA_MAX_COUNT, 1))
    }

    /** A file path for [uri]: a file Uri as it is, a content Uri copied into cacheDir/picked. Null if unreadable. */
    private fun copyToCache(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return try {
            val input = contentResolver.openInputStream(uri) ?: return null
            val dir = File(cacheDir, "picked").apply { mkdirs() }
            // The millisecond prefix keeps same-named files from different picks apart in the
            // shared folder.
            val file = File(dir, "${System.currentTimeMillis()}_${displayName(uri)}")
            // use closes both streams even when copyTo throws.
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file.absolutePath
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    private fun displayName(uri: Uri): String {
        val name = try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: RuntimeException) {
            null
        }
        // Characters not allowed in file names become underscores, so a/b:c.png becomes a_b_c.png;
        // without a display name, the last path segment or image.jpg is used.
        return (name ?: uri.lastPathSegment ?: "image.jpg").replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    companion object {
        const val EXTRA_MAX_COUNT = "MAX_COUNT"
        const val EXTRA_THEME = "THEME"
        private const val REQUEST_PICK = 1
    }
}
