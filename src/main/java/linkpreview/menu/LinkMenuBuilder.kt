/*
 * Fluent setters that each return the builder. build hands the builder itself to the menu, which
 * reads these fields only when it is shown, so values set after build but before show still take
 * effect.
 */
package linkpreview.menu

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes
import app.R

/**
 * Collects what a link menu shows: the page's title, description, image and address, its
 * colours (@ColorRes ids), the view shown while the image loads, and the listener.
 */
class LinkMenuBuilder(private val context: Context?) {

    /**
     * All of these are optional. A null url or title ends up as a hidden row, and with no listener
     * the copy and open buttons only close the sheet.
     */
    internal var url: String? = null
    internal var title: String? = null
    internal var description: String? = null
    internal var imageUrl: String? = null
    internal var loadingView: View? = null
    internal var listener: LinkMenuListener? = null

    /**
     * Colour resource ids, resolved against the menu's context when it is shown; the buttons
     * default to the main text colour.
     */
    @ColorRes internal var summaryTextColor: Int = R.color.hc_menu_summary_text
    @ColorRes internal var textColor: Int = R.color.hc_menu_text
    @ColorRes internal var copyButtonColor: Int = R.color.hc_menu_text
    @ColorRes internal var openButtonColor: Int = R.color.hc_menu_text
    @ColorRes internal var cancelButtonColor: Int = R.color.hc_menu_text
    @ColorRes internal var backgroundColor: Int = R.color.hc_menu_background

    fun url(url: String?) = apply { this.url = url }

    fun title(title: String?) = apply { this.title = title }

    fun description(description: String?) = apply { this.description = description }

    fun imageUrl(imageUrl: String?) = apply { this.imageUrl = imageUrl }

    fun summaryTextColor(@ColorRes color: Int) = apply { summaryTextColor = color }

    fun textColor(@ColorRes color: Int) = apply { textColor = color }

    fun copyButtonColor(@ColorRes color: Int) = apply { copyButtonColor = color }

    fun openButtonColor(@ColorRes color: Int) = apply { openButtonColor = color }

    fun cancelButtonColor(@ColorRes color: Int) = apply { cancelButtonColor = color }

    fun backgroundColor(@ColorRes color: Int) = apply { backgroundColor = color }

    /**
     * The same view instance is moved into each new sheet.
     */
    fun loadingView(view: View) = apply { loadingView = view }

    fun listener(listener: LinkMenuListener) = apply { this.listener = listener }

    fun build(): LinkMenu = LinkMenu(context, this)
}
