/*
 * @JvmField exposes id as a plain field with no getter, so getId gives callers the same value
 * through a method.
 */
package com.synevik.library.repository.models.remote.chats.chat_list_item

import com.synevik.library.repository.models.remote.messages.NMessage

/** A chat as the server sends it; [status] 1 open, 5 closed. */
class NChatData(
    @JvmField val id: Int,
    val status: Int,
    val rating: Int?,
    val communicatedAgents: List<Int>?,
    var lastMessage: NMessage?
) {
    fun getId(): Int = id
}
