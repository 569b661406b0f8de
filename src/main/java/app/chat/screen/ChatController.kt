/*
 * A one-flag state machine: start sets it running, and select or stop may end it. finish notifies
 * the listener only on the change from running to stopped, so there is at most one
 * onControllerFinished per start. Calls made before start, or after the end, are ignored.
 */
package app.chat.screen

import app.core.model.message.ChatMessage
import com.synevik.library.repository.Repository

/**
 * Runs the scenario of a broadcast chat: it is active from start until the customer picks the
 * last step (no step, or no steps left) or it is stopped, and then reports onControllerFinished
 * once.
 */
class ChatController(
    private val repository: Repository,
    val scenarioId: Int,
    private val listener: ChatControllerListener
) {

    interface ChatControllerListener {
        fun onControllerFinished()
    }

    private var isRunning = false

    fun start() {
        isRunning = true
    }

    fun select(step: ChatMessage.Scenario.Step?, count: Int?) {
        if (!isRunning) return
        // A null count counts as 0, so select(step, 0) and select(null, 3) both finish, while
        // select(step, 2) keeps it running.
        if (step == null || (count ?: 0) <= 0) {
            finish()
        }
    }

    fun stop() {
        finish()
    }

    private fun finish() {
        // This guard makes finish idempotent, so a stop after a final select sends nothing more.
        if (!isRunning) return
        isRunning = false
        listener.onControllerFinished()
    }
}
