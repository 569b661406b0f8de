/*
 * Writes debug-level entries to the Android log under the caller's tag.
 */
package app.utils.logging

import android.util.Log

/** Debug log of the SDK. */
object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
