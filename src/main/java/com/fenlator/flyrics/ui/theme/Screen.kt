package com.fenlator.flyrics.ui.theme

/**
 * The tabs of the bottom navigation bar.
 */
sealed class Screen {
    data object Home : Screen()
    data object Settings : Screen()
    data object Logs : Screen()
}
