/*
 * Each constant's ordinal doubles as the RecyclerView view type, and fromInt maps back from it.
 * The predicates group the customer and agent pair of each bubble kind, and of picks a kind from a
 * message's content. Reordering or inserting constants changes every view type id after that
 * point.
 */
package app.core.model.message

/** Row type of the message list; each bubble kind has a customer and an agent value. */
enum class MessageType {
    NONE,
    DATE,
    TEXT_CUSTOMER,
    TEXT_AGENT,
    URL_PREVIEW_CUSTOMER,
    URL_PREVIEW_AGENT,
    IMAGE_CUSTOMER,
    IMAGE_AGENT,
    FILE_CUSTOMER,
    FILE_AGENT,
    ARTICLE_CUSTOMER,
    ARTICLE_AGENT;

    /**
     * Depends on the naming of the constants: only names ending in "_AGENT" count, so renaming a
     * constant changes this result.
     */
    val isAgent: Boolean
        get() = name.endsWith("_AGENT")
    /**
     * Always false, since none of these constants is a system row.
     */
    val isSystem: Boolean
        get() = false
    /**
     * NONE and DATE draw no bubble.
     */
    val hasBubble: Boolean
        get() = this != NONE && this != DATE
    val isDate: Boolean
        get() = this == DATE
    val isText: Boolean
        get() = this == TEXT_CUSTOMER || this == TEXT_AGENT
    val isUrlPreview: Boolean
        get() = this == URL_PREVIEW_CUSTOMER || this == URL_PREVIEW_AGENT
    val isImage: Boolean
        get() = this == IMAGE_CUSTOMER || this == IMAGE_AGENT
    val isFile: Boolean
        get() = this == FILE_CUSTOMER || this == FILE_AGENT
    val isArticle: Boolean
        get() = this == ARTICLE_CUSTOMER || this == ARTICLE_AGENT

    /**
     * Declaration order decides the id: NONE is 0, DATE is 1, TEXT_CUSTOMER is 2 and TEXT_AGENT is
     * 3.
     */
    fun viewTypeId(): Int = ordinal

    companion object {
        private val singleUrl = Regex("^(https?://|www\\.)\\S+$", RegexOption.IGNORE_CASE)

        /**
         * fromInt(3) gives TEXT_AGENT; -1 or 99 gives NONE.
         */
        fun fromInt(value: Int): MessageType = values().getOrElse(value) { NONE }

        /**
         * An article wins over a file, a file over text; a text that is one URL and nothing else
         * is a URL preview.
         */
        internal fun of(isAgent: Boolean, text: String?, mimeType: String?, hasFile: Boolean, hasArticle: Boolean): MessageType =
            when {
                hasArticle -> if (isAgent) ARTICLE_AGENT else ARTICLE_CUSTOMER
                // A row is an image only when it has both a file and an image/ MIME type; a file
                // with a null type becomes FILE_*.
                hasFile && mimeType?.startsWith("image/") == true -> if (isAgent) IMAGE_AGENT else IMAGE_CUSTOMER
                hasFile -> if (isAgent) FILE_AGENT else FILE_CUSTOMER
                text != null && singleUrl.matches(text.trim()) -> if (isAgent) URL_PREVIEW_AGENT else URL_PREVIEW_CUSTOMER
                else -> if (isAgent) TEXT_AGENT else TEXT_CUSTOMER
            }
    }
}
