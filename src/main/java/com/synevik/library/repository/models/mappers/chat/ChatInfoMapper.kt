/*
 * Turns a server chat into a ChatStatus; the chat counts as online only when its chosen agent is
 * known and online.
 */
package com.synevik.library.repository.models.mappers.chat

import app.models.chat.ChatStateModel
import app.models.chat.ChatStatus
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData

/** The chat's agent is the last of its agents found in [agents]. */
class ChatInfoMapper(private val agents: List<ChatStateModel> = emptyList()) {

    fun map(data: NChatData): ChatStatus {
        val ids = data.communicatedAgents.orEmpty()
        // For communicatedAgents [3, 7] with only 3 known, 7 is skipped and 3 is chosen.
        val agent = ids.asReversed().firstNotNullOfOrNull { id -> agents.find { it.id == id } }
        return ChatStatus(data.status, data.rating, agent, ids.toSet(), agent?.isOnline == true)
    }
}
