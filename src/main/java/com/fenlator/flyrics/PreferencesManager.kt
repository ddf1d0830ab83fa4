package com.fenlator.flyrics

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.lyrics.provider.spotify.SpotifyLyricsFetcher

/**
 * All settings share one private SharedPreferences file. Objects are stored as Gson JSON strings,
 * and enum sets are stored as sets of constant names.
 */
object PreferencesManager {

    private const val PREFS_NAME = "lyrics_prefs"
    private const val KEY_LYRICS_CONFIG = "lyrics_config"
    private const val KEY_PRIVATE_INFO = "private_info"
    private const val KEY_DISABLED_MUSIC_APPS = "disabled_music_apps"
    private const val KEY_SELECTED_LOG_METHODS = "selected_log_methods"
    private const val KEY_SELECTED_LOG_TYPES = "selected_log_types"

    private val gson = Gson()

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Save LyricsConfig
    fun saveLyricsConfig(context: Context, config: LyricsConfig) {
        val json = gson.toJson(config) // Convert LyricsConfig to JSON string
        getPreferences(context).edit {
            putString(KEY_LYRICS_CONFIG, json) // Save the JSON string
        }
    }

    // Retrieve LyricsConfig
    fun getLyricsConfig(context: Context): LyricsConfig {
        val json = getPreferences(context).getString(KEY_LYRICS_CONFIG, null) // Get the stored JSON string
        return if (json != null) {
            deserializeLyricsConfig(json)
        } else {
            LyricsConfig() // Return a default LyricsConfig if not found
        }
    }

    @VisibleForTesting
    internal fun deserializeLyricsConfig(json: String): LyricsConfig {
        // The JSON is parsed to a tree first so the presence of individual keys can be checked.
        // JSON that is not an object throws here.
        val jsonObject = JsonParser.parseString(json).asJsonObject
        val restored = gson.fromJson(jsonObject, LyricsConfig::class.java)

        // Backward compatibility: old saved configs did not have this field.
        // When missing, keep the effect disabled.
        return if (jsonObject.has("horizontalWipeHighlight")) restored!! else restored.copy(horizontalWipeHighlight = false)
    }

    // Save Spotify AccessTokenResponse
    fun saveAccessTokenResponse(context: Context, tokenResponse: SpotifyLyricsFetcher.GetAccessTokenResponse) {
        val json = gson.toJson(tokenResponse) // Convert AccessTokenResponse to JSON string
        getPreferences(context).edit {
            putString(KEY_PRIVATE_INFO, json) // Save the JSON string
        }
    }

    // Retrieve Spotify AccessTokenResponse
    fun getAccessTokenResponse(context: Context): SpotifyLyricsFetcher.GetAccessTokenResponse {
        val json = getPreferences(context).getString(KEY_PRIVATE_INFO, null) // Get the stored JSON string
        return if (json != null) {
            // The !! throws if the stored string was JSON null or empty, because Gson returns null
            // for those.
            gson.fromJson(json, SpotifyLyricsFetcher.GetAccessTokenResponse::class.java)!! // Convert JSON back to AccessTokenResponse
        } else {
            SpotifyLyricsFetcher.GetAccessTokenResponse() // Return a default AccessTokenResponse if not found
        }
    }

    // Save Disabled Music Apps
    fun saveDisabledMusicApps(context: Context, disabledApps: List<String>) {
        val json = gson.toJson(disabledApps)
        getPreferences(context).edit { putString(KEY_DISABLED_MUSIC_APPS, json) }
    }

    // Retrieve Disabled Music Apps
    fun getDisabledMusicApps(context: Context): List<String> {
        val json = getPreferences(context).getString(KEY_DISABLED_MUSIC_APPS, null)
        return if (json != null) {
            // A stored JSON null makes fromJson return null, and toList then throws. Malformed
            // JSON throws from Gson.
            gson.fromJson(json, Array<String>::class.java).toList()
        } else {
            emptyList()
        }
    }

    // Save Selected Log Methods
    fun saveSelectedLogMethods(context: Context, methods: Set<Logger.LogMethod>) {
        val methodNames = methods.map { it.name }
        getPreferences(context).edit {
            // Constants are stored by name, so renaming one drops it from the set loaded later.
            putStringSet(KEY_SELECTED_LOG_METHODS, methodNames.toSet())
        }
    }

    // Retrieve Selected Log Methods
    fun getSelectedLogMethods(context: Context): Set<Logger.LogMethod> {
        // Defaults apply only when the key was never saved. A saved empty set loads as empty.
        val defaultMethods = setOf("INFO", "NETWORK")
        // Stored names that match no current constant are skipped by mapNotNull. The elvis branch
        // only runs if getStringSet returns null.
        return getPreferences(context).getStringSet(KEY_SELECTED_LOG_METHODS, defaultMethods)
            ?.mapNotNull { name -> Logger.LogMethod.entries.find { it.name == name } }?.toSet()
            ?: defaultMethods.mapNotNull { name -> Logger.LogMethod.entries.find { it.name == name } }.toSet()
    }

    // Save Selected Log Types
    fun saveSelectedLogTypes(context: Context, types: Set<Logger.LogType>) {
        val typeNames = types.map { it.name }
        getPreferences(context).edit {
            putStringSet(KEY_SELECTED_LOG_TYPES, typeNames.toSet())
        }
    }

    // Retrieve Selected Log Types
    fun getSelectedLogTypes(context: Context): Set<Logger.LogType> {
        // Same rules as for log methods: defaults only when the key is absent, and unknown names
        // are dropped.
        val defaultTypes = setOf("DEFAULT", "NETWORK")
        return getPreferences(context).getStringSet(KEY_SELECTED_LOG_TYPES, defaultTypes)
            ?.mapNotNull { name -> Logger.LogType.entries.find { it.name == name } }?.toSet()
            ?: defaultTypes.mapNotNull { name -> Logger.LogType.entries.find { it.name == name } }.toSet()
    }
}
