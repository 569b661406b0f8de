/*
 * Keeps the server's widget settings in memory and writes each change back as JSON to private
 * preferences. It falls back to the Settings defaults when none are stored or the stored JSON
 * fails to parse.
 */
package com.synevik.library.repository.settings

import android.content.Context
import com.google.gson.Gson
import com.synevik.library.repository.models.remote.settings.Settings

/** The widget settings last received from the server, kept across launches. */
class AdvancedSettingsRepository(context: Context, private val gson: Gson) {

    private val preferences = context.getSharedPreferences("synevik_settings", Context.MODE_PRIVATE)

    @Volatile
    var settings: Settings = preferences.getString(KEY_SETTINGS, null)?.let {
        runCatching { gson.fromJson(it, Settings::class.java) }.getOrNull()
    } ?: Settings()
        private set

    fun isReadStateEnabled(): Boolean = settings.readStateEnabled

    @Synchronized
    fun update(change: (Settings) -> Settings) {
        settings = change(settings)
        preferences.edit().putString(KEY_SETTINGS, gson.toJson(settings)).apply()
    }

    private companion object {
        const val KEY_SETTINGS = "settings"
    }
}
