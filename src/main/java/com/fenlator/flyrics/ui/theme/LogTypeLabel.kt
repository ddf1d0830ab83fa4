/*
 * Shows a log type's enum name as plain, unstyled text.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenlator.flyrics.logging.Logger

@Composable
fun LogTypeLabel(type: Logger.LogType) {
    Text(text = type.name)
}
