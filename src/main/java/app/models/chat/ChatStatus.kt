package app.models.chat

/** State of one chat; [status] 5 means closed. [isOnline] is the chat agent's online state. */
class ChatStatus(
    var status: Int,
    val rating: Int?,
    val agent: ChatStateModel?,
    val agentIds: Set<Int>,
    val isOnline: Boolean
)
