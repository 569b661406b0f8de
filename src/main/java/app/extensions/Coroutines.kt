/*
 * Retries a suspending block, ignoring IOExceptions and waiting between tries with a delay that is
 * multiplied by factor and capped at maxDelay.
 */
package app.extensions

import android.util.Log
import kotlinx.coroutines.delay
import java.io.IOException

internal suspend fun <T> retryIO(
    times: Int = 20,
    initialDelay: Long = 500L,
    maxDelay: Long = 1000L,
    factor: Double = 2.0,
    block: suspend () -> T
): T {
    var currentDelay = initialDelay
    repeat(times - 1) {
        try {
            return block()
        } catch (e: IOException) {
            /* ignore */
        }
        delay(currentDelay)
        // With the defaults, the waits run 500, 1000, 1000 ms and so on.
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
        Log.d("currentDelay", currentDelay.toString())
    }
    // This final try sits outside the catch, so its IOException reaches the caller.
    return block() /* last attempt */
}
