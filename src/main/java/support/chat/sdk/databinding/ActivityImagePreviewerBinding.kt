/*
 * Builds typed references to the image previewer's views. inflate inflates the layout, attaches it
 * itself when asked and passes the root to bind, which looks up each view by id.
 */
package support.chat.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import support.chat.sdk.R

/** View binding of activity_image_previewer.xml, written by hand. */
class ActivityImagePreviewerBinding private constructor(
    private val rootView: FrameLayout,
    val background: View,
    val photoView: ImageView,
    val toolBar: View,
    val backButton: ImageButton,
    val senderName: TextView,
    val bottomBar: View,
    val dateText: TextView,
    val actionShare: ImageButton
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityImagePreviewerBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityImagePreviewerBinding {
            // The parent is used only for layout params during inflation; the root is then added
            // by hand when attachToParent is true. A null parent attaches nothing.
            val root = inflater.inflate(R.layout.activity_image_previewer, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a FrameLayout and every id must be present; a missing view fails at
         * once with a NullPointerException.
         */
        fun bind(view: View): ActivityImagePreviewerBinding = ActivityImagePreviewerBinding(
            view as FrameLayout,
            view.findViewById(R.id.background)!!,
            view.findViewById(R.id.photoView)!!,
            view.findViewById(R.id.toolBar)!!,
            view.findViewById(R.id.backButton)!!,
            view.findViewById(R.id.senderName)!!,
            view.findViewById(R.id.bottomBar)!!,
            view.findViewById(R.id.dateText)!!,
            view.findViewById(R.id.actionShare)!!
        )
    }
}
