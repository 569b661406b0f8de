/*
 * Builds a vertical list of TextViews in code from a Data: a title row when the title is not
 * blank, then one clickable row per action, coloured from the theme's message area. Data comes
 * from its Builder, which uses the explicit action list if there is one and otherwise asks
 * MessageMenus for the message kind's rows. A selection goes to the onSelected lambda, which
 * ActionsSheetDialog forwards to a Listener. The companion flag records whether a sheet is on
 * screen and is set and cleared by ActionsSheetDialog.
 */
package app.ui.sheet

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.core.model.message.MessageType
import app.models.messages.MessageMenus
import app.utils.extensions.dpToPx
import app.utils.extensions.resolveColor
import com.synevik.library.core.options.design.HCTheme

/**
 * The content of an actions sheet: an optional title and one row per action. A tap on a row
 * reports the action and its position.
 */
@SuppressLint("ViewConstructor")
class ActionsSheet(
    context: Context,
    data: Data,
    theme: HCTheme,
    onSelected: (position: Int, action: SheetItem.Action) -> Unit
) : LinearLayout(context) {

    interface Listener {
        fun onActionSelected(position: Int, action: SheetItem.Action)
    }

    /**
     * The actions are the given list, or else those of the message kind.
     */
    class Data(val title: String?, val actions: List<SheetItem>) {

        class Builder {
            private var title: String? = null
            private var actions: List<SheetItem> = emptyList()
            private var kind: MessageType? = null

            fun title(title: String?) = apply { this.title = title }

            fun actions(actions: List<SheetItem>) = apply { this.actions = actions }

            fun kind(kind: MessageType) = apply { this.kind = kind }

            fun build(): Data {
                // Copying to a local lets the null check pass a non-null kind to forKind.
                val kind = kind
                // A non-empty explicit list wins over kind; with neither, the actions stay empty.
                return Data(title, if (actions.isEmpty() && kind != null) MessageMenus.forKind(kind) else actions)
            }
        }
    }

    init {
        orientation = VERTICAL
        val area = theme.messageArea
        setBackgroundColor(context.resolveColor(area.messageMenuBackgroundColor))
        // Rows use 16 dp at the sides; the title row gets half of that vertically and action rows
        // three quarters, e.g. 32, 16 and 24 px when dpToPx(16) is 32.
        val padding = context.dpToPx(16)
        setPadding(0, padding / 2, 0, padding / 2)
        if (!data.title.isNullOrBlank()) {
            addView(TextView(context).apply {
                text = data.title
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(context.resolveColor(area.messageMenuSummaryTextColor))
                setPadding(padding, padding / 2, padding, padding / 2)
            })
        }
        data.actions.forEachIndexed { position, item ->
            addView(TextView(context).apply {
                setText(item.title)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTextColor(context.resolveColor(area.messageMenuTextColor))
                setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4)
                isClickable = true
                // position counts only the actions, not the title row, so it matches the index in
                // data.actions.
                setOnClickListener { onSelected(position, item.action) }
            })
        }
    }

    companion object {
        internal var shown = false

        /**
         * True while a sheet is on screen; only one is shown at a time.
         */
        fun isShown(): Boolean = shown
    }
}
