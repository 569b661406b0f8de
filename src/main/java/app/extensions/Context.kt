/*
 * Turns a dimension resource ID into whole pixels through the context's resources.
 */
package app.extensions

import android.content.Context
import androidx.annotation.DimenRes

internal fun Context.getPixelSize(@DimenRes resource: Int) = resources.getDimensionPixelSize(
    resource
)
