/*
 * Draws the secondary underline under the first tab row's selected tab, placed at that tab's
 * position.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FirstRowIndicator(
    private val firstRowSelectedIndex: Int
) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // A negative index means the selected tab is not in this row
        if (firstRowSelectedIndex >= 0) {
            // A non-negative index must be less than tabPositions.size or the lookup throws; for
            // example, index 2 needs at least three positions.
            TabRowDefaults.SecondaryIndicator(
                modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[firstRowSelectedIndex]) }
            )
        }
    }
}
