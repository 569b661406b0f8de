/*
 * Keeps one chat's messages in a sorted list and drives a RecyclerView from it. Every change (a
 * page, an update, a removal, a read mark, the loading flag) first mutates items and then calls
 * publish. publish recomputes the grouping positions and snapshots each message into a Row of the
 * fields the cells show. DiffUtil then turns the difference from the previous snapshot into
 * granular notifications. View types and holders come from the config's factory.
 */
package chat.viewholder

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.chat.screen.adapter.MessagesConfig
import app.core.model.message.ChatMessage
import app.core.model.message.MessagePosition
import app.core.model.message.MessageType
import app.extensions.DateUtils
import ui.chat.message.base.BaseMessageViewHolder
import ui.chat.message.urlpreview.DateHolder
import ui.chat.message.urlpreview.LoadingHolder

/**
 * Messages of one chat, newest first (the list uses reverseLayout, so position 0 is at the
 * bottom). Pages and live updates are merged by id or uuid; a loading row sits above the oldest.
 */
class MessagesAdapter(
    list: RecyclerView,
    isBrandingEnabled: Boolean,
    private val config: MessagesConfig
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Messages are mutated in place (read flag, group position), so publish must compare Row
     * snapshots rather than the message objects.
     */
    private val items = ArrayList<ChatMessage>()
    private var loading = false
    private var listWidth: Int? = null
    private var rows: List<Row> = emptyList()

    override fun getItemCount(): Int = items.size + (if (loading) 1 else 0)

    /**
     * A position past the messages, such as the loading row, maps to the NONE type's view id.
     */
    override fun getItemViewType(position: Int): Int =
        (items.getOrNull(position)?.kind ?: MessageType.NONE).viewTypeId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        config.factory.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items.getOrNull(position)
        when {
            holder is BaseMessageViewHolder && message != null -> {
                holder.setExtraId(listWidth)
                holder.bind(message, isFirstOfDay(position), message.position)
            }
            holder is DateHolder && message != null -> holder.setMessage(message)
            holder is LoadingHolder -> holder.applyTheme()
        }
    }

    fun getMessage(position: Int): ChatMessage? = items.getOrNull(position)

    /** True when the message at [position] is the oldest one of its day. */
    fun isFirstOfDay(position: Int): Boolean {
        val message = items.getOrNull(position) ?: return false
        // With no older message loaded, the row counts as first of its day, so the oldest loaded
        // row always gets a header.
        val older = items.getOrNull(position + 1) ?: return true
        return !DateUtils.isSameDay(message.timestamp, older.timestamp)
    }

    fun setMessages(messages: List<ChatMessage>) = updateMessages(messages)

    /** Adds new messages and replaces known ones (same id, or same uuid as a pending one). */
    fun updateMessages(messages: List<ChatMessage>) {
        for (update in messages) {
            // Matches by server id, or by uuid when the update has one, so a locally sent message
            // is replaced by its server copy.
            val known = items.filter { it.id == update.id || (update.uuid != null && it.uuid == update.uuid) }
            // An edit has no timestamp: it changes the known row, and is dropped when the row is not loaded.
            val message = if (update.timestamp > 0) update else known.firstOrNull()?.withEdit(update) ?: continue
            // Every match is removed, so duplicates of one message collapse into the single
            // incoming copy, and a deleted update only removes them.
            items.removeAll(known)
            // A fetched preview of the same text is kept, so the row does not fetch it again.
            known.firstOrNull { it.text == message.text }?.let { old ->
                if (message.linkPreview == null) message.linkPreview = old.linkPreview
            }
            if (!message.isDeleted) items.add(message)
        }
        // Newest first. For equal timestamps the higher id comes first, so ids 7 and 5 sent at the
        // same time give 7, then 5.
        items.sortWith(compareByDescending<ChatMessage> { it.timestamp }.thenByDescending { it.id })
        publish()
    }

    fun removeMessages(ids: Collection<Int>?) {
        if (ids.isNullOrEmpty()) return
        items.removeAll { it.id in ids }
        publish()
    }

    fun markRead(ids: Collection<Int>) {
        items.filter { it.id in ids }.forEach { it.isRead = true }
        publish()
    }

    fun setLoading(show: Boolean) {
        if (loading == show) return
        loading = show
        publish()
    }

    fun clear() {
        items.clear()
        loading = false
        publish()
    }

    fun setListWidth(width: Int) {
        if (listWidth == width) return
        listWidth = width
        // Width is not part of a Row, so DiffUtil would see no change, and every row is rebound
        // instead.
        notifyItemRangeChanged(0, itemCount)
    }

    private fun regroup() {
        // Index i+1 is older and i-1 is newer. Take three bubbles from one sender on one day: from
        // newest to oldest they become LAST, MIDDLE, FIRST, and only the oldest is first in its
        // group.
        items.forEachIndexed { i, message ->
            val withOlder = items.getOrNull(i + 1)?.let { sameRun(message, it) } == true
            val withNewer = items.getOrNull(i - 1)?.let { sameRun(message, it) } == true
            message.isFirstInGroup = !withOlder
            message.position = when {
                withOlder && withNewer -> MessagePosition.MIDDLE
                withNewer -> MessagePosition.FIRST
                withOlder -> MessagePosition.LAST
                else -> MessagePosition.SINGLE
            }
        }
    }

    /**
     * Only bubble kinds from the same side, sender and day join a run, and any kind without a
     * bubble breaks it.
     */
    private fun sameRun(a: ChatMessage, b: ChatMessage): Boolean =
        a.kind.hasBubble && b.kind.hasBubble && a.isOutgoing == b.isOutgoing &&
            a.senderId == b.senderId && DateUtils.isSameDay(a.timestamp, b.timestamp)

    private fun publish() {
        regroup()
        // isFirstOfDay is in the state because loading an older message can move the day header
        // away from this row.
        val newRows = items.mapIndexed { i, m ->
            Row(
                m.id, m.uuid,
                listOf(
                    m.kind, m.text, m.status, m.isRead, m.isUpdated, m.isHighlighted, m.position,
                    m.isFirstInGroup, isFirstOfDay(i), m.timestamp, m.fileUrl, m.attachment?.uri
                )
            )
        } + (if (loading) listOf(Row(null, LOADING, emptyList())) else emptyList())
        val oldRows = rows
        rows = newRows
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldRows.size
            override fun getNewListSize() = newRows.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                val old = oldRows[oldPosition]
                val new = newRows[newPosition]
                // Rows match by id, or otherwise by uuid. The loading row matches itself through
                // its constant uuid, so toggling it only inserts or removes that one row.
                return (old.id != null && old.id == new.id) || (old.uuid != null && old.uuid == new.uuid)
            }
            // Data-class equality compares the ids and the state list element by element, so any
            // changed field rebinds the row.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                oldRows[oldPosition] == newRows[newPosition]
        }).dispatchUpdatesTo(this)
    }

    private data class Row(val id: Int?, val uuid: String?, val state: List<Any?>)

    private companion object {
        const val LOADING = "loading-row"
    }
}
