/*
 * Small helpers around a Context: a theme colour lookup, status bar colouring, sharing a file
 * through the system chooser, and a tinted long toast.
 */
package support.chat.sdk.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import app.utils.extensions.getContrastColor
import app.utils.extensions.resolveColor
import support.chat.sdk.R

/** The colour the context's theme gives [attr]; black when the theme has none. */
@ColorInt
fun colorFromAttr(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return Color.BLACK
    // A reference, such as a colour resource, is resolved through resolveColor; an inline colour
    // sits in data.
    return if (value.resourceId != 0) {
        context.resolveColor(value.resourceId)
    } else {
        value.data
    }
}

fun setStatusBarColor(activity: Activity, @ColorInt color: Int) {
    activity.window.statusBarColor = color
}

/** Offers [uri] to the apps that take [mimeType], with a read grant. */
fun Context.shareFile(uri: Uri, mimeType: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, getString(R.string.preview_share_title)).apply {
        // The read grant is set on the chooser too, so the chosen app can open the uri. Outside an
        // Activity, a new task is required to start the chooser.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (this@shareFile !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(chooser)
}

/** A short message that outlives the screen (a toast), on [backgroundColor] where the system lets the toast be tinted. */
fun Context.showMessage(@StringRes text: Int, @ColorInt backgroundColor: Int) {
    val toast = Toast.makeText(applicationContext, text, Toast.LENGTH_LONG)
    @Suppress("DEPRECATION")
    toast.view?.let { view ->
        view.background?.setTint(backgroundColor)
        // The message text takes the contrast of the background so it stays readable; when the
        // toast has no view, nothing is tinted.
        view.findViewById<TextView>(android.R.id.message)?.setTextColor(getContrastColor(backgroundColor))
    }
    toast.show()
}
