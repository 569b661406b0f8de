/*
 * Keeps whatever the last setup call gave it, and both checks read only that. Before setup, the
 * form counts as disabled and not filled. message is kept apart from setup, and a new setup never
 * clears it.
 */
package app.chat.screen.prechat

import com.synevik.library.core.models.user.HCUser
import com.synevik.library.repository.models.PreChatData

/**
 * Knows whether the pre-chat form is on and whether the stored customer already filled it
 * (a name or an e-mail), and keeps the message typed before the form for prefilling it.
 */
class PreChatHelper {

    private var preChatData: PreChatData? = null

    private var user: HCUser? = null

    var message: String? = null
        private set

    fun setup(preChatData: PreChatData?, user: HCUser?) {
        this.preChatData = preChatData
        this.user = user
    }

    /**
     * True only when data is present and its isEnabled is true; null data means the form is off.
     */
    fun isFormEnabled(): Boolean = preChatData?.isEnabled == true

    fun isFormFilled(): Boolean {
        val user = user ?: return false
        // Blank strings count as missing and the phone is never considered, so a customer with
        // only a phone has not filled the form.
        return !user.name.isNullOrBlank() || !user.email.isNullOrBlank()
    }

    fun setMessage(text: String?) {
        message = text
    }
}
