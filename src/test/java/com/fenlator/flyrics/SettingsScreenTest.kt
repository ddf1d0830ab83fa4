/*
 * Drives the Settings screen of MainActivity tab by tab under Robolectric. Every tab must list its
 * labels. Changes to switches, sliders, the font, tokens, colours, the source priority list and
 * the music-app checkboxes are stored at once, without a separate save step. The colour picker and
 * the info dialog open and close. Tests read results back from preferences through saved() rather
 * than from the UI. Lookups by index (unlabeled, hasSetTextAction, Role.Switch) depend on node
 * order on the current tab.
 */
package com.fenlator.flyrics

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.AppConfig
import com.fenlator.flyrics.config.LyricsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it always reads the rule's current activity.
     */
    private val ctx get() = rule.activity
    /**
     * Loads from preferences rather than the composition, so assertions see only what was
     * persisted.
     */
    private fun saved() = PreferencesManager.getLyricsConfig(ctx)

    /**
     * Opens Settings through the bottom bar, then selects the tab, API by default.
     */
    private fun open(tab: String = "API") {
        rule.onNodeWithText("Settings").tap()
        tab(tab)
    }

    /**
     * Matching on Role.Tab as well as text keeps a setting with the same wording from being tapped
     * instead.
     */
    private fun tab(title: String) = rule.onNode(role(Role.Tab) and hasText(title)).tap()

    // Items may sit under the floating buttons or below the fold: click through the semantics action.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    private fun role(r: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, r)

    /** Icon buttons without a label (priority arrows, add) and the colour swatches. */
    private val unlabeled = hasClickAction() and SemanticsMatcher("unlabeled") { n ->
        listOf(SemanticsProperties.Text, SemanticsProperties.EditableText, SemanticsProperties.ContentDescription,
            SemanticsProperties.ToggleableState).none { n.config.contains(it) }
    }

    /**
     * Returns the text the i-th editable field exposes. The token test uses it to tell a masked
     * value from plain text.
     */
    private fun editable(i: Int) = rule.onAllNodes(hasSetTextAction())[i].fetchSemanticsNode()
        .config[SemanticsProperties.EditableText].text

    @Test
    fun tabsListEverySettingAndChangesAreSavedAndBroadcast() {
        // mapOf keeps insertion order, so the tabs are visited in this order.
        val tabs = mapOf(
            "API" to listOf(R.string.api_type, R.string.flyrics_url, R.string.music_app_label,
                R.string.enable_response_cache, R.string.overwrite_response_cache),
            "Text" to listOf(R.string.default_text_size, R.string.highlight_text_size, R.string.next_line_text_size,
                R.string.baseline_shift, R.string.type_face, R.string.experimental_ruby, R.string.single_line_mode,
                R.string.continuous_line_mode, R.string.horizontal_wipe_highlight, R.string.smoothly_animation),
            "Window" to listOf(R.string.focus_mode_size, R.string.horizontal_focus_ratio, R.string.auto_scroll_timeout,
                R.string.scroll_stop_delay, R.string.always_screen_on, R.string.set_background_artwork),
            "Token" to listOf(R.string.auth_token_label, R.string.media_user_token_label, R.string.user_token_label,
                R.string.flyrics_token_label, R.string.spotify_sp_dc_label, R.string.auto_update_auth_token),
            "Color" to listOf(R.string.voice1_color_setting, R.string.voice2_color_setting, R.string.group_color_setting,
                R.string.dark_brightness_threshold),
            "Misc" to listOf(R.string.misc_settings_description)
        )
        rule.onNodeWithText("Settings").tap()
        tabs.forEach { (tab, labels) ->
            tab(tab)
            // Counts matches instead of asserting a single node, since a label may appear more
            // than once on a tab.
            labels.forEach { assertTrue(rule.onAllNodesWithText(ctx.getString(it)).fetchSemanticsNodes().isNotEmpty()) }
        }
        listOf(R.string.default_color, R.string.current_line_color, R.string.highlight_color,
            R.string.background_color, R.string.background_highlight_color).forEach {
            tab("Color")
            // Each colour label appears three times, once per colour group listed for that tab.
            rule.onAllNodesWithText(ctx.getString(it)).assertCountEquals(3)
        }

        tab("API")
        // Cleared so only a broadcast caused by the toggle below can match.
        shadowOf(ctx.application).clearBroadcastIntents()
        rule.onAllNodes(role(Role.Switch))[0].tap() // response cache
        rule.waitForIdle()
        // One tap turns the first switch off, so it starts on.
        assertFalse(saved().enableResponseCache)
        // The change is announced with UPDATE_CONFIG, addressed to this app's own package.
        assertTrue(shadowOf(ctx.application).broadcastIntents.any {
            it.action == "com.fenlator.flyrics.UPDATE_CONFIG" && it.`package` == ctx.packageName
        })

        tab("Text")
        // The first slider on the Text tab is the default text size; SetProgress sets it to 30
        // directly.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        // Tapping the current font opens the choices; picking monospace stores it.
        rule.onNodeWithText("sans-serif").tap()
        rule.onNodeWithText("monospace").tap()
        rule.waitForIdle()
        assertEquals(30f, saved().textSizeDefault)
        assertEquals("monospace", saved().typeFace)
    }

    @Test
    fun tokenFieldsEditShowHideAndDeleteWithConfirmation() {
        open("Token")
        // The first editable field on the Token tab holds authToken.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("secret")
        rule.waitForIdle()
        assertEquals("secret", saved().authToken)
        assertNotEquals("secret", editable(0)) // masked
        // The first Show icon reveals the value, and its description turns to Hide.
        rule.onAllNodesWithContentDescription("Show")[0].tap()
        assertEquals("secret", editable(0))
        rule.onAllNodesWithContentDescription("Hide")[0].tap()
        assertNotEquals("secret", editable(0))

        // Delete asks first: 取消 keeps the token, and 确定 clears it to an empty string.
        rule.onAllNodesWithContentDescription("Delete")[0].tap()
        rule.onNodeWithText("取消").tap()
        assertEquals("secret", saved().authToken)
        rule.onAllNodesWithContentDescription("Delete")[0].tap()
        rule.onNodeWithText("确定").tap()
        rule.waitForIdle()
        assertEquals("", saved().authToken)

        // The Flyrics URL is shown as typed and deleted without asking.
        tab("API")
        // On the API tab the first editable field is the Flyrics URL, shown unmasked.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("http://lyrics.test")
        assertEquals("http://lyrics.test", editable(0))
        // The URL's Delete is the last on the tab; it clears at once, and no confirmation appears.
        rule.onAllNodesWithContentDescription("Delete").onLast().tap()
        rule.onNodeWithText("确定").assertDoesNotExist()
        rule.waitForIdle()
        assertEquals("", saved().flyricsUrl)
    }

    @Test
    fun colourPickerAppliesAndResetRestoresDefault() {
        open("Color")
        rule.onAllNodes(unlabeled)[0].tap() // voice 1, default colour
        rule.onNodeWithText("Select a colour for Default colour").assertExists()
        // The picker opens on the current colour, #AAAAAA.
        listOf("Hue: 0", "Saturation: 0", "Lightness: 67").forEach { rule.onNodeWithText(it).assertExists() }
        // Restricted to nodes inside the dialog, so sliders on the settings page behind it are not
        // counted.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog()))
        // Worked: the start values follow from #AAAAAA, a grey, where 170 / 255 ≈ 0.667 gives 67.
        // Setting 120, 100 and 100 must give opaque pure green, 0xFF00FF00.
        listOf(120f, 100f, 100f).forEachIndexed { i, v ->
            sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
        }
        rule.onNodeWithText("Apply").tap()
        rule.waitForIdle()
        assertEquals(0xFF00FF00.toInt(), saved().textColorDefaultVoice1)

        // The first Reset belongs to voice 1's default colour and puts back the LyricsConfig()
        // default.
        rule.onAllNodesWithText("Reset")[0].tap()
        rule.waitForIdle()
        assertEquals(LyricsConfig().textColorDefaultVoice1, saved().textColorDefaultVoice1)
    }

    @Test
    fun apiPriorityChosenAndOrderedIsSaved() {
        open()
        // The default order is shown with 1-based positions.
        listOf("1. Apple Music", "2. Petitlyrics", "3. Spotify", "4. Flyrics").forEach { rule.onNodeWithText(it).assertExists() }
        // After the move, the first two entries swap, and numbering follows the new order.
        rule.onAllNodes(unlabeled)[1].tap() // Apple Music down
        rule.onNodeWithText("1. Petitlyrics").assertExists()
        rule.onAllNodesWithContentDescription("Delete")[2].tap() // remove Spotify
        // A removed source stays listed without a number, so it can be added again.
        rule.onNodeWithText("Spotify").assertExists()
        rule.waitForIdle()
        assertEquals(listOf(ApiType.Petitlyrics, ApiType.AppleMusic, ApiType.Flyrics), saved().apis)
        // Adding appends at the end, so it comes back fourth.
        rule.onAllNodes(unlabeled)[6].tap() // add Spotify back, last
        rule.waitForIdle()
        assertEquals(listOf(ApiType.Petitlyrics, ApiType.AppleMusic, ApiType.Flyrics, ApiType.Spotify), saved().apis)
        rule.onNodeWithText("4. Spotify").assertExists()
    }

    @Test
    fun musicAppsEnableAndDisable() {
        // Installs a fake package under a name AppConfig.musicApps can contain, labelled through
        // nonLocalizedLabel.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.spotify.music"
            applicationInfo = ApplicationInfo().apply { packageName = "com.spotify.music"; nonLocalizedLabel = "Fake Player" }
        })
        open()
        rule.onNodeWithText("Fake Player").assertExists()
        // The fake player's row holds the only checkbox on the tab.
        val box = rule.onNode(role(Role.Checkbox))
        box.assertIsOn().tap()
        box.assertIsOff()
        assertEquals(listOf("com.spotify.music"), PreferencesManager.getDisabledMusicApps(ctx))
        // AppConfig.musicApps follows the stored list at once, with no restart.
        assertTrue(AppConfig.musicApps.none { it.packageName == "com.spotify.music" })
        box.tap()
        box.assertIsOn()
        assertEquals(emptyList<String>(), PreferencesManager.getDisabledMusicApps(ctx))
        assertTrue(AppConfig.musicApps.any { it.packageName == "com.spotify.music" })
    }

    @Test
    fun descriptionOpensInDialog() {
        open()
        // The detail text is absent until its Info icon is tapped.
        val detail = ctx.getString(R.string.api_type_detail)
        rule.onNodeWithText(detail).assertDoesNotExist()
        rule.onAllNodesWithContentDescription("Info")[0].tap()
        // The dialog-ancestor match separates the dialog's title from the same label on the page.
        rule.onNode(hasAnyAncestor(isDialog()) and hasText("Lyrics sources")).assertExists()
        rule.onNodeWithText(detail).assertExists()
        rule.onNodeWithText("Close").tap()
        rule.onNodeWithText(detail).assertDoesNotExist()
    }
}
