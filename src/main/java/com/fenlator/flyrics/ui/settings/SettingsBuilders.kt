/*
 * Turns a LyricsConfig into the SettingItem list for each settings tab, using small Context
 * helpers to resolve string resource ids into label, one-liner and detail text. Each item keeps
 * the config it was built from, and each callback passes updateConfig a copy of that config. So a
 * list must be rebuilt after every update; otherwise a second change would start from the old
 * config and drop the first. Sliders hold Float values, and integer fields are converted back with
 * roundToInt before writing. The API order takes its default from LyricsConfig.DEFAULT_APIS, not
 * from a new config.
 */
package com.fenlator.flyrics.ui.settings

import android.content.Context
import kotlin.math.roundToInt

import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.LyricsConfig

// Each builder returns one tab's items from the current config. Every callback writes a copy of
// that config with one field changed; defaults come from a fresh LyricsConfig().

private fun Context.sectionTitle(title: Int, description: Int) =
    SettingItem.SectionTitle(getString(title), getString(description))

/**
 * Argument order follows ToggleSetting's: label, one-liner, detail, current value, default,
 * callback.
 */
private fun Context.toggle(label: Int, short: Int, detail: Int, value: Boolean, default: Boolean, onChange: (Boolean) -> Unit) =
    SettingItem.ToggleSetting(getString(label), getString(short), getString(detail), value, default, onChange)

/**
 * SliderSetting takes the callback before the default, so this helper reorders its arguments and
 * callers can pass value and default side by side.
 */
private fun Context.slider(
    label: Int, short: Int, detail: Int, value: Float, default: Float,
    range: ClosedFloatingPointRange<Float>, steps: Int, onChange: (Float) -> Unit
) = SettingItem.SliderSetting(getString(label), getString(short), getString(detail), value, onChange, default, range, steps)

// Tokens are masked and need a confirmation to delete; other text fields are shown as typed.
private fun Context.textField(label: Int, short: Int, detail: Int, value: String, default: String, token: Boolean, onChange: (String) -> Unit) =
    SettingItem.TextFieldSetting(
        getString(label), getString(short), getString(detail), value, onChange, default,
        requireDeleteConfirm = token, isVisible = !token
    )

/**
 * API tab: provider order, the flyrics URL, music apps and the two response cache switches.
 */
fun buildApiSettings(config: LyricsConfig, updateConfig: (LyricsConfig) -> Unit, context: Context): List<SettingItem> = with(context) {
    val defaults = LyricsConfig()
    // The priority item gets an empty one-liner, so no second line appears under its label. The
    // music app item's callback does nothing, because MusicAppSettingItem saves the disabled apps
    // itself.
    listOf(
        sectionTitle(R.string.api_setting, R.string.api_setting_description),
        SettingItem.ApiPrioritySetting(
            getString(R.string.api_type), "", getString(R.string.api_type_detail),
            config.apis, { updateConfig(config.copy(apis = it)) }, LyricsConfig.DEFAULT_APIS
        ),
        textField(R.string.flyrics_url, R.string.flyrics_url_short, R.string.flyrics_url_detail, config.flyricsUrl, defaults.flyricsUrl, false) {
            updateConfig(config.copy(flyricsUrl = it))
        },
        SettingItem.MusicAppSetting(
            getString(R.string.music_app_label), getString(R.string.music_app_short_description),
            getString(R.string.music_app_detailed_description), {}
        ),
        toggle(R.string.enable_response_cache, R.string.toggle_response_cache, R.string.toggle_response_cache_detail, config.enableResponseCache, defaults.enableResponseCache) {
            updateConfig(config.copy(enableResponseCache = it))
        },
        toggle(R.string.overwrite_response_cache, R.string.toggle_overwrite_response_cache, R.string.toggle_overwrite_response_cache_detail, config.overwriteResponseCache, defaults.overwriteResponseCache) {
            updateConfig(config.copy(overwriteResponseCache = it))
        }
    )
}

/**
 * Text tab: three text sizes, a baseline shift, a typeface and five display switches.
 */
