/*
 * Wraps a content or file Uri and works out its name, MIME type and size lazily, each on first
 * read and then cached. File and scheme-less Uris are read straight from the File; any other
 * scheme goes through the ContentResolver, using query for the OpenableColumns values. Every
 * lookup turns its failures into null or -1, so each property falls back to its next source
 * instead of throwing. Only the application context is kept.
 */
package app.attachments

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection

/** A local file picked or shared for sending: a content or file Uri. */
class Attachment(context: Context, val uri: Uri) {

    /**
     * The path becomes a file Uri, so the file property later resolves back to this same path.
     */
    constructor(context: Context, path: String) : this(context, Uri.fromFile(File(path)))

    private val context = context.applicationContext

    /**
     * Non-null only for file or scheme-less Uris; a content Uri gives null, which sends name, size
     * and readBytes to the resolver instead.
     */
    private val file: File?
        get() = if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) uri.path?.let { File(it) } else null

    val name: String? by lazy {
        // Tried in order: the File's name, the provider's display name, then the Uri's last path
        // segment.
        file?.name ?: query(OpenableColumns.DISPLAY_NAME)?.toString() ?: uri.lastPathSegment
    }

    val mimeType: String? by lazy {
        (if (file == null) runCatching { this.context.contentResolver.getType(uri) }.getOrNull() else null)
            ?: name?.let { name ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                    ?: URLConnection.guessContentTypeFromName(name)
            }
    }

    /** Size in bytes, -1 when unknown. */
    val size: Long by lazy {
        // The elvis only applies when file is null, so a missing local file gives -1 and is never
        // looked up through the resolver; SIZE comes back from query as a Long, which is what the
        // cast expects.
        file?.let { if (it.exists()) it.length() else -1L }
            ?: (query(OpenableColumns.SIZE) as? Long) ?: -1L
    }

    /** The content, or null when it cannot be read. */
    fun readBytes(): ByteArray? = try {
        // Any exception, such as a missing file, a denied permission or a closed provider, yields
        // null; use closes the stream.
        file?.readBytes() ?: context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        null
    }

    private fun query(column: String): Any? = try {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(column)
            // Only the first row is read; an absent column, an empty cursor or a null value all
            // give null.
            if (index < 0 || !cursor.moveToFirst() || cursor.isNull(index)) null
            else if (column == OpenableColumns.SIZE) cursor.getLong(index) else cursor.getString(index)
        }
    } catch (e: Exception) {
        null
    }
}
