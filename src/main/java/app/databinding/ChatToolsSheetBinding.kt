/*
 * Binds an article tools sheet that has already been inflated, given its root LinearLayout. There
 * is no inflate here: ChatFragmentBinding calls bind on the wrapper view found inside the chat
 * layout.
 */
package app.databinding

import android.view.View
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import app.R
import com.synevik.library.utils.views.toolbar.ChatToolbar

/** View binding of chat_tools_sheet.xml (the article bottom sheet). */
class ChatToolsSheetBinding private constructor(
    private val rootView: LinearLayout,
    val chatToolsWrapper: LinearLayout,
    val vSwipe: View,
    val toolbar: ChatToolbar
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun bind(view: View): ChatToolsSheetBinding {
            // The view passed in must be the sheet's LinearLayout root; anything else throws
            // ClassCastException.
            val root = view as LinearLayout
            // The root is passed twice because chatToolsWrapper is the root view itself, so both
            // properties refer to the same view.
            return ChatToolsSheetBinding(
                root,
                root,
                root.findViewById(R.id.vSwipe),
                root.findViewById(R.id.toolbar)
            )
        }
    }
}