fun buildTextSettings(config: LyricsConfig, updateConfig: (LyricsConfig) -> Unit, context: Context): List<SettingItem> = with(context) {
    val defaults = LyricsConfig()
    // Text sizes in sp, whole steps from 10 to 60.
    val sizes = 10f..60f
    // The typeface options list the CUSTOM_FONTS keys first, then the generic families sans-serif,
    // serif and monospace; the chosen name is stored as given.
    listOf(
        sectionTitle(R.string.text, R.string.text_description),
        slider(R.string.default_text_size, R.string.default_text_size_short, R.string.default_text_size_detail, config.textSizeDefault, defaults.textSizeDefault, sizes, 49) {
            // 49 steps over 10..60 give 51 stops one sp apart, so the written values land on whole
            // sp.
            updateConfig(config.copy(textSizeDefault = it))
        },
        slider(R.string.highlight_text_size, R.string.highlight_text_size_short, R.string.highlight_text_size_detail, config.textSizeHighlight, defaults.textSizeHighlight, sizes, 49) {
            // The highlight and next-line sizes share that range and step count but write separate
            // fields.
            updateConfig(config.copy(textSizeHighlight = it))
        },
        slider(R.string.next_line_text_size, R.string.next_line_text_size_short, R.string.next_line_text_size_detail, config.textSizeNextLine, defaults.textSizeNextLine, sizes, 49) {
            updateConfig(config.copy(textSizeNextLine = it))
        },
        slider(R.string.baseline_shift, R.string.baseline_shift_short, R.string.baseline_shift_detail, config.baselineShiftPx.toFloat(), defaults.baselineShiftPx.toFloat(), -50f..50f, 99) {
            // Range −50..50 with 99 steps gives 101 whole-number stops; roundToInt turns the Float
            // back into the Int field, so 12.0 becomes 12.
            updateConfig(config.copy(baselineShiftPx = it.roundToInt()))
        },
        SettingItem.DropdownSetting(
            getString(R.string.type_face), getString(R.string.type_face_short), getString(R.string.type_face_detail),
            config.typeFace, LyricsConfig.CUSTOM_FONTS.keys.toList() + listOf("sans-serif", "serif", "monospace"),
            { updateConfig(config.copy(typeFace = it)) }, defaults.typeFace
        ),
        toggle(R.string.experimental_ruby, R.string.toggle_ruby, R.string.toggle_ruby_detail, config.withRuby, defaults.withRuby) {
            updateConfig(config.copy(withRuby = it))
        },
        toggle(R.string.single_line_mode, R.string.toggle_single_line_mode, R.string.toggle_single_line_mode_detail, config.singleLineMode, defaults.singleLineMode) {
            // Single-line and continuous-line modes are separate Booleans, each changed on its
            // own.
            updateConfig(config.copy(singleLineMode = it))
        },
        toggle(R.string.continuous_line_mode, R.string.toggle_continuous_line_mode, R.string.toggle_continuous_line_mode_detail, config.continuousLineMode, defaults.continuousLineMode) {
            updateConfig(config.copy(continuousLineMode = it))
        },
        toggle(R.string.horizontal_wipe_highlight, R.string.toggle_horizontal_wipe_highlight, R.string.toggle_horizontal_wipe_highlight_detail, config.horizontalWipeHighlight, defaults.horizontalWipeHighlight) {
            updateConfig(config.copy(horizontalWipeHighlight = it))
        },
        toggle(R.string.smoothly_animation, R.string.toggle_smoothly_animation, R.string.toggle_smoothly_animation_detail, config.smoothlyAnimation, defaults.smoothlyAnimation) {
            updateConfig(config.copy(smoothlyAnimation = it))
        }
    )
}

/**
 * Window tab: focus-mode height, horizontal focus ratio, two scroll timings and two window
 * switches.
 */
