/*
 * Runs an action on the main thread once typing pauses: each text change cancels the pending
 * callback, and afterTextChanged records the time and posts a new one after delayMillis.
 */
package app.chat.view

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

class TextChangeDebouncer(
    val delayMillis: Long = 1000,
    val action: () -> Unit
) : Handler(Looper.getMainLooper()), TextWatcher {

    private var lastChangeTime = 0L

    private fun restartTimer() {
        lastChangeTime = System.currentTimeMillis()
        postDelayed(delayedRunnable, delayMillis)
    }

    private fun runIfQuiet() {
        // Fires only if more than delayMillis minus 500 ms have passed since the last change; with
        // the default 1000, a change at t=0 runs at about t=1000, past the 500 mark.
        val nextTimeBlockReached = (System.currentTimeMillis() > lastChangeTime + delayMillis - 500)

        if (nextTimeBlockReached)
            action()
    }

    private val delayedRunnable = Runnable { runIfQuiet() }

    private fun cancelTimer() {
        removeCallbacks(delayedRunnable)
    }

    override fun afterTextChanged(s: Editable?) {
        restartTimer()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        cancelTimer()
    }

    companion object
}
