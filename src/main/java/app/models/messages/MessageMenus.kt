/*
 * Builds the fixed sheet rows for the chat menu, the attachment menu and a long-pressed message.
 * ActionsSheet.Data.Builder falls back to forKind when it is given no explicit actions.
 */
package app.models.messages

import app.R
import app.core.model.message.MessageType
import app.ui.sheet.SheetItem
import app.ui.sheet.SheetItem.Action

/**
 * The actions of the chat's menus and of a long-pressed message.
 */
object MessageMenus {

    fun chatMenu(canEndChat: Boolean): List<SheetItem> {
        return if (canEndChat) listOf(SheetItem(Action.END_CHAT, R.string.action_end_chat)) else emptyList()
    }

    fun attachments(): List<SheetItem> {
        return listOf(
            SheetItem(Action.OPEN_IMAGE_PICKER, R.string.action_choose_image),
            SheetItem(Action.OPEN_FILE_PICKER, R.string.action_choose_file)
        )
    }

    fun forKind(kind: MessageType): List<SheetItem> {
        // The first matching flag wins, so a kind that is both an article and text gets the
        // article rows; a kind with no flag gets an empty list, which ActionsSheetDialog refuses
        // to show.
        return when {
            kind.isArticle -> listOf(
                SheetItem(Action.OPEN_LINK, R.string.action_open_article),
                SheetItem(Action.COPY_LINK, R.string.action_copy_link)
            )
            kind.isUrlPreview -> listOf(
                SheetItem(Action.OPEN_LINK, R.string.action_open_link),
                SheetItem(Action.COPY, R.string.action_copy)
            )
            kind.isImage -> listOf(
                SheetItem(Action.OPEN_PREVIEW_IMAGE, R.string.action_preview_image),
                SheetItem(Action.DOWNLOAD_FILE, R.string.action_download),
                SheetItem(Action.SHARE, R.string.action_share)
            )
            kind.isFile -> listOf(
                SheetItem(Action.DOWNLOAD_FILE, R.string.action_download),
                SheetItem(Action.SHARE, R.string.action_share)
            )
            kind.isText -> listOf(SheetItem(Action.COPY, R.string.action_copy))
            else -> emptyList()
        }
    }
}
