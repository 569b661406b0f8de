/*
 * Reads an int field, giving null when it is missing, JSON null or not numeric.
 */
package app.extensions

import com.google.gson.JsonObject

internal fun JsonObject.getIntegerOrNull(key: String): Int? {
    val jsonElement = this[key]
    if (jsonElement == null || jsonElement.isJsonNull) return null
    return jsonElement.asString?.toIntOrNull()
}
