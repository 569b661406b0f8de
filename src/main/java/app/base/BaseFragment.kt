/*
 * A base fragment that fixes the setup order: onViewCreated first registers the back callback
 * against the view lifecycle, then calls setupViews, applyTheme and observeViewModel, in that
 * order. The callback starts disabled, and a subclass turns it on with setBackPressEnabled. While
 * it is on, each press goes to onBackPressed if handlesBackPress returns true, and is otherwise
 * passed further down the dispatcher.
 */
package app.base

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * Sets the view up (setupViews, applyTheme, observeViewModel) and routes system back presses
 * to onBackPressed while the fragment handles them.
 */
abstract class BaseFragment : Fragment() {

    interface Callback {
        fun onClose()
    }

    /**
     * Created disabled, so until setBackPressEnabled(true) the dispatcher skips it.
     */
    private val backPressCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // Asked on every press, so a subclass can decide press by press.
            if (handlesBackPress()) {
                onBackPressed()
            } else {
                // Not handled here: the next callback or the activity gets it.
                isEnabled = false
                // The callback is disabled first so that re-dispatching skips it; the press then
                // reaches the next enabled callback or the activity's default instead of coming
                // back here in a loop.
                requireActivity().onBackPressedDispatcher.onBackPressed()
                // Re-enabled so that later presses are routed here again.
                isEnabled = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so it is removed when the view is destroyed and added again
        // for each new view; the callback object and its enabled flag outlive the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
        setupViews()
        applyTheme()
        observeViewModel()
    }

    fun setBackPressEnabled(enabled: Boolean) {
        backPressCallback.isEnabled = enabled
    }

    open fun setupViews() {}

    open fun applyTheme() {}

    open fun observeViewModel() {}

    open fun onBackPressed() {}

    open fun handlesBackPress(): Boolean = false
}
