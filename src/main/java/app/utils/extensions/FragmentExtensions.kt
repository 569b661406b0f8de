/*
 * Asks a fragment for the storage permission that matches the running Android version.
 */
package app.utils.extensions

import androidx.fragment.app.Fragment

/**
 * The answer arrives in the fragment's onRequestPermissionsResult with this request code.
 */
@Suppress("DEPRECATION")
fun Fragment.requestStoragePermission(requestCode: Int) {
    requestPermissions(arrayOf(storagePermission), requestCode)
}
