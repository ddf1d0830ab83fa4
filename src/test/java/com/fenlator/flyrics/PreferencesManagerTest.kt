/*
 * Checks PreferencesManager against the lyrics_prefs SharedPreferences file it writes.
 * LyricsConfig round-trips as JSON under lyrics_config, and stored JSON lacking keys loads with
 * defaults. The disabled-apps list and both log filter sets round-trip too, with defaults only
 * before the first save. prefs writes raw values into that file, to reach the load paths for old
 * or unknown data.
 */
package com.fenlator.flyrics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.logging.Logger.LogMethod
import com.fenlator.flyrics.logging.Logger.LogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the file afresh.
     */
    private val prefs get() = ctx.getSharedPreferences("lyrics_prefs", Context.MODE_PRIVATE)

    @Test
    fun lyricsConfigRoundTripsAndOldStoredConfigsMigrate() {
        // With nothing stored, loading yields the default LyricsConfig().
        assertEquals(LyricsConfig(), PreferencesManager.getLyricsConfig(ctx))
        // Covers a list, a string, a boolean, a float, an int, a long and an ARGB colour whose top
        // bit is set. That colour is negative after toInt(), so a round trip must keep its sign.
        val changed = LyricsConfig(
            apis = listOf(ApiType.Flyrics, ApiType.AppleMusic), authToken = "t", horizontalWipeHighlight = false,
            textSizeDefault = 30f, focusModeHeight = 321, scrollStopDelayMs = 1234L, textColorHighlightGroup = 0x80123456.toInt()
        )
        PreferencesManager.saveLyricsConfig(ctx, changed)
        assertEquals(changed, PreferencesManager.getLyricsConfig(ctx))

        // Stored before horizontalWipeHighlight existed: the effect stays off, other missing keys take their defaults.
        prefs.edit().putString("lyrics_config", """{"textSizeDefault":30.0,"apis":["Spotify"]}""").commit()
        assertEquals(
            LyricsConfig(textSizeDefault = 30f, apis = listOf(ApiType.Spotify), horizontalWipeHighlight = false),
            PreferencesManager.getLyricsConfig(ctx)
        )
        // An explicit value is read as stored; only an absent key makes the effect fall back to
        // off.
        prefs.edit().putString("lyrics_config", """{"horizontalWipeHighlight":true}""").commit()
        assertTrue(PreferencesManager.getLyricsConfig(ctx).horizontalWipeHighlight)
    }

    @Test
    fun disabledAppsAndLogFiltersStoredValues() {
        assertEquals(emptyList<String>(), PreferencesManager.getDisabledMusicApps(ctx))
        // Both order and letter case of the package names are kept.
        PreferencesManager.saveDisabledMusicApps(ctx, listOf("a.b", "C.d"))
        assertEquals(listOf("a.b", "C.d"), PreferencesManager.getDisabledMusicApps(ctx))

        // Defaults only while never saved; a saved empty selection stays empty.
        assertEquals(setOf(LogMethod.INFO, LogMethod.NETWORK), PreferencesManager.getSelectedLogMethods(ctx))
        assertEquals(setOf(LogType.DEFAULT, LogType.NETWORK), PreferencesManager.getSelectedLogTypes(ctx))
        // A saved empty set must stay distinct from never having saved.
        PreferencesManager.saveSelectedLogMethods(ctx, emptySet())
        PreferencesManager.saveSelectedLogTypes(ctx, emptySet())
        assertEquals(emptySet<LogMethod>(), PreferencesManager.getSelectedLogMethods(ctx))
        assertEquals(emptySet<LogType>(), PreferencesManager.getSelectedLogTypes(ctx))

        // Stored names that no constant has any more are dropped.
        prefs.edit().putStringSet("selected_log_methods", setOf("ERROR", "VERBOSE"))
            .putStringSet("selected_log_types", setOf("NETWORK", "UI")).commit()
        // Worked: {ERROR, VERBOSE} loads as {ERROR}, and {NETWORK, UI} loads as {NETWORK}.
        assertEquals(setOf(LogMethod.ERROR), PreferencesManager.getSelectedLogMethods(ctx))
        assertEquals(setOf(LogType.NETWORK), PreferencesManager.getSelectedLogTypes(ctx))
    }
}
