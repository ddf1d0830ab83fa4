/*
 * Shows the app's log entries in a scrollable list, keeping only entries whose method and type are
 * both in the user's current selection and ordering them by timestamp, oldest at the top. The
 * selections start from PreferencesManager and live in MutableState holders that are handed to
 * LogFilters, so the filter step reads whatever those holders contain on the next composition.
 * When the number of visible entries changes and the list was already at its bottom, it scrolls to
 * the newest entry. Tapping an entry opens a detail dialog with a copy action, and a confirmation
 * dialog guards Logger.clearLogs.
 */
package com.fenlator.flyrics.ui.theme

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.LogRepository
import com.fenlator.flyrics.logging.Logger

@Composable
fun LogsScreen(modifier: Modifier = Modifier) {
    // Read on every composition without remember, so the list reflects whatever the repository
    // returns each time this screen recomposes.
    val logs = LogRepository.getLogs()
    val context = LocalContext.current
    val allMethods = Logger.LogMethod.entries
    val allTypes = Logger.LogType.entries
    // Inside remember, the saved selection is loaded from preferences only on the first
    // composition; later changes live in this state holder.
    val selectedMethods = remember { mutableStateOf(PreferencesManager.getSelectedLogMethods(context)) }
    val selectedTypes = remember { mutableStateOf(PreferencesManager.getSelectedLogTypes(context)) }
    // A null value means no detail dialog is shown; any non-null entry opens it.
    val selectedLogEntry = remember { mutableStateOf<Logger.LogEntry?>(null) }
    val showFilters = remember { mutableStateOf(false) }
    val showClearLogsDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.logs)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // Выпадающий список фильтров
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showFilters.value = !showFilters.value },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top

            ) {
                Text(
                    text = stringResource(if (showFilters.value) R.string.hide_filters else R.string.show_filters),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // The clear button stays visible whether or not the filters are expanded; it only
            // opens the confirmation dialog.
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { showClearLogsDialog.value = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Очистить логи")
            }
            Spacer(Modifier.height(8.dp))

            // The filter panel is composed only while showFilters is true, fading in and out when
            // the header row is tapped.
            AnimatedVisibility(
                visible = showFilters.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                LogFilters(
                    allMethods,
                    selectedMethods,
                    context,
                    allTypes,
                    selectedTypes
                )
            }
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))

            // Фильтрация и сортировка логов
            val filteredLogs = logs
                .filter { selectedMethods.value.contains(it.method) && selectedTypes.value.contains(it.type) }
                .sortedBy { it.timestamp }

            // The list state is remembered so the scroll position and layout info survive
            // recompositions; isAtEnd and the auto-scroll both depend on it.
            val listState = rememberLazyListState()
            val coroutineScope = rememberCoroutineScope()

            // Список прокручен до конца (с допуском 50 px)
            val isAtEnd = remember {
                // derivedStateOf recomputes only when the layout info it reads changes, so
                // scrolling updates isAtEnd without recomposing on every frame.
                derivedStateOf {
                    val layoutInfo = listState.layoutInfo
                    val visibleItems = layoutInfo.visibleItemsInfo
                    // An empty layout, before anything is shown, counts as being at the end, so
                    // the first entries that arrive trigger a scroll.
                    if (visibleItems.isEmpty()) {
                        true
                    } else {
                        val lastVisibleItem = visibleItems.last()
                        val viewportEndOffset = layoutInfo.viewportEndOffset
                        val viewportStartOffset = layoutInfo.viewportStartOffset

                        // At the end if the last visible item's bottom lies within 50 px past the
                        // viewport end, e.g. offset 900 + size 200 − end 1080 = 20 ≤ 50; or if the
                        // first visible index plus the visible count reaches the total, e.g. 5 + 6
                        // ≥ 11, meaning the last item is at least partly on screen.
                        lastVisibleItem.offset + lastVisibleItem.size - viewportEndOffset <= 50 ||
                                listState.firstVisibleItemIndex + visibleItems.size >= layoutInfo.totalItemsCount
                    }
                }
            }

            // Keyed on the count, so it restarts only when entries are added, removed or filtered
            // out, not when contents change at the same size.
            LaunchedEffect(filteredLogs.size) {
                if (filteredLogs.isNotEmpty()) {
                    // Auto-scroll happens only if the user was already at the bottom, so reading
                    // older entries is not interrupted.
                    if (isAtEnd.value) {
                        // indices.last is size − 1, the newest entry after the ascending sort.
                        val lastIndex = filteredLogs.indices.last
                        // Launched in the remembered scope, not the effect's own coroutine, so the
                        // animation is not cancelled when the key changes again.
                        coroutineScope.launch {
                            listState.animateScrollToItem(
                                index = lastIndex,
                                scrollOffset = 0
                            )
                        }
                    }
                }
            }
            val clipboardManager = LocalClipboardManager.current
            val context = LocalContext.current

            // Диалог подтверждения очистки логов
            if (showClearLogsDialog.value) {
                AlertDialog(
                    onDismissRequest = { showClearLogsDialog.value = false },
                    title = { Text("Очистить все логи?") },
                    text = { Text("Это действие нельзя отменить.") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                Logger.clearLogs(context)
                                showClearLogsDialog.value = false
                            }
                        ) {
                            // Clears the logs through Logger with the current context, then closes
                            // the dialog.
                            Text("Очистить")
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showClearLogsDialog.value = false }
                        ) {
                            Text("Отмена")
                        }
                    }
                )
            }

            // Окно с текстом лога
            selectedLogEntry.value?.let { entry ->
                AlertDialog(
                    onDismissRequest = { selectedLogEntry.value = null },
                    confirmButton = {
                        TextButton(onClick = { selectedLogEntry.value = null }) {
                            // Both the close button and a dismiss request reset the selected entry
                            // to null, which removes this dialog.
                            Text("Закрыть")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            clipboardManager.setText(
                                AnnotatedString("${entry.logTypeLabel} ${entry.timestamp}\n${entry.message}")
                            )
                            Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                        }) {
                            // The copied text puts one line break between header and message,
                            // while the dialog body shows two.
                            Text("Скопировать")
                        }
                    },
                    title = {
                        Text("Детали лога")
                    },
                    text = {
                        Text(
                            text = "${entry.logTypeLabel} ${entry.timestamp}\n\n${entry.message}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                )
            }
            // With reverseLayout off, index 0 is at the top, so the oldest entry is first and the
            // scroll target is the bottom.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                reverseLayout = false,
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each entry produces two Text rows, a header colored by its log method and the
                // message, and both open the same detail dialog.
                items(filteredLogs) { log ->
                    Text(
                        text = "${log.logTypeLabel} ${log.timestamp}",
                        style = MaterialTheme.typography.titleSmall,
                        color = ColorUtils.logMethodColor(log.method),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedLogEntry.value = log }
                            .padding(vertical = 4.dp)
                    )
                    Text(
                        text = log.message,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedLogEntry.value = log }
                            .padding(bottom = 12.dp)
                    )
                }
            }
        }
    }
}
