/*
 * Server message model parsed by Gson. Gson skips the transient failed flag, so it is never read
 * from or written to JSON and exists only on local copies.
 */
package com.synevik.library.repository.models.remote.messages

/**
 * A message as the server sends it. [agent] is the author agent's id, null for the customer.
 * [failed] is set only on the local copy of a message whose send failed.
 */
class NMessage(
    val id: Int,
    val uuid: String?,
    @JvmField val chat: Int,
    @JvmField val text: String?,
    @JvmField val agent: Int?,
    val createdAt: Long,
    val read: Boolean = false,
    val edited: Boolean = false,
    val file: File? = null,
    val article: Article? = null,
    @Transient val failed: Boolean = false
) {
    class File(val url: String, val name: String, val extension: String?, val size: Long, val mimeType: String)

    class Article(val id: Int, val url: String?, val title: String?)

    fun getChat(): Int = chat

    fun getText(): String? = text

    fun getAgent(): Int? = agent

    fun isMessageFromAgent(): Boolean = agent != null
}
