/*
 * Builds avatar models and sorts file names into document kinds by their extension.
 */
package com.synevik.library.utils.avatar

/** Avatar models for rows, and the file kinds that get a document icon instead of a preview. */
object AvatarFactory {

    /** What an avatar shows: an image [url] of the given [type] (0 = a person). */
    class Avatar(val type: Int, val url: String?)

    /**
     * Holds lower-case entries only; getFileType lower-cases the extension before looking it up.
     */
    private val documentExtensions = setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt", "csv",
        "zip", "rar", "7z", "tar", "gz"
    )

    /**
     * A blank or empty url becomes null, so callers only need to check for null.
     */
    fun create(type: Int, url: String?): Avatar = Avatar(type, url?.takeIf { it.isNotBlank() })

    /** The lower-case extension of a document or archive name, or null (images, audio, others). */
    fun getFileType(name: String): String? {
        val extension = name.substringAfterLast('.', "").lowercase()
        // Example: "Report.PDF" gives "pdf", while "photo.jpg" and "README" give null.
        return extension.takeIf { name.contains('.') && it in documentExtensions }
    }
}
