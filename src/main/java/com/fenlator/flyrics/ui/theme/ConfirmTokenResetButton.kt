/*
 * Renders a text button that confirms the token reset dialog by running whatever action is held in
 * the shared pending state, then clearing that state and hiding the dialog.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.fenlator.flyrics.R

internal class ConfirmTokenResetButton(
    private val pendingTokenResetAction: MutableState<(() -> Unit)?>,
    private val showTokenDeleteDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The action runs before it is cleared, and a null action just closes the dialog.
        TextButton(
            onClick = {
                pendingTokenResetAction.value?.invoke()
                pendingTokenResetAction.value = null
                showTokenDeleteDialog.value = false
            },
            content = { Text(stringResource(R.string.confirm)) }
        )
    }
}
