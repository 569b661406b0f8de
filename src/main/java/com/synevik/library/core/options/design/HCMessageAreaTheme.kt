/*
 * Configures the message input area and the message menus. Colours are resource ids, while the
 * attachment icon and the send button background are drawable ids. ButtonType chooses between the
 * ICON default and TEXT for the send button.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.R

/**
 * The input area and the message menus. buttonTextColor 0 means unset.
 */
class HCMessageAreaTheme(
    val buttonType: ButtonType = ButtonType.ICON,
    @ColorRes val backgroundColor: Int = R.color.hc_message_area_background,
    @DrawableRes val attachmentsIcon: Int = R.drawable.hc_ic_attachment,
    @ColorRes val inputFieldTextColor: Int = R.color.hc_input_text,
    @ColorRes val inputFieldTextHintColor: Int = R.color.hc_input_hint,
    @DrawableRes val buttonSendBackgroundSelector: Int = R.drawable.hc_send_button_background,
    @ColorRes val outlineColor: Int = R.color.hc_input_outline,
    @ColorRes val buttonTextColor: Int = 0,
    @ColorRes val messageMenuSummaryTextColor: Int = R.color.hc_menu_summary_text,
    @ColorRes val messageMenuTextColor: Int = R.color.hc_menu_text,
    @ColorRes val messageMenuBackgroundColor: Int = R.color.hc_menu_background
) {

    enum class ButtonType {
        ICON, TEXT
    }
}
