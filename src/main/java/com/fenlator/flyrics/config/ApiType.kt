/*
 * Lists lyrics sources with display labels and maps stored text back to a source.
 */
package com.fenlator.flyrics.config

enum class ApiType(val displayName: String) {
    AppleMusic("Apple Music"),
    Petitlyrics("Petitlyrics"),
    Musixmatch("Musixmatch"),
    Spotify("Spotify"),
    Flyrics("Flyrics"),
    NoSource("No Source");

    companion object {
        fun fromPersistedValue(raw: String?): ApiType? {
            if (raw.isNullOrBlank()) return null
            // Tries the exact name, then the exact label, then both ignoring case, so "no source"
            // matches NoSource only at the last step.
            return entries.find { it.name == raw }
                ?: entries.find { it.displayName == raw }
                ?: entries.find { it.name.equals(raw, ignoreCase = true) }
                ?: entries.find { it.displayName.equals(raw, ignoreCase = true) }
        }
    }
}
