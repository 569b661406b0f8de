/*
 * All fields may be null; empty keeps only the address, which gives a preview with no text or
 * image.
 */
package linkpreview.model

/** What a page says about itself: title, description, image and site name. */
data class LinkMetadata(
    val url: String?,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val siteName: String?
) {
    companion object {
        fun empty(url: String?) = LinkMetadata(url, null, null, null, null)
    }
}
