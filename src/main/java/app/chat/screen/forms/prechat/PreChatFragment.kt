/*
 * One fragment with two modes, chosen by the ARG_OFFLINE argument that the factory methods set.
 * onViewCreated picks the title, the subtitle and the visible fields from that mode. The submit
 * button checks only the fields of the current mode: on failure it shows the error text, and
 * otherwise it passes the result to the listener. The listener is looked up again at every submit,
 * on the parent fragment first and then on the activity.
 */
package app.chat.screen.forms.prechat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.R
import com.synevik.library.core.models.user.HCUser

/**
 * The form shown before the first message: the pre-chat form asks who the customer is (name,
 * e-mail, phone; a name or an e-mail is needed), the offline form asks for a message. The
 * answer goes to the parent fragment's Listener.
 */
class PreChatFragment : Fragment() {

    /**
     * onUserCreated is sent only in pre-chat mode, and onMessageSubmitted only in offline mode.
     */
    interface Listener {
        fun onUserCreated(user: HCUser, uniqueId: String?)
        fun onMessageSubmitted(message: String?)
    }

    companion object {
        private const val ARG_OFFLINE = "offline"

        /**
         * The mode is kept in the arguments, which the framework restores with the fragment, so it
         * survives recreation; these factories are the way to set it.
         */
        fun newPreChatForm(): PreChatFragment = PreChatFragment().apply {
            arguments = bundleOf(ARG_OFFLINE to false)
        }

        fun newOfflineForm(): PreChatFragment = PreChatFragment().apply {
            arguments = bundleOf(ARG_OFFLINE to true)
        }
    }

    /**
     * Missing arguments or a missing key both read as false, so a fragment built with the plain
     * constructor is the pre-chat form.
     */
    private val isOffline: Boolean
        get() = arguments?.getBoolean(ARG_OFFLINE) ?: false

    /**
     * Resolved at every use and never cached; when neither the parent nor the activity implements
     * Listener it is null, and submit then calls nothing.
     */
    private val listener: Listener?
        get() = parentFragment as? Listener ?: activity as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.hc_pre_chat_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val name = view.findViewById<EditText>(R.id.hcFormName)
        val email = view.findViewById<EditText>(R.id.hcFormEmail)
        val phone = view.findViewById<EditText>(R.id.hcFormPhone)
        val message = view.findViewById<EditText>(R.id.hcFormMessage)
        val error = view.findViewById<TextView>(R.id.hcFormError)

        view.findViewById<TextView>(R.id.hcFormTitle)
            .setText(if (isOffline) R.string.offline_form_title else R.string.pre_chat_form_title)
        view.findViewById<TextView>(R.id.hcFormSubtitle)
            .setText(if (isOffline) R.string.offline_form_subtitle else R.string.pre_chat_form_subtitle)
        // Offline mode hides the three identity fields and shows only the message field; pre-chat
        // mode does the reverse.
        listOf(name, email, phone).forEach { it.visibility = if (isOffline) View.GONE else View.VISIBLE }
        message.visibility = if (isOffline) View.VISIBLE else View.GONE

        view.findViewById<Button>(R.id.hcFormSubmit).setOnClickListener {
            if (isOffline) {
                // Trimmed, so a message of spaces only counts as empty and shows the error.
                val text = message.text?.toString()?.trim()
                if (text.isNullOrEmpty()) {
                    error.setText(R.string.offline_form_error)
                    error.visibility = View.VISIBLE
                } else {
                    // The trimmed text is sent, without its surrounding whitespace.
                    listener?.onMessageSubmitted(text)
                }
            } else {
                val user = HCUser(
                    name = name.text?.toString()?.trim()?.ifEmpty { null },
                    email = email.text?.toString()?.trim()?.ifEmpty { null },
                    phone = phone.text?.toString()?.trim()?.ifEmpty { null }
                )
                // A phone number alone is not enough; with only a phone filled in, the error is
                // shown. This is the same rule that PreChatHelper.isFormFilled applies.
                if (user.name == null && user.email == null) {
                    error.setText(R.string.pre_chat_form_error)
                    error.visibility = View.VISIBLE
                } else {
                    // This form always passes a null uniqueId.
                    listener?.onUserCreated(user, null)
                }
            }
        }
    }
}
