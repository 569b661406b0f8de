// Stands in for the helpdesk back end: the JSON shapes it serves (field names as in the protocol).
package chatserver

data class Customer(
    val id: Int,
    val token: String,
    var device: String,
    var name: String? = null,
    var email: String? = null,
    var phone: String? = null,
)

data class Agent(val id: Int, val name: String, val avatar: String? = null, var isOnline: Boolean = true, val isDeleted: Boolean = false)

/** Flags the SDK reads from `GET settings`; tests change them directly. */
class Settings {
    @Volatile var online = true
    @Volatile var endChatEnabled = true
    @Volatile var requestRatingEnabled = true
    @Volatile var attachmentsEnabled = true
    @Volatile var waitingMessageVisible = false
    @Volatile var brandingEnabled = true
    @Volatile var linkTrackingEnabled = true
    @Volatile var readStateEnabled = true
    @Volatile var preChatFormEnabled = false
    @Volatile var maxFileSize = 10L * 1024 * 1024
}

data class FileRef(val url: String, val name: String, val extension: String?, val size: Long, val mimeType: String)

data class ArticleRef(val id: Int, val url: String?, val title: String?)

/** NMessage: `agent` is the author agent id, null for the customer. */
data class Message(
    val id: Int,
    val uuid: String?,
    val chat: Int,
    var text: String?,
    val agent: Int?,
    val createdAt: Long,
    var read: Boolean = false,
    var edited: Boolean = false,
    val file: FileRef? = null,
    val article: ArticleRef? = null,
)

/** NChatData. */
data class ChatData(val id: Int, val status: Int, val rating: Int?, val communicatedAgents: List<Int>, val lastMessage: Message?)

data class LinkClick(val chatId: Int, val source: String?, val position: Int?)
