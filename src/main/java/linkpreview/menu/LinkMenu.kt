/*
 * Builds a fresh bottom sheet each time show is called. The layout is inflated, bind fills and
 * colours it from the builder's current values, and a class-wide flag keeps a second menu from
 * opening until the first is dismissed. The copy and open buttons close the sheet and hand the
 * link to the builder's listener.
 */
package linkpreview.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.utils.extensions.resolveColor
import coil.load
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet about a link: its preview (image, title, description, address) and copy, open
 * and cancel buttons. Only one is shown at a time.
 */
class LinkMenu internal constructor(
    private val context: Context?,
    private val builder: LinkMenuBuilder
) {

    fun show() {
        val context = context ?: return
        // The flag lives in the companion, so it blocks menus from every instance, not only this
        // one. The dismiss listener is the only place that clears it.
        if (shown) return
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.hc_link_menu, null, false)
        bind(context, view, dialog)
        dialog.setContentView(view)
        dialog.setOnDismissListener { shown = false }
        shown = true
        dialog.show()
    }

    private fun bind(context: Context, view: View, dialog: BottomSheetDialog) {
        // A missing link becomes an empty string; this hides the address row and is what the
        // listener receives.
        val url = builder.url.orEmpty()
        view.setBackgroundColor(context.resolveColor(builder.backgroundColor))
        setText(view.findViewById(R.id.hcLinkMenuTitle), builder.title, context.resolveColor(builder.textColor))
        setText(view.findViewById(R.id.hcLinkMenuDescription), builder.description,
            context.resolveColor(builder.summaryTextColor))
        setText(view.findViewById(R.id.hcLinkMenuUrl), url, context.resolveColor(builder.summaryTextColor))

        val imageContainer = view.findViewById<FrameLayout>(R.id.hcLinkMenuImageContainer)
        val image = view.findViewById<ImageView>(R.id.hcLinkMenuImage)
        val imageUrl = builder.imageUrl
        if (imageUrl.isNullOrBlank()) {
            imageContainer.visibility = View.GONE
        } else {
            val loading = builder.loadingView
            // A view can have just one parent, so the loading view is detached from any earlier
            // sheet before it is added, centred over the image.
            if (loading != null) {
                (loading.parent as? ViewGroup)?.removeView(loading)
                imageContainer.addView(loading, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
            }
            image.load(imageUrl) {
                // On success only the loading view goes; on error the whole image area is hidden,
                // so no broken picture shows.
                listener(
                    onSuccess = { _, _ -> loading?.visibility = View.GONE },
                    onError = { _, _ -> imageContainer.visibility = View.GONE }
                )
            }
        }

        button(view.findViewById(R.id.hcLinkMenuCopy), builder.copyButtonColor, context) {
            dialog.dismiss()
            builder.listener?.onCopyClick(url)
        }
        button(view.findViewById(R.id.hcLinkMenuOpen), builder.openButtonColor, context) {
            dialog.dismiss()
            builder.listener?.onOpenClick(url)
        }
        button(view.findViewById(R.id.hcLinkMenuCancel), builder.cancelButtonColor, context) {
            dialog.dismiss()
        }
    }

    private fun setText(view: TextView, text: String?, color: Int) {
        view.text = text
        view.setTextColor(color)
        // Null or blank text hides the row, so a missing title or description leaves no gap.
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun button(view: TextView, colorRes: Int, context: Context, onClick: () -> Unit) {
        view.setTextColor(context.resolveColor(colorRes))
        view.setOnClickListener { onClick() }
    }

    companion object {
        private var shown = false

        fun isShown(): Boolean = shown
    }
}
