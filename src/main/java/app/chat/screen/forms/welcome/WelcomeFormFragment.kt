/*
 * A static notice: it only inflates its layout and has no state or callbacks, so its host decides
 * when to show and hide it.
 */
package app.chat.screen.forms.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.R

/**
 * The notice shown after the customer's first message until an agent answers.
 */
class WelcomeFormFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.hc_welcome_form, container, false)
    }
}
