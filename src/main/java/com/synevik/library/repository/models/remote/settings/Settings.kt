package com.synevik.library.repository.models.remote.settings

/** Widget settings from `GET settings`; the defaults hold until the server has answered. */
data class Settings(
    val online: Boolean = true,
    val endChatEnabled: Boolean = true,
    val requestRatingEnabled: Boolean = true,
    val attachmentsEnabled: Boolean = true,
    val waitingMessageVisible: Boolean = false,
    val brandingEnabled: Boolean = false,
    val linkTrackingEnabled: Boolean = false,
    val readStateEnabled: Boolean = true,
    val preChatFormEnabled: Boolean = false,
    val maxFileSize: Long = 0L
)
