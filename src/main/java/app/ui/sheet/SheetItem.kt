/*
 * Pairs an action with its label's string resource; a selection reports the Action, so handlers
 * switch on the Action and not on the title.
 */
package app.ui.sheet

import androidx.annotation.StringRes

/**
 * One row of an actions sheet.
 */
class SheetItem(val action: Action, @StringRes val title: Int) {

    enum class Action {
        END_CHAT,
        OPEN_FILE_PICKER,
        OPEN_IMAGE_PICKER,
        COPY,
        COPY_LINK,
        OPEN_LINK,
        OPEN_PREVIEW_IMAGE,
        DOWNLOAD_FILE,
        SHARE,
        DEBUG
    }
}