fun buildWindowSettings(config: LyricsConfig, updateConfig: (LyricsConfig) -> Unit, context: Context): List<SettingItem> = with(context) {
    val defaults = LyricsConfig()
    listOf(
        sectionTitle(R.string.window_size, R.string.window_size_description),
        // dp, 80 (the pinch minimum) to 800 in steps of 10.
        slider(R.string.focus_mode_size, R.string.focus_mode_size_short, R.string.focus_mode_size_detail, config.focusModeHeight.toFloat(), defaults.focusModeHeight.toFloat(), 80f..800f, 71) {
            // 71 steps give 73 stops, (800 − 80) / 72 = 10 dp apart. The same focusModeHeight
            // field is written when a pinch on the overlay ends, so the pinch result and this
            // slider share one value.
            updateConfig(config.copy(focusModeHeight = it.roundToInt()))
        },
        slider(R.string.horizontal_focus_ratio, R.string.horizontal_focus_ratio_short, R.string.horizontal_focus_ratio_detail, config.horizontalFocusRatio, defaults.horizontalFocusRatio, 0f..1f, 19) {
            // 19 steps over 0..1 give 21 stops 0.05 apart; because the range ends at 1,
            // SliderSettingItem shows the value with two decimals, for example 0.35.
            updateConfig(config.copy(horizontalFocusRatio = it))
        },
        // ms, in steps of 100.
        slider(R.string.auto_scroll_timeout, R.string.auto_scroll_timeout_short, R.string.auto_scroll_timeout_detail, config.autoScrollTimeoutMs.toFloat(), defaults.autoScrollTimeoutMs.toFloat(), 0f..10000f, 99) {
            // 99 steps over 0..10000 give 101 stops 100 ms apart; roundToInt then toLong fills the
            // Long field, and 0 is a selectable value.
            updateConfig(config.copy(autoScrollTimeoutMs = it.roundToInt().toLong()))
        },
        slider(R.string.scroll_stop_delay, R.string.scroll_stop_delay_short, R.string.scroll_stop_delay_detail, config.scrollStopDelayMs.toFloat(), defaults.scrollStopDelayMs.toFloat(), 0f..5000f, 49) {
            // 49 steps over 0..5000 also give stops 100 ms apart, 51 in all.
            updateConfig(config.copy(scrollStopDelayMs = it.roundToInt().toLong()))
        },
        toggle(R.string.always_screen_on, R.string.toggle_always_screen_on, R.string.toggle_always_screen_on_detail, config.flagKeepScreenOn, defaults.flagKeepScreenOn) {
            updateConfig(config.copy(flagKeepScreenOn = it))
        },
        toggle(R.string.set_background_artwork, R.string.toggle_background_artwork, R.string.toggle_background_artwork_detail, config.setBackgroundArtwork, defaults.setBackgroundArtwork) {
            updateConfig(config.copy(setBackgroundArtwork = it))
        }
    )
}

/**
 * Token tab: five masked text fields whose clearing needs a confirmation, followed by one switch
 * for automatic auth token updates.
 */
fun buildTokenSettings(config: LyricsConfig, updateConfig: (LyricsConfig) -> Unit, context: Context): List<SettingItem> = with(context) {
    val defaults = LyricsConfig()
    listOf(
        sectionTitle(R.string.token_setting, R.string.token_setting_description),
        textField(R.string.auth_token_label, R.string.auth_token_short, R.string.auth_token_detail, config.authToken, defaults.authToken, true) {
            // Clearing the field sends an empty string through this same copy, as typing does.
            updateConfig(config.copy(authToken = it))
        },
        textField(R.string.media_user_token_label, R.string.media_user_token_short, R.string.media_user_token_detail, config.mediaUserToken, defaults.mediaUserToken, true) {
            updateConfig(config.copy(mediaUserToken = it))
        },
        textField(R.string.user_token_label, R.string.user_token_short, R.string.user_token_detail, config.userToken, defaults.userToken, true) {
            updateConfig(config.copy(userToken = it))
        },
        textField(R.string.flyrics_token_label, R.string.flyrics_token_short, R.string.flyrics_token_detail, config.flyricsToken, defaults.flyricsToken, true) {
            updateConfig(config.copy(flyricsToken = it))
        },
        textField(R.string.spotify_sp_dc_label, R.string.spotify_sp_dc_short, R.string.spotify_sp_dc_detail, config.spotifySpDc, defaults.spotifySpDc, true) {
            updateConfig(config.copy(spotifySpDc = it))
        },
        toggle(R.string.auto_update_auth_token, R.string.toggle_auto_update_auth_token, R.string.toggle_auto_update_auth_token_detail, config.autoUpdateAuthToken, defaults.autoUpdateAuthToken) {
            updateConfig(config.copy(autoUpdateAuthToken = it))
        }
    )
}

// The five colours of one agent, in this order: default, current line, highlight, background,
// background highlight.
private val colorStrings = listOf(
    Triple(R.string.default_color, R.string.default_color_short, R.string.default_color_detail),
    Triple(R.string.current_line_color, R.string.current_line_color_short, R.string.current_line_color_detail),
    Triple(R.string.highlight_color, R.string.highlight_color_short, R.string.highlight_color_detail),
    Triple(R.string.background_color, R.string.background_color_short, R.string.background_color_detail),
    Triple(R.string.background_highlight_color, R.string.background_highlight_color_short, R.string.background_highlight_color_detail)
)

