/*
 * A result callback with an optional success handler and a required error handler.
 */
package com.synevik.library.core

interface Callback<T> {
    fun onSuccess(data: T) {}
    fun onError(message: String)
}
