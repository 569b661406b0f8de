package com.synevik.library.repository.chat.messages.model

import app.attachments.Attachment

/** A customer message on its way to the server; [id] is a negative id used until the server answers. */
class OutgoingMessage(
    val id: Int,
    val uuid: String,
    val chatId: Int,
    val text: String?,
    val encodedText: String?,
    val attachment: Attachment?,
    val createdAt: Long
)
