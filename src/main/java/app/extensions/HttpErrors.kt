/*
 * Classifies an exception as a Retrofit HTTP failure with codes 401/403 or 400/404.
 */
package app.extensions

import retrofit2.HttpException

internal fun Exception.isUnauthorized(): Boolean {
    return (this is HttpException && (this.code() == 401 || this.code() == 403))
}

internal fun Exception.isBadRequestOrNotFound(): Boolean {
    return (this is HttpException && (this.code() == 400 || this.code() == 404))
}
