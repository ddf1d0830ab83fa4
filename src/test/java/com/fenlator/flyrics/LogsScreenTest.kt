/*
 * Drives the Logs screen of MainActivity under Robolectric as one ordered scenario. Entries sent
 * through Logger show or hide by the method and type filters, and filter changes are stored
 * through PreferencesManager. An entry's detail dialog copies it to the clipboard, and the
 * clear-logs confirmation can be cancelled or confirmed. The closing checks after an activity
 * recreate assert the filter state set midway, so the steps can't be reordered freely.
 */
package com.fenlator.flyrics

import android.content.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.fenlator.flyrics.logging.LogRepository
import com.fenlator.flyrics.logging.Logger
import com.fenlator.flyrics.logging.Logger.LogMethod
import com.fenlator.flyrics.logging.Logger.LogType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs the node's click action directly instead of injecting a touch, so the node doesn't have
     * to be on screen.
     */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    private fun text(t: String) = rule.onNodeWithText(t)
    // Method boxes DEBUG, INFO, WARNING, ERROR, NETWORK, LYRICS, then type boxes DEFAULT, NETWORK.
    private fun box(i: Int) = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[i]

    @Test
    fun logsListFilterClearAndDetails() {
        // LogRepository is reached statically, so it is emptied first; otherwise entries left by
        // other tests could match the text lookups below.
        LogRepository.clear()
        text("Logs").tap()
        // Logged after the screen is already open, so the list must pick up new entries without
        // being reopened.
        Logger.info("T", "info entry")
        Logger.debug("T", "debug entry")
        Logger.network("T", "network entry")
        text("info entry").assertExists()
        text("network entry").assertExists()
        text("debug entry").assertDoesNotExist() // INFO and NETWORK only, by default

        text("Show filters").tap()
        box(0).tap() // DEBUG on
        box(7).tap() // NETWORK type off
        text("Hide filters").tap()
        text("debug entry").assertExists()
        // The NETWORK method stays selected (see the next assertion), so the hidden entry shows
        // that an entry must pass both the method filter and the type filter.
        text("network entry").assertDoesNotExist()
        val ctx = rule.activity
        // Worked: the defaults {INFO, NETWORK} plus DEBUG give three methods, and the types
        // {DEFAULT, NETWORK} minus NETWORK leave {DEFAULT}.
        assertEquals(setOf(LogMethod.DEBUG, LogMethod.INFO, LogMethod.NETWORK), PreferencesManager.getSelectedLogMethods(ctx))
        assertEquals(setOf(LogType.DEFAULT), PreferencesManager.getSelectedLogTypes(ctx))

        text("info entry").tap()
        text("Детали лога").assertExists()
        text("Скопировать").tap()
        val clip = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Only the prefix and the message after the line break are pinned; whatever lies between
        // them is not checked. The clip text is the failure message.
        assertTrue(clip, clip.startsWith("[APP] INFO ") && clip.endsWith("\ninfo entry"))
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast())
        text("Закрыть").tap()
        text("Детали лога").assertDoesNotExist()

        text("Очистить логи").tap()
        // Cancelling must leave every entry in place; only the second, confirmed attempt clears
        // them.
        text("Отмена").tap()
        text("info entry").assertExists()
        text("Очистить логи").tap()
        text("Очистить").tap()
        text("info entry").assertDoesNotExist()
        text("debug entry").assertDoesNotExist()
        assertEquals(ctx.getString(R.string.logs_cleared), ShadowToast.getTextOfLatestToast())

        // The filters are kept across launches.
        rule.activityRule.scenario.recreate()
        text("Logs").tap()
        text("Show filters").tap()
        // Worked: DEBUG (0) and INFO (1) on, WARNING (2) off, DEFAULT type (6) on, NETWORK type
        // (7) off. These match the sets saved before clearing, so neither clearing nor recreating
        // resets the filters.
        box(0).assertIsOn()
        box(1).assertIsOn()
        box(2).assertIsOff()
        box(6).assertIsOn()
        box(7).assertIsOff()
    }
}
