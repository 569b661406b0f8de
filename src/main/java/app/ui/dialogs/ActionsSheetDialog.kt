/*
 * Wraps an ActionsSheet in a BottomSheetDialog and keeps ActionsSheet.shown in step with it, so a
 * second call while one sheet is open does nothing.
 */
package app.ui.dialogs

import android.content.Context
import app.ui.sheet.ActionsSheet
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.synevik.library.core.options.design.HCTheme

/**
 * Shows an actions sheet from the bottom of the screen; choosing an action closes it.
 */
object ActionsSheetDialog {

    fun show(context: Context?, data: ActionsSheet.Data, theme: HCTheme, listener: ActionsSheet.Listener) {
        if (context == null || ActionsSheet.isShown() || data.actions.isEmpty()) return
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(ActionsSheet(context, data, theme) { position, action ->
            dialog.dismiss()
            listener.onActionSelected(position, action)
        })
        // Every dismissal clears the flag, including the one triggered by a selection.
        dialog.setOnDismissListener { ActionsSheet.shown = false }
        ActionsSheet.shown = true
        dialog.show()
    }
}
