package app.extensions

import android.content.Context
import com.synevik.library.R
import com.synevik.library.utils.avatar.AvatarFactory
import com.media.file.utils.isAudio

internal fun labelAttachment(
    context: Context,
    name: String = "",
    mimeType: String? = "",
    extension: String = ""
): String {
    // Order matters: image checks win over file type, and file type over audio, so a name matching
    // several gets the first label.
    return when {
        // Needs at least one character before the extension at the end of the name, so a bare
        // "png" name does not match here.
        Regex(".+\\.(png|jpg|jpeg|gif|svg)$").containsMatchIn(name)
                || Regex("(png|jpg|jpeg|gif|svg)").containsMatchIn(extension)
                || mimeType == "image" -> {
            "\uD83D\uDDBC\uFE0F" + " " + context.getString(R.string.attachment_image)
        }

        // Reached only when no image rule matched. mimeType is compared with the exact words
        // "image" and "file", so a full type such as "image/png" does not match either of those
        // checks.
        AvatarFactory.getFileType(name) != null || mimeType == "file" -> {
            "\uD83D\uDCCE" + " " + context.getString(R.string.attachment_file)
        }

        // Reached only when neither the image rules nor the file rules matched.
        name.isAudio() -> {
            "\uD83C\uDF9E" + " " + context.getString(R.string.attachment_audio)
        }
        else -> {
            // Unrecognised attachments fall back to the raw name, which is empty by default.
            name
        }
    }
}

internal fun String.getMimeType(): String {
    return this.lowercase().let {
        val regex =
            Regex("(?:\\!\\[[\\w ]*\\][\\(]?)?((?:http[s]?:\\/\\/)?[\\S]+\\.(?:png|jpg|jpeg|gif|svg))[\\)]?[\\S]*")

        if (regex.find(it) != null) {
            "image/*"
        } else {
            "file/*"
        }
    }
}
