/*
 * Reports network connectivity through the deprecated NetworkInfo API, hence the suppression; the
 * image loaders in this package skip their requests when it returns false.
 */
package app.extensions

import android.content.Context
import android.net.ConnectivityManager

/**
 * True while the active network is connected. Needs ACCESS_NETWORK_STATE; without a
 * ConnectivityManager it assumes a connection.
 */
@Suppress("DEPRECATION")
internal fun Context.isConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
    return manager.activeNetworkInfo?.isConnected == true
}
