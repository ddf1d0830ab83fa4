/*
 * Callback with no arguments that copies one log entry's message to the Compose clipboard and then
 * shows a short toast confirming the copy.
 */
package com.fenlator.flyrics.ui.theme

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger

internal class CopyLogMessageAction(
    private val clipboardManager: ClipboardManager,
    private val log: Logger.LogEntry,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Only the message text is copied; the timestamp, tag and throwable are left out.
        clipboardManager.setText(AnnotatedString(log.message))
        Toast.makeText(
            context,
            context.getString(R.string.full_text_copied),
            Toast.LENGTH_SHORT
        ).show()
    }
}
