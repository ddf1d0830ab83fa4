/*
 * Renders one log entry as a padded column: a small header line, then the message tinted by its
 * method's color, then the throwable text in gray, which appears only when the entry has one.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenlator.flyrics.logging.Logger

@Composable
fun LogEntryDetails(log: Logger.LogEntry) {
    // The header reads like "[timestamp] METHOD/prefix - tag", using the method's enum name but
    // the type's prefix rather than its name.
    Column(modifier = Modifier.padding(8.dp)) {
        // Cabeçalho
        Text(
            text = "[${log.timestamp}] ${log.method.name}/${log.type.prefix} - ${log.tag}",
            style = MaterialTheme.typography.labelSmall
        )
        
        Spacer(modifier = Modifier.height(4.dp))
        
        // Mensagem
        Text(
            text = log.message,
            style = MaterialTheme.typography.bodySmall,
            color = ColorUtils.logMethodColor(log.method),
            maxLines = 5,
            overflow = TextOverflow.Ellipsis
        )
        
        // Exceção, se houver
        log.throwable?.let { throwable ->
            Spacer(modifier = Modifier.height(4.dp))
            // The throwable is shown as plain text capped at two lines, while the message above
            // allows five; both end in an ellipsis when cut.
            Text(
                text = throwable,
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
