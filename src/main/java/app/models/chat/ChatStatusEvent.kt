/*
 * A chat status update with an untyped payload; typingAgents casts it safely and gives null for
 * any other payload type.
 */
package app.models.chat

import com.synevik.library.repository.models.socket.TypingUser

enum class ChatStatusType { ONLINE, OFFLINE, SOMEONE_TYPING }

/** [details] is the agent (ONLINE/OFFLINE) or the [TypingUser] (SOMEONE_TYPING). */
class ChatStatusEvent(val type: ChatStatusType, val details: Any? = null) {
    val typingAgents: TypingUser?
        get() = details as? TypingUser
}
