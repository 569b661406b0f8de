package com.synevik.library.core.options.design

import android.graphics.Color
import androidx.annotation.ColorInt

/** Colours of the SDK's notifications. */
class HCNotificationsTheme {

    /** Colours of a notification's avatar placeholder; a null background lets the caller choose. */
    class HcNotificationTheme(
        @ColorInt val backgroundPlaceholderColor: Int? = null,
        @ColorInt val textColor: Int = Color.WHITE
    )
}