/**
 * Colour tab: a heading, then five colours each for voice 1, voice 2 and group, then the darkness
 * threshold slider.
 */
fun buildColorSettings(config: LyricsConfig, updateConfig: (LyricsConfig) -> Unit, context: Context): List<SettingItem> = with(context) {
    val defaults = LyricsConfig()
    // Builds one agent's block: a heading and five ColorSettings. Index i links the colorStrings
    // entry, the position in the colors list and the branch in set, so all three must list the
    // colours in the same order. colors is applied to both config and defaults to get each current
    // and default value.
    fun agent(title: Int, colors: (LyricsConfig) -> List<Int>, set: (Int, Int) -> LyricsConfig): List<SettingItem> =
        listOf(SettingItem.SectionTitle(getString(title))) + colorStrings.mapIndexed { i, (label, short, detail) ->
            SettingItem.ColorSetting(
                getString(label), getString(short), getString(detail),
                colors(config)[i], colors(defaults)[i], { updateConfig(set(i, it)) }
            )
        }
    // The blocks are joined with + in order, so the tab lists voice 1, voice 2 and group, then the
    // threshold.
    listOf(sectionTitle(R.string.text_color, R.string.text_color_description)) +
        agent(R.string.voice1_color_setting, {
            // The order must match colorStrings: default, current, highlight, background,
            // background highlight.
            listOf(it.textColorDefaultVoice1, it.textColorCurrentVoice1, it.textColorHighlightVoice1, it.textColorBackgroundVoice1, it.textColorBackgroundHighlightVoice1)
        }) { i, color ->
            when (i) {
                0 -> config.copy(textColorDefaultVoice1 = color)
                1 -> config.copy(textColorCurrentVoice1 = color)
                2 -> config.copy(textColorHighlightVoice1 = color)
                3 -> config.copy(textColorBackgroundVoice1 = color)
                else -> config.copy(textColorBackgroundHighlightVoice1 = color)
            }
        } +
        agent(R.string.voice2_color_setting, {
            // Same five-field order as voice 1, for voice 2.
            listOf(it.textColorDefaultVoice2, it.textColorCurrentVoice2, it.textColorHighlightVoice2, it.textColorBackgroundVoice2, it.textColorBackgroundHighlightVoice2)
        }) { i, color ->
            when (i) {
                0 -> config.copy(textColorDefaultVoice2 = color)
                1 -> config.copy(textColorCurrentVoice2 = color)
                2 -> config.copy(textColorHighlightVoice2 = color)
                3 -> config.copy(textColorBackgroundVoice2 = color)
                else -> config.copy(textColorBackgroundHighlightVoice2 = color)
            }
        } +
        agent(R.string.group_color_setting, {
            // Same order again for the group colours.
            listOf(it.textColorDefaultGroup, it.textColorCurrentGroup, it.textColorHighlightGroup, it.textColorBackgroundGroup, it.textColorBackgroundHighlightGroup)
        }) { i, color ->
            when (i) {
                0 -> config.copy(textColorDefaultGroup = color)
                1 -> config.copy(textColorCurrentGroup = color)
                2 -> config.copy(textColorHighlightGroup = color)
                3 -> config.copy(textColorBackgroundGroup = color)
                else -> config.copy(textColorBackgroundHighlightGroup = color)
            }
        } +
        // 0..255, the brightness scale isColorTooDark compares against.
        slider(R.string.dark_brightness_threshold, R.string.dark_brightness_threshold_short, R.string.dark_brightness_threshold_detail, config.darkBrightnessThreshold, defaults.darkBrightnessThreshold, 0f..255f, 254) {
            // 254 steps over 0..255 give 256 whole-number stops, and the Float is stored as is,
            // without rounding.
            updateConfig(config.copy(darkBrightnessThreshold = it))
        }
}

/**
 * The misc tab holds only its heading, with no settings under it.
 */
fun buildMiscSettings(config: LyricsConfig, updateConfig: (LyricsConfig) -> Unit, context: Context): List<SettingItem> =
    listOf(context.sectionTitle(R.string.miscellaneous_settings, R.string.misc_settings_description))
