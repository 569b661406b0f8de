/*
 * Turns edit events into two listener signals: typing on or off, re-sent while edits go on, and
 * each switch between blank and non-blank text. Every edit cancels and reposts one idle Runnable
 * on a main-looper Handler, so typing stops only after a quiet period; isActive and the two
 * timestamps are shared by afterTextChanged and that Runnable.
 */
package app.chat.view

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

class DebouncedTextWatcher(
        private val typingTimeoutMs: Long = DEFAULT_TYPING_STOP_TIMEOUT,
        private val resendIntervalMs: Long = DEFAULT_REFRESH_INTERVAL,
        private val listener: DebounceListener
) : TextWatcher {

    private var isTypingSent: Boolean = false

    private var isActive: Boolean = false

    private val handler = Handler(Looper.getMainLooper())

    private var lastTextChangeTime = 0L

    private var lastSendTime = 0L

    private val stopTask = Runnable { onIdleTimeout() }

    init {
        // Starts the listener in the blank state, so only a later non-blank edit flips it.
        listener.onEmptyChanged(false)
    }

    // Stops typing only when no change came within the timeout, with a 500 ms margin
    private fun onIdleTimeout() {
        // The task runs typingTimeoutMs after the last edit, so with the default 1000 ms it is
        // already past the 500 ms threshold.
        if (System.currentTimeMillis() > lastTextChangeTime + typingTimeoutMs - 500) {
            isActive = false
            listener.onTypingRefresh(false)
        }
    }

    fun cancelPending() {
        // This also drops the idle task, so no onTypingRefresh(false) comes until a later edit
        // posts it again.
        handler.removeCallbacksAndMessages(null)
    }

    override fun afterTextChanged(editable: Editable) {

        if (editable.toString().isNotEmpty() && !isActive) {
            listener.onTypingRefresh(true)
        }

        if (!isActive) {
            // Starting a burst sets lastSendTime to now, so the resend check below cannot fire on
            // the same edit.
            lastSendTime = System.currentTimeMillis()
        }

        // While active, true is sent again once 1500 ms (default 2000 minus 500) have passed since
        // the last send, e.g. an edit 1600 ms after it.
        if (System.currentTimeMillis() > lastSendTime + resendIntervalMs - 500) {
            lastSendTime = System.currentTimeMillis()
            listener.onTypingRefresh(true)
        }

        isActive = true

        lastTextChangeTime = System.currentTimeMillis()
        // onTextChanged removed the previous post just before, so at most one idle task is
        // pending.
        handler.postDelayed(stopTask, typingTimeoutMs)

        // Fires only on changes; isTypingSent holds the state last reported.
        if (editable.isBlank() && isTypingSent) {
            isTypingSent = false
            listener.onEmptyChanged(false)
        } else if (!editable.isBlank() && !isTypingSent) {
            isTypingSent = true
            listener.onEmptyChanged(true)
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        // empty
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        handler.removeCallbacks(stopTask)
    }

    companion object {
        private const val DEFAULT_TYPING_STOP_TIMEOUT: Long = 1000
        private const val DEFAULT_REFRESH_INTERVAL: Long = 2000
    }

    interface DebounceListener {

        fun onTypingRefresh(isTyping: Boolean)

        fun onEmptyChanged(hasText: Boolean)

    }
}
