/*
 * Builds and fires the intent that opens ImagePickerActivity from a fragment, passing the chosen
 * maximum count and theme as extras. Builder holds the settings; start checks that the fragment is
 * attached, launches with REQUEST_CODE and tells the callback whether the launch happened. The
 * picked paths arrive later in the fragment's onActivityResult.
 */
package app.imagepicker

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import com.synevik.library.core.Callback
import support.chat.sdk.R

/**
 * Opens [ImagePickerActivity] for a fragment. The fragment gets the picked images in onActivityResult:
 * request [REQUEST_CODE], extra [EXTRA_SELECTED_PHOTOS] (file paths).
 */
object ImagePicker {

    const val REQUEST_CODE = 233
    const val EXTRA_SELECTED_PHOTOS = "SELECTED_PHOTOS"

    fun builder() = Builder()

    class Builder {
        private var maxCount = 1
        private var theme = R.style.image_picker_theme

        // Counts below 1 become 1, so 0 or -3 gives 1; the activity allows multiple selection only
        // when the count is above 1.
        fun maxCount(count: Int) = apply { maxCount = count.coerceAtLeast(1) }

        fun theme(@StyleRes theme: Int) = apply { this.theme = theme }

        /** [callback] hears onSuccess(true) once the picker is open, onError when it can't be. */
        fun start(fragment: Fragment, callback: Callback<Boolean>) {
            val context = fragment.context
            if (context == null || !fragment.isAdded) {
                callback.onError("The fragment is not attached")
                return
            }
            val intent = Intent(context, ImagePickerActivity::class.java)
                .putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(ImagePickerActivity.EXTRA_THEME, theme)
            try {
                @Suppress("DEPRECATION")
                fragment.startActivityForResult(intent, REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                callback.onError(e.message ?: "The image picker can't be opened")
                return
            }
            // Success means only that the activity started; the user can still cancel.
            callback.onSuccess(true)
        }
    }
}
