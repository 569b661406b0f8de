/*
 * One list row, built in one of three ways: from a pending OutgoingMessage (status 2, with its
 * local attachment), from a server NMessage (status taken from failed, text falling back to the
 * article title), or from a socket edit that carries only an id and text. Each way picks kind
 * through MessageType.of, and a server message also gets a LinkData source derived from that kind.
 * withEdit keeps the old kind unless the row is text or a URL preview, because an edit's kind
 * comes from its text alone; an edited image row stays IMAGE_*, and a text row edited to a single
 * URL becomes URL_PREVIEW_AGENT.
 */
package app.core.model.message

import app.attachments.Attachment
import app.data.message.classifyParts
import com.synevik.library.repository.chat.messages.model.OutgoingMessage
import com.synevik.library.repository.models.remote.messages.NMessage
import com.synevik.library.repository.models.socket.new_api.MessageSocketEdit
import linkpreview.model.LinkMetadata
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row of the message list. A pending message and the server's answer for it share [uuid].
 * [status]: 0 error, 1 sent, 2 pending.
 */
class ChatMessage(
    var id: Int = 0,
    val uuid: String? = null,
    val text: String? = null,
    val kind: MessageType = MessageType.NONE,
    val sender: Sender = Sender.SYSTEM,
    val senderId: Int? = null,
    val timestamp: Long = 0L,
    val status: Int = 1,
    var isRead: Boolean = false,
    val isHighlighted: Boolean = false,
    val isUpdated: Boolean = false,
    val fileUrl: String? = null,
    val attachment: Attachment? = null,
    val fileInfo: FileInfo? = null,
    val article: Article? = null,
    val source: LinkData? = null,
    val scenario: Int? = null,
    var isDeleted: Boolean = false
) {

    /**
     * SYSTEM is the only sender with isHidden set.
     */
    enum class Sender(val isHidden: Boolean = false) { CUSTOMER, AGENT, SYSTEM(true) }

    class Article(val id: Int, val url: String?, val title: String?)

    /**
     * size holds text that is already formatted, such as "1.5 KB", and not a byte count.
     */
    class FileInfo(val name: String?, val extension: String?, val size: String?, val previewUrl: String?)

    class LinkData(val type: Source?, val id: Int?) {
        enum class Source { MESSAGE, PREVIEW, ARTICLE }
    }

    class Scenario {
        class Step
    }

    /**
     * These layout fields are set after construction and are not constructor parameters, so a row
     * made by withEdit starts again with false, SINGLE and null.
     */
    var isFirstInGroup: Boolean = false
    var position: MessagePosition = MessagePosition.SINGLE
    var linkPreview: LinkMetadata? = null

    /**
     * Only CUSTOMER counts as outgoing; SYSTEM rows do not.
     */
    val isOutgoing: Boolean
        get() = sender == Sender.CUSTOMER

    /**
     * A timestamp of zero or less gives null; a new formatter is built on every read, using the
     * device's locale and time zone.
     */
    val timeText: String?
        get() = if (timestamp > 0) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp)) else null

    /**
     * Parsed again on every read; null for null or blank text.
     */
    val parts
        get() = classifyParts(text)

    /** A pending customer message. */
    constructor(message: OutgoingMessage) : this(
        id = message.id,
        uuid = message.uuid,
        text = message.text,
        kind = MessageType.of(false, message.text, message.attachment?.mimeType, message.attachment != null, false),
        sender = Sender.CUSTOMER,
        timestamp = message.createdAt,
        status = 2,
        attachment = message.attachment,
        fileInfo = message.attachment?.let {
            // A pending file has no preview URL, and an unknown size of -1 is shown as "0 B".
            FileInfo(it.name, extensionOf(it.name), formatSize(it.size), null)
        }
    )

    /** A message from the server; [NMessage.failed] marks a send that did not go through. */
    constructor(message: NMessage) : this(
        id = message.id,
        uuid = message.uuid,
        text = message.getText() ?: message.article?.title,
        kind = kindOf(message),
        sender = if (message.isMessageFromAgent()) Sender.AGENT else Sender.CUSTOMER,
        senderId = message.getAgent(),
        timestamp = message.createdAt,
        status = if (message.failed) 0 else 1,
        isRead = message.read,
        isUpdated = message.edited,
        fileUrl = message.file?.url,
        fileInfo = message.file?.let {
            // The server's extension is preferred and the name is used as a fallback; a preview
            // URL is set only for image/ MIME types.
            FileInfo(
                it.name, it.extension ?: extensionOf(it.name), formatSize(it.size),
                if (it.mimeType.startsWith("image/")) it.url else null
            )
        },
        article = message.article?.let { Article(it.id, it.url, it.title) },
        source = LinkData(sourceOf(kindOf(message)), message.id)
    )

    /** An agent's edit: only the id and the new text are known; the list applies it with [withEdit]. */
    constructor(edit: MessageSocketEdit) : this(
        id = edit.messageId,
        text = edit.text,
        kind = MessageType.of(true, edit.text, null, false, false),
        sender = Sender.AGENT,
        isUpdated = true,
        source = LinkData(LinkData.Source.MESSAGE, edit.messageId)
    )

    /** This row with an agent's [edit] (new text, no timestamp) applied; the rest stays. */
    fun withEdit(edit: ChatMessage) = ChatMessage(
        id, uuid, edit.text, if (kind.isText || kind.isUrlPreview) edit.kind else kind, sender, senderId, timestamp,
        status, isRead, isHighlighted, true, fileUrl, attachment, fileInfo, article, source, scenario, isDeleted
    )

    private companion object {
        // isAgent comes from the server message, and the other arguments describe its text, file
        // and article.
        fun kindOf(message: NMessage) = MessageType.of(
            message.isMessageFromAgent(), message.getText(), message.file?.mimeType,
            message.file != null, message.article != null
        )

        // Articles map to ARTICLE and URL previews to PREVIEW; text, image and file rows all map
        // to MESSAGE.
        fun sourceOf(kind: MessageType) = when {
            kind.isArticle -> LinkData.Source.ARTICLE
            kind.isUrlPreview -> LinkData.Source.PREVIEW
            else -> LinkData.Source.MESSAGE
        }

        // "Report.PDF" gives "pdf" and "a.tar.gz" gives "gz"; a name with no dot, a name ending in
        // a dot, or a null name gives null.
        fun extensionOf(name: String?): String? =
            name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)

        // Base 1024 and Locale.US, so the decimal point is always a dot: 512 gives "512 B", 1536
        // gives "1.5 KB", and 3145728 gives "3.0 MB".
        fun formatSize(bytes: Long): String = when {
            // maxOf clamps negative sizes such as -1 to "0 B".
            bytes < 1024 -> "${maxOf(bytes, 0)} B"
            bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
            else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }
}
