/*
 * Callback that marks one log entry as selected by writing it into shared Compose state.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.runtime.MutableState
import com.fenlator.flyrics.logging.Logger

internal class SelectLogAction(
    private val log: Logger.LogEntry,
    private val selectedLog: MutableState<Logger.LogEntry?>
) : () -> Unit {
    override fun invoke() {
        // This overwrites any earlier selection, and composables reading this state recompose.
        selectedLog.value = log
    }
}
