/*
 * Renders the log filter checkboxes as one group for methods and one for types. Each group goes
 * through the generic FilterCheckboxes with its own PreferencesManager saver and label composable.
 * The selected sets live in MutableStates owned by the caller, so LogFilters keeps no state
 * itself.
 */
package com.fenlator.flyrics.ui.theme

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger

/**
 * A checkbox per log method and per log type. Each change is written to the state holder, which
 * refilters LogsScreen, and saved, so the selection is kept across launches.
 */
@Composable
fun LogFilters(
    allMethods: List<Logger.LogMethod>,
    selectedMethods: MutableState<Set<Logger.LogMethod>>,
    context: Context,
    allTypes: List<Logger.LogType>,
    selectedTypes: MutableState<Set<Logger.LogType>>,
) {
    Column {
        Text(stringResource(R.string.filter_by_log_method), style = MaterialTheme.typography.titleSmall)
        FilterCheckboxes(allMethods, selectedMethods, { PreferencesManager.saveSelectedLogMethods(context, it) }) {
            LogMethodLabel(it)
        }
        Text(stringResource(R.string.filter_by_log_type), style = MaterialTheme.typography.titleSmall)
        FilterCheckboxes(allTypes, selectedTypes, { PreferencesManager.saveSelectedLogTypes(context, it) }) {
            LogTypeLabel(it)
        }
    }
}

/**
 * Generic over the item type, so one FlowRow of labelled checkboxes serves both enums. Items
 * appear in the order of all and wrap onto new rows when the width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> FilterCheckboxes(
    all: List<T>,
    selected: MutableState<Set<T>>,
    save: (Set<T>) -> Unit,
    label: @Composable (T) -> Unit,
) {
    FlowRow {
        all.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A toggle assigns a new set instead of mutating the old one, which is what makes
                // the MutableState notify. Adding a selected item or removing an absent one leaves
                // the set equal. The state is written before save, so save gets the updated set.
                Checkbox(
                    checked = item in selected.value,
                    onCheckedChange = { checked ->
                        selected.value = if (checked) selected.value + item else selected.value - item
                        save(selected.value)
                    }
                )
                label(item)
            }
        }
    }
}
