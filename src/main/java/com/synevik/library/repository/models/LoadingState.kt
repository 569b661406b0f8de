/*
 * Loading, loaded or failed; Loading and Error are LoadingState<Nothing>, so either fits any
 * LoadingState<T>.
 */
package com.synevik.library.repository.models

sealed class LoadingState<out T> {
    class Loading(val tag: String) : LoadingState<Nothing>()
    class Loaded<out T>(val data: T, val tag: String? = null) : LoadingState<T>()
    class Error(val tag: String, val message: String?) : LoadingState<Nothing>()
}
