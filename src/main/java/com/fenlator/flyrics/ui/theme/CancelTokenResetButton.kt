/*
 * Renders a text button that dismisses the token reset dialog by clearing the shared pending
 * action and hiding the dialog, without running the action.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.fenlator.flyrics.R

internal class CancelTokenResetButton(
    private val pendingTokenResetAction: MutableState<(() -> Unit)?>,
    private val showTokenDeleteDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Dropping the action here means a later confirm cannot run one that was cancelled.
        TextButton(
            onClick = {
                pendingTokenResetAction.value = null
                showTokenDeleteDialog.value = false
            },
            content = { Text(stringResource(R.string.cancel)) }
        )
    }
}
