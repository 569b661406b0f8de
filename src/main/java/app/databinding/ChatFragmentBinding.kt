/*
 * A view binding for the chat screen. inflate inflates the layout without attaching it, adds it to
 * the parent by hand when asked, and then calls bind. bind casts the root to CoordinatorLayout and
 * looks up every child by id from that root. The article tools sheet inside it gets its own
 * ChatToolsSheetBinding, bound from the chatToolsWrapper view. The lookups go straight into
 * non-null properties, so the layout must contain every id, and a missing one fails inside bind.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.R
import com.synevik.library.utils.views.branding.BrandingView
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.fab_down.FabDownView
import com.synevik.library.utils.views.placeholder.PlaceholderView
import com.synevik.library.utils.views.toolbar.ChatToolbar

/** View binding of chat_fragment.xml. */
class ChatFragmentBinding private constructor(
    private val rootView: CoordinatorLayout,
    val rootContainer: LinearLayout,
    val toolBar: ChatToolbar,
    val hcAdditionalWidgetsContainer: LinearLayout,
    val listContainer: FrameLayout,
    val messagesContainer: FrameLayout,
    val messagesList: RecyclerView,
    val placeholder: PlaceholderView,
    val branding: BrandingView,
    val fabDown: FabDownView,
    val childFragments: FrameLayout,
    val inputDivider: View,
    val inputContainer: LinearLayout,
    val buttonAttachments: AppCompatImageView,
    val edtMsg: RichEditText,
    val btnSendIcon: AppCompatImageButton,
    val btnSendText: TextView,
    val chatToolsLayout: ChatToolsSheetBinding
) : ViewBinding {

    /**
     * The return type is narrowed to CoordinatorLayout from the View that ViewBinding declares, so
     * callers need no cast.
     */
    override fun getRoot(): CoordinatorLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ChatFragmentBinding {
            // Inflated with attachToRoot false so that the returned view is the layout's root;
            // with true, inflate would return the parent, and the cast in bind would fail on it.
            val view = inflater.inflate(R.layout.chat_fragment, parent, false)
            if (attachToParent) {
                // With a null parent, a request to attach is skipped and nothing is thrown.
                parent?.addView(view)
            }
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): ChatFragmentBinding {
            // The view must be this layout's CoordinatorLayout root; any other view throws
            // ClassCastException here.
            val root = view as CoordinatorLayout
            // findViewById searches all descendants, so ids inside nested layouts are found too;
            // the last argument binds the sheet from the view whose id is chatToolsWrapper.
            return ChatFragmentBinding(
                root,
                root.findViewById(R.id.rootContainer),
                root.findViewById(R.id.toolBar),
                root.findViewById(R.id.hcAdditionalWidgetsContainer),
                root.findViewById(R.id.listContainer),
                root.findViewById(R.id.messagesContainer),
                root.findViewById(R.id.messagesList),
                root.findViewById(R.id.placeholder),
                root.findViewById(R.id.branding),
                root.findViewById(R.id.fabDown),
                root.findViewById(R.id.childFragments),
                root.findViewById(R.id.inputDivider),
                root.findViewById(R.id.inputContainer),
                root.findViewById(R.id.buttonAttachments),
                root.findViewById(R.id.edtMsg),
                root.findViewById(R.id.btnSendIcon),
                root.findViewById(R.id.btnSendText),
                ChatToolsSheetBinding.bind(root.findViewById(R.id.chatToolsWrapper))
            )
        }
    }
}
