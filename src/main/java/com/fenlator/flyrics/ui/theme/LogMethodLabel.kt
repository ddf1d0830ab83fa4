/*
 * Shows a log method as plain text using its enum constant name, with no styling.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenlator.flyrics.logging.Logger

@Composable
fun LogMethodLabel(method: Logger.LogMethod) {
    Text(text = method.name)
}
