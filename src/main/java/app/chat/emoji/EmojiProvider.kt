/*
 * A thin layer over EmojiManager's alias table, giving presence checks, lookups and an emoji-only
 * test for message text.
 */
package app.chat.emoji

import com.vdurmont.emoji.EmojiManager

/** Shortcode lookups backed by emoji-java's alias table. */
object EmojiProvider {

    fun hasEmoji(shortcode: String): Boolean = EmojiManager.getForAlias(shortcode) != null

    /**
     * Null for an unknown alias; the shortcode stored is the code that was asked for, not one
     * taken from the table.
     */
    fun getEmoji(code: String): Emoji? =
        EmojiManager.getForAlias(code)?.let { Emoji(code, it.unicode) }

    /** True for a non-blank text of emoji and spaces alone, e.g. "😄 😄"; false for "hi 😄". */
    fun containsOnlyEmoji(text: String?): Boolean =
        !text.isNullOrBlank() && EmojiManager.isOnlyEmojis(text.filterNot { it.isWhitespace() })
}
