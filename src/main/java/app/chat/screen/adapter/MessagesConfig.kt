/*
 * A facade over a single ChatViewHolderFactory: the listener, the theme and the context for
 * prefetch are all handed to it, and release empties its pool. A list that is given
 * recycledViewPool draws its holders from that same factory's pool.
 */
package app.chat.screen.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import chat.viewholder.ChatViewHolderFactory
import com.synevik.library.core.options.design.HCChatAreaTheme

/** Owns the holder factory of the message list: listener, theme and the prefetched holder pool. */
class MessagesConfig {
    val factory = ChatViewHolderFactory()

    /**
     * A getter, so every read returns the factory's pool and never a copy made earlier.
     */
    val recycledViewPool: RecyclerView.RecycledViewPool get() = factory.viewPool

    fun setListener(listener: MessagesListener) = factory.setListener(listener)

    fun prepare(context: Context) = factory.prefetch(context)

    fun applyTheme(theme: HCChatAreaTheme) = factory.setChatAreaTheme(theme)

    /** Drops the pooled holders; the listener stays, because it is set once in onCreate. */
    fun release() = factory.viewPool.clear()
}
