/*
 * Immutable participant data whose avatarUrl and initials are computed on each read. For example,
 * the name "north  west river" gives NW because the blank piece from the double space is dropped,
 * and a null or blank name gives null.
 */
package app.models.chat

/** A chat participant (an agent, or the customer as [com.synevik.library.repository.Repository.myself]). */
data class ChatStateModel(
    val id: Int,
    val name: String?,
    val avatar: String?,
    val isOnline: Boolean = false,
    val isDeleted: Boolean = false,
    val avatarColor: Int? = null
) {
    val avatarUrl: String?
        get() = avatar

    /** Up to two letters: the first letters of the first two words of the name. */
    val initials: String?
        get() = name?.split(' ')?.filter { it.isNotBlank() }?.take(2)
            ?.joinToString("") { it.first().uppercase() }?.takeIf { it.isNotEmpty() }
}
