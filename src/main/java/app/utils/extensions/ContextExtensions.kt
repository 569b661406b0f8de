/*
 * Context helpers for the chat screens. They walk wrapped contexts to the hosting Activity, hide
 * the keyboard, copy text, check the storage permission that fits the Android version, and show a
 * styled long toast. They also launch mail, dial, file and link intents. Every launch goes through
 * startActivitySafely, which adds FLAG_ACTIVITY_NEW_TASK when no Activity is behind the context
 * and turns a missing handler into a short toast instead of an exception.
 */
package app.utils.extensions

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.R
import com.synevik.library.core.options.design.HCTheme
import top.defaults.drawabletoolbox.DrawableBuilder

/**
 * The storage permission that file access asks for on this Android version.
 */
internal val storagePermission: String
    get() = if (Build.VERSION.SDK_INT >= 33) {
        // From API 33 the broad external-storage read permission gives way to per-media
        // permissions, and only images are requested here.
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

fun Context.findActivity(): Activity? {
    var context: Context? = this
    // Unwraps ContextWrapper layers until an Activity appears. An application context or a plain
    // Context ends the loop and gives null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

fun Context.hideKeyboard() {
    val activity = findActivity() ?: return
    // Falls back to the decor view when nothing has focus, because hideSoftInputFromWindow only
    // needs a token of the window.
    val view = activity.currentFocus ?: activity.window?.decorView ?: return
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.copyToClipboard(text: String, onCopied: () -> Unit = {}) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // The text doubles as the clip label.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    onCopied()
}

fun Context.hasStoragePermission(): Boolean {
    return ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED
}

/**
 * A short alert in the system alerts colours.
 */
@Suppress("DEPRECATION")
fun Context.showSystemAlert(text: String, systemAlerts: HCTheme.SystemAlerts = HCTheme.SystemAlerts()) {
    val toast = Toast.makeText(applicationContext, text, Toast.LENGTH_LONG)
    val padding = dpToPx(12)
    toast.view = TextView(this).apply {
        this.text = text
        setTextColor(resolveColor(systemAlerts.textColor))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Horizontal padding is twice the vertical. At density 3, dpToPx(12) is 36, so the sides
        // get 72 px and the top and bottom get 36 px.
        setPadding(padding * 2, padding, padding * 2, padding)
        gravity = Gravity.CENTER
        background = DrawableBuilder()
            .rectangle()
            .cornerRadius(dpToPx(8))
            .solidColor(resolveColor(systemAlerts.backgroundColor))
            .build()
    }
    toast.show()
}

fun Context.openEmail(email: String) {
    startActivitySafely(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
}

fun Context.dialPhone(phone: String?) {
    // A null or blank number starts no intent at all.
    if (phone.isNullOrBlank()) return
    startActivitySafely(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

fun Context.openFile(uri: Uri, mimeType: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, mimeType)
    // Lets the receiving app read the content URI without a permission of its own.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivitySafely(intent)
}

fun Context.openBrandingPage() {
    startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.branding_url))))
}

/**
 * Removes the notifications shown for this chat (posted with the chat id).
 */
fun Context.cancelChatNotifications(chatId: Int) {
    // Negative ids are ignored, and the chat id is used directly as the notification id.
    if (chatId < 0) return
    NotificationManagerCompat.from(this).cancel(chatId)
}

/**
 * Adds http:// to an address without a scheme; null gives "".
 */
fun toWebUrl(url: String?): String {
    if (url == null) return ""
    val trimmed = url.trim()
    return if (trimmed.contains("://") || trimmed.startsWith("mailto:") || trimmed.startsWith("tel:")) {
        trimmed
    } else {
        "http://$trimmed"
    }
}

private fun Context.startActivitySafely(intent: Intent) {
    // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (findActivity() == null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(applicationContext, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
    }
}
