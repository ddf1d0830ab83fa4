/*
 * Emits one tab for each settings tab in the second row, marking the one equal to the shared
 * selected tab and making a click store that tab as the new selection.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenlator.flyrics.ui.settings.SettingsTab

internal class SecondRowTabs(
    private val secondRowTabs: List<SettingsTab>,
    private val selectedTab: MutableState<SettingsTab>
) {
    @Composable
    operator fun invoke() {
        secondRowTabs.forEach { tab ->
            val selected = selectedTab.value == tab
            Tab(
                selected = selected,
                onClick = { selectedTab.value = tab },
                text = { Text(tab.title) }
            )
        }
    }
}
