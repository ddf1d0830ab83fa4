package com.fenlator.flyrics.ui.theme

import androidx.compose.ui.graphics.Color
import com.fenlator.flyrics.logging.Logger

object ColorUtils {
    /**
     * The header colour of a log entry in the list; the same colours as the message in
     * LogEntryDetails.
     */
    fun logMethodColor(method: Logger.LogMethod): Color = when (method) {
        Logger.LogMethod.DEBUG -> Color(0xFF0097A7)
        Logger.LogMethod.ERROR -> Color(0xFFD32F2F)
        Logger.LogMethod.INFO -> Color(0xFFAFB42B)
        Logger.LogMethod.WARNING -> Color(0xFFFBC02D)
        Logger.LogMethod.NETWORK -> Color.Cyan
        Logger.LogMethod.LYRICS -> Color.Magenta
    }
}
