/*
 * The AlertDialog is built once in the constructor and only displayed by show, so its texts and
 * callback are fixed per instance; cancel just closes the dialog.
 */
package app.ui.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A question with a confirm and a cancel button; only confirm runs onConfirm.
 */
class ConfirmDialog(
    context: Context,
    title: String,
    message: String?,
    confirm: String,
    cancel: String,
    onConfirm: () -> Unit
) {

    private val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(confirm) { _, _ -> onConfirm() }
        .setNegativeButton(cancel, null)
        .create()

    fun show() {
        dialog.show()
    }
}
