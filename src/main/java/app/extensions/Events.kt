/*
 * Publishes events and state changes as broadcasts. Events go out under the HC_EVENTS action,
 * carrying their type, an optional screen and a HashMap of data. States go out under HC_STATE.
 * Every sender does nothing when the context is null.
 */
package app.extensions

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.synevik.library.core.SyneVik
import java.util.HashMap

internal fun Context?.sendEvent(
    eventType: SyneVik.Event,
    screen: SyneVik.Screen? = null,
    map: Map<String, String>? = null
) {
    if (this != null) {
        val intent = Intent("HC_EVENTS").apply {
            putExtra("HC_EVENT_TYPE", eventType)
            screen?.let { screen ->
                putExtra("HC_SCREEN_TYPE", screen)
            }
            map?.let {
                // The map is copied into a HashMap so it can be put as a Serializable extra.
                putExtra("HC_EVENT_DATA", HashMap(it))
            }
        }
        sendBroadcast(intent)
    }
}

internal fun Context?.sendEventWithParcelables(
    eventType: SyneVik.Event,
    map: Map<String, Parcelable>?
) {
    if (this != null) {
        val intent = Intent("HC_EVENTS").apply {
            putExtra("HC_EVENT_TYPE", eventType)
            map?.let {
                putExtra("HC_EVENT_DATA", HashMap(it))
            }
        }
        sendBroadcast(intent)
    }
}

fun Context?.sendEvent(eventType: SyneVik.Event, vararg data: Pair<String, String>) {
    // The pairs become a map, so passing no pairs still attaches an empty map rather than leaving
    // the extra out.
    sendEvent(eventType, null, data.toMap())
}

fun Context?.sendState(state: SyneVik.State) {
    if (this != null) {
        val intent = Intent("HC_STATE").apply {
            putExtra("HC_STATE_TYPE", state)
        }
        sendBroadcast(intent)
    }
}
