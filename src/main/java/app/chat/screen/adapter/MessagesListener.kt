/*
 * Rows use this in both directions. They report clicks and long clicks upward, and they pull data
 * back down: link metadata through loadLinkPreview, and agents through the agent getters. Most
 * parameters are nullable, so an implementation has to cope with a null url, source or position.
 */
package app.chat.screen.adapter

import app.attachments.Attachment
import app.core.model.message.ChatMessage
import app.models.chat.ChatStateModel
import linkpreview.model.LinkMetadata

/** Callbacks from the message list rows to the chat screen. */
interface MessagesListener {
    fun onFileClick(url: String?, file: Attachment?, fileName: String?)
    fun onLinkClick(url: String?, source: ChatMessage.LinkData.Source?, position: Int?)
    fun onEmailClick(email: String?, source: ChatMessage.LinkData.Source?, position: Int?)
    fun onPhoneClick(phone: String?, source: ChatMessage.LinkData.Source?, position: Int?)
    fun onUrlClick(url: String?)
    fun onLinkPreviewClick(
        url: String?,
        siteName: String?,
        title: String?,
        description: String?,
        imageUrl: String?,
        source: ChatMessage.LinkData.Source?,
        position: Int?
    )
    fun onImageClick(name: String?, imageUrl: String?, message: ChatMessage)
    fun onArticleClick(message: ChatMessage)
    fun onMessageLongClick(imageName: String?, message: ChatMessage)
    fun onHideKeyboard()
    /**
     * The metadata comes back through callback and not as a return value, so a row must handle it
     * arriving after it has been rebound.
     */
    fun loadLinkPreview(url: String?, callback: (LinkMetadata) -> Unit)
    fun getCurrentAgent(): ChatStateModel?
    fun getLastAgent(): ChatStateModel?
    fun getAgent(id: Int?): ChatStateModel?
}
