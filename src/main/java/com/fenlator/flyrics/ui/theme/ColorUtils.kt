package com.fenlator.flyrics.ui.theme

import androidx.compose.ui.graphics.Color
import com.fenlator.flyrics.logging.Logger

object ColorUtils {
    /** The colour of a log entry's method, in the list and in LogEntryDetails. */
    fun logMethodColor(method: Logger.LogMethod): Color = when (method) {
        // With no else branch, a new LogMethod value stops this from compiling until it gets a
        // color.
        Logger.LogMethod.DEBUG -> Color(0xFF0097A7)
        Logger.LogMethod.ERROR -> Color(0xFFD32F2F)
        Logger.LogMethod.INFO -> Color(0xFFAFB42B)
        Logger.LogMethod.WARNING -> Color(0xFFFBC02D)
        Logger.LogMethod.NETWORK -> Color.Cyan
        Logger.LogMethod.LYRICS -> Color.Magenta
    }
}
