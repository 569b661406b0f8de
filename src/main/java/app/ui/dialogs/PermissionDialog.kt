/*
 * Builds a plain AlertDialog with allow and deny buttons and recolours it from a Style after it is
 * shown. Style resolves the theme's three colour references once, when it is constructed.
 */
package app.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.app.AlertDialog
import app.R
import app.utils.extensions.resolveColor
import com.synevik.library.core.options.design.HCTheme

/**
 * Explains why a permission is needed; "allow" runs onAllow (which asks the system).
 */
class PermissionDialog(
    context: Context,
    text: String,
    private val style: Style,
    onAllow: () -> Unit
) {

    /**
     * The dialog's colours, resolved from the system alerts theme.
     */
    class Style(context: Context, systemAlerts: HCTheme.SystemAlerts) {
        val backgroundColor = context.resolveColor(systemAlerts.backgroundColor)
        val textColor = context.resolveColor(systemAlerts.textColor)
        val buttonColor = context.resolveColor(systemAlerts.buttonColor)
    }

    private val dialog = AlertDialog.Builder(context)
        .setMessage(text)
        .setPositiveButton(R.string.permission_allow) { _, _ -> onAllow() }
        .setNegativeButton(R.string.permission_deny, null)
        .create()

    /**
     * The window, message view and buttons are set up by show, so recolouring has to follow it;
     * before show, getButton gives null.
     */
    fun show() {
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(style.backgroundColor))
        dialog.findViewById<android.widget.TextView>(android.R.id.message)?.setTextColor(style.textColor)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(style.buttonColor)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(style.buttonColor)
    }
}
