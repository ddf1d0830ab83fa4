package com.fenlator.flyrics.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

/**
 * Every setting of the lyrics window. Persisted as Gson JSON by PreferencesManager; every field
 * has a default, so keys missing from an older stored config keep these values.
 */
@Parcelize
data class LyricsConfig(
    val apis: @WriteWith<ApiTypeListParceler> List<ApiType> = DEFAULT_APIS,

    // Tokens and URLs
    val authToken: String = "",
    val mediaUserToken: String = "",
    val userToken: String = "",
    val flyricsToken: String = "",
    val flyricsUrl: String = "",
    val spotifySpDc: String = "",
    val autoUpdateAuthToken: Boolean = false,

    // Response cache
    val enableResponseCache: Boolean = true,
    val overwriteResponseCache: Boolean = false,

    // Text
    val textSizeDefault: Float = 18f,
    val textSizeHighlight: Float = 22f,
    val textSizeNextLine: Float = 20f,
    val backgroundTextScale: Float = 0.7f,
    val baselineShiftPx: Int = 20,
    val typeFace: String = "sans-serif",
    val withRuby: Boolean = false,
    val singleLineMode: Boolean = false,
    val continuousLineMode: Boolean = false,
    val horizontalWipeHighlight: Boolean = true,
    val smoothlyAnimation: Boolean = true,

    // Window
    val focusModeHeight: Int = 200,
    val horizontalFocusRatio: Float = 0.3f,
    val scrollAnimationMs: Long = 300L,
    val scrollStopDelayMs: Long = 1000L,
    val autoScrollTimeoutMs: Long = 3000L,
    val scrollBarEnable: Boolean = false,
    val flagKeepScreenOn: Boolean = false,
    val setBackgroundArtwork: Boolean = false,

    // Colours (ARGB)
    val textColorDefaultVoice1: Int = 0xFFAAAAAA.toInt(),
    val textColorCurrentVoice1: Int = 0xFFFFFFFF.toInt(),
    val textColorHighlightVoice1: Int = 0xFF4FC3F7.toInt(),
    val textColorBackgroundVoice1: Int = 0xFF888888.toInt(),
    val textColorBackgroundHighlightVoice1: Int = 0xFFB3E5FC.toInt(),
    val textColorDefaultVoice2: Int = 0xFFAAAAAA.toInt(),
    val textColorCurrentVoice2: Int = 0xFFFFFFFF.toInt(),
    val textColorHighlightVoice2: Int = 0xFFF48FB1.toInt(),
    val textColorBackgroundVoice2: Int = 0xFF888888.toInt(),
    val textColorBackgroundHighlightVoice2: Int = 0xFFF8BBD0.toInt(),
    val textColorDefaultGroup: Int = 0xFFAAAAAA.toInt(),
    val textColorCurrentGroup: Int = 0xFFFFFFFF.toInt(),
    val textColorHighlightGroup: Int = 0xFFA5D6A7.toInt(),
    val textColorBackgroundGroup: Int = 0xFF888888.toInt(),
    val textColorBackgroundHighlightGroup: Int = 0xFFC8E6C9.toInt(),
    // Randomly generated agent colours darker than this (0..255) are rejected.
    val darkBrightnessThreshold: Float = 60f,
) : Parcelable {
    companion object {
        val DEFAULT_APIS: List<ApiType> = listOf(ApiType.AppleMusic, ApiType.Petitlyrics, ApiType.Spotify, ApiType.Flyrics)

        /** Font name -> asset path. No fonts ship in assets, so the map is empty. */
        val CUSTOM_FONTS: Map<String, String> = emptyMap()
    }
}
