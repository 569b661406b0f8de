/*
 * Groups the chat area, message area, toolbar and alert settings with the main colour into one
 * theme object.
 */
package com.synevik.library.core.options.design

import androidx.annotation.ColorRes
import app.R

/**
 * The chat screen's look. Colours are @ColorRes ids. A main colour given here overrides the
 * send button and scroll button colours of the areas.
 */
class HCTheme(
    val chatArea: HCChatAreaTheme = HCChatAreaTheme(),
    val messageArea: HCMessageAreaTheme = HCMessageAreaTheme(),
    val toolbarArea: ToolbarArea = ToolbarArea(),
    val systemAlerts: SystemAlerts = SystemAlerts(),
    @ColorRes mainColor: Int? = null,
    val shouldPaintIconsAutomatically: Boolean = true
) {

    /**
     * Remembers whether the caller passed a main colour, because mainColor itself always has a
     * value once the default is applied.
     */
    private val customMainColor: Int? = mainColor

    @ColorRes
    val mainColor: Int = mainColor ?: R.color.hc_main_color

    /**
     * True only when a main colour was passed, even if it equals the default resource.
     */
    fun usesCustomMainColor(): Boolean = customMainColor != null

    /**
     * A null background falls back to the main colour.
     */
    class ToolbarArea(
        @ColorRes val backgroundColor: Int? = null,
        @ColorRes val textColor: Int = R.color.hc_toolbar_text
    )

    class SystemAlerts(
        @ColorRes val backgroundColor: Int = R.color.hc_system_alert_background,
        @ColorRes val textColor: Int = R.color.hc_system_alert_text,
        @ColorRes val buttonColor: Int = R.color.hc_system_alert_button
    )
}
