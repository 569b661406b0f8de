/*
 * Keeps the users reported as typing and turns them into a line of first names followed by a
 * plural phrase. Each onUserTyping call restarts or creates that user's expiry Runnable on a
 * main-looper Handler, and when it runs the user is dropped. Both paths hand the listener
 * agentTypingText, a delegated property that rebuilds the string from typingUsers on every read.
 */
package app.chat.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import androidx.annotation.PluralsRes
import app.R
import com.synevik.library.repository.models.socket.TypingUser
import kotlin.reflect.KProperty

class TypingIndicator(
        private val context: Context,
        private val listener: TypingTextListener,
        private val timeoutMs: Long = DEFAULT_TIMEOUT,
        private val textColor: Int? = null
) {

    private val pluralsRes = R.plurals.typing

    /**
     * One pending expiry per user id; its presence also tells whether the user is already listed.
     */
    private val expiryTasks = SparseArray<Runnable>()

    /**
     * Kept in arrival order, which is the order the names appear in.
     */
    private val typingUsers = mutableListOf<TypingUser>()

    private val ignoredIds = mutableListOf<Int>()

    var ignoredIdList: MutableList<Int> = mutableListOf()
        private set

    private val handler = Handler(Looper.getMainLooper())

    private val agentTypingText by TypingText()

    fun onUserTyping(user: TypingUser?) {

        if (user == null || ignoredIds.isEmpty() || ignoredIds.contains(user.id)) {
            return
        }

        // A repeat report only pushes the expiry back by timeoutMs; the list does not grow.
        val task = expiryTasks[user.id]

        if (task != null) {
            handler.removeCallbacks(task)
            handler.postDelayed(task, timeoutMs)
        } else {
            val expiry = TypingUserExpiry(user)
            expiryTasks.put(user.id, expiry)
            handler.postDelayed(expiry, timeoutMs)
            typingUsers.add(user)
        }

        listener.onTextUpdated(agentTypingText)
    }

    fun addIgnoredIds(vararg ids: Int) {
        ignoredIds.addAll(ids.toList())
    }

    fun clearAll() {
        ignoredIdList.clear()
        ignoredIds.clear()
        // No listener call is made here, so nothing is notified of the reset.
        expiryTasks.clear()
        typingUsers.clear()
        handler.removeCallbacksAndMessages(null)
    }

    private fun buildPlural(@PluralsRes res: Int, number: Int): String {
        // No format arguments are passed, so the count picks the plural form but is not put into
        // the text.
        return context.resources.getQuantityString(res, number)
    }

    private inner class TypingUserExpiry(private val user: TypingUser) : Runnable {
        override fun run() {
            // Removes the same instance that onUserTyping added.
            typingUsers.remove(user)
            expiryTasks.remove(user.id)
            listener.onTextUpdated(agentTypingText)
        }
    }

    private inner class TypingText {

        private var cachedText: SpannableString? = null

        operator fun getValue(thisRef: Any?, property: KProperty<*>): SpannableString? {

            // Null tells the listener that no one is typing.
            if (typingUsers.isEmpty()) {
                return null
            }

            val strBuilder = StringBuilder()

            // A lone user whose id is in ignoredIdList gets only the quantity-0 phrase, with no
            // name.
            val text = if (typingUsers.size == 1 && ignoredIdList.contains(typingUsers[0].id)) {
                buildPlural(pluralsRes, 0)
            } else {
                for ((i, user) in typingUsers.withIndex()) {
                    // Only the first space-separated word is used; e.g. "Ann Lee" and "Bo" give
                    // "Ann, Bo " followed by the plural phrase for 2.
                    user.name
                            .split(" ")
                            .firstOrNull()
                            ?.let {
                                strBuilder.append(it)
                                if (i != typingUsers.size - 1) strBuilder.append(",")
                            }

                    strBuilder.append(" ")
                }
                strBuilder.append(buildPlural(pluralsRes, typingUsers.size)).toString()
            }

            return SpannableString(text)
                    .apply {
                        textColor?.let {
                            // textColor is the span colour over the whole text.
                            setSpan(ForegroundColorSpan(it), 0, text.length, Spanned.SPAN_COMPOSING)
                        }
                    }
                    .apply {
                        cachedText = this
                    }
        }
    }

    interface TypingTextListener {

        fun onTextUpdated(text: SpannableString?)

    }

    companion object {
        private const val DEFAULT_TIMEOUT = 2000L
    }

}
