/*
 * Wraps Material 3's experimental TopAppBar so that a screen such as HomeScreen gets a top bar
 * holding only a title text.
 */
package com.fenlator.flyrics.ui.theme

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String) {
    TopAppBar(title = { Text(title) })
}
