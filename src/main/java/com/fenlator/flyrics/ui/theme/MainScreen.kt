/*
 * Builds the app's top-level Compose UI. MainScreen wraps RootContent in the app theme, and
 * RootContent keeps the selected tab in remembered state and swaps among the home, settings and
 * logs content. The backup, restore, floating-window toggle and update-check actions come in as
 * caller-supplied callbacks and are only invoked from the stacked floating action buttons. The
 * floating-window flag flows down read-only: it picks the toggle button's label and icon and
 * drives a status toast through FloatingWindowStatus, while settings changes are announced to the
 * rest of the app by a package-scoped broadcast.
 */
package com.fenlator.flyrics.ui.theme

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenlator.flyrics.R

/**
 * Stateless entry point that forwards its arguments positionally, so they must stay in the same
 * order as RootContent's parameters.
 */
@Composable
fun MainScreen(
    onBackupClicked: () -> Unit,
    onRestoreBackupClicked: () -> Unit,
    isFloatingWindowRunning: Boolean,
    onToggleFloatingWindow: () -> Unit,
    onCheckUpdateClicked: () -> Unit,
) {
    MyApplicationTheme {
        RootContent(
            onBackupClicked,
            onRestoreBackupClicked,
            isFloatingWindowRunning,
            onToggleFloatingWindow,
            onCheckUpdateClicked
        )
    }
}

@Composable
fun RootContent(
    onBackupClicked: () -> Unit,
    onRestoreBackupClicked: () -> Unit,
    isFloatingWindowRunning: Boolean,
    onToggleFloatingWindow: () -> Unit,
    onCheckUpdateClicked: () -> Unit
) {
    // Kept with remember rather than rememberSaveable, so the selection survives recomposition but
    // falls back to Home whenever the composition is recreated, for example after a rotation.
    var currentScreen by remember {
        mutableStateOf<Screen>(Screen.Home)
    }

    val context = LocalContext.current

    val configuration = LocalConfiguration.current
    // screenWidthDp is measured in dp, so a 280 dp wide window counts as very small while exactly
    // 300 does not.
    val screenWidth = configuration.screenWidthDp

    // When this is true, all four buttons are built with expanded = false and their text lambdas
    // emit nothing, which leaves them icon-only.
    val isVerySmallScreen = screenWidth < 300

    // Back is intercepted only away from Home, returning there first; on Home the handler is
    // disabled, so the press falls through to the default back behaviour.
    BackHandler(enabled = currentScreen != Screen.Home) {
        currentScreen = Screen.Home
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each tab marks itself selected with an is-check against the current screen, and
                // tapping it simply replaces that state.
                NavigationBarItem(
                    selected = currentScreen is Screen.Home,
                    onClick = { currentScreen = Screen.Home },
                    icon = {
                        Icon(
                            imageVector = Icons.Filled.Home,
                            contentDescription = null
                        )
                    },
                    label = { Text("Home") }
                )
                NavigationBarItem(
                    selected = currentScreen is Screen.Settings,
                    onClick = { currentScreen = Screen.Settings },
                    icon = {
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = null
                        )
                    },
                    label = { Text("Settings") }
                )
                // This tab uses an emoji rendered as Text for its icon instead of a vector.
                NavigationBarItem(
                    selected = currentScreen is Screen.Logs,
                    onClick = { currentScreen = Screen.Logs },
                    icon = { Text("🪵") },
                    label = { Text("Logs") }
                )
            }
        },
        floatingActionButton = {
            Column(
                verticalArrangement = Arrangement.Top,  // 按钮从上到下排列
                horizontalAlignment = AbsoluteAlignment.Right // 按钮靠右对齐
            ) {


                // 备份按钮
                ExtendedFloatingActionButton(
                    text = {
                        if (!isVerySmallScreen)
                            Text(stringResource(R.string.backup))
                    },
                    icon = { Text("\uD83D\uDCBE") },   // 💾
                    onClick = { onBackupClicked() },
                    modifier = Modifier.padding(bottom = 16.dp),
                    expanded = !isVerySmallScreen
                )

                // 恢复备份按钮
                ExtendedFloatingActionButton(
                    text = {
                        if (!isVerySmallScreen)
                            Text(stringResource(R.string.restore))
                    },
                    icon = { Text("\uD83D\uDCC0") },   // 📀
                    onClick = { onRestoreBackupClicked() },
                    modifier = Modifier.padding(bottom = 16.dp),
                    expanded = !isVerySmallScreen
                )

                // 切换悬浮窗按钮
                ExtendedFloatingActionButton(
                    text = {
                        if (!isVerySmallScreen)
                            Text(if (isFloatingWindowRunning) stringResource(R.string.hide) else stringResource(R.string.show))
                    },
                    icon = {
                        if (isFloatingWindowRunning)
                            Icon(Icons.Filled.VisibilityOff, null)
                        else
                            Icon(Icons.Filled.Visibility, null)
                    },
                    onClick = { onToggleFloatingWindow() },
                    modifier = Modifier.padding(bottom = 16.dp),
                    expanded = !isVerySmallScreen
                )

                // 查看更新按钮
                ExtendedFloatingActionButton(
                    text = {
                        if (!isVerySmallScreen)
                            Text(stringResource(R.string.check_update))
                    },
                    icon = { Text("\uD83D\uDD04") },   // 🔄
                    onClick = { onCheckUpdateClicked() },
                    expanded = !isVerySmallScreen
                )
            }
        }

    ) { innerPadding: PaddingValues ->
        // 根据当前 screen 切换不同的 Composable
        when (currentScreen) {
            is Screen.Home -> {
                // Home and Logs both receive the scaffold padding so their content stays clear of
                // the bottom bar.
                HomeScreen(modifier = Modifier.padding(innerPadding))
            }
            is Screen.Settings -> {
                // Settings gets no scaffold padding. Its onBack callback performs the same reset
                // to Home as the system back handler.
                SettingsScreen(
                    onConfigUpdated = {
                        // 通知应用内组件重新加载配置
                        val intent = Intent("com.fenlator.flyrics.UPDATE_CONFIG")
                        intent.setPackage(context.packageName)
                        context.sendBroadcast(intent)
                    },
                    onBack = {
                        currentScreen = Screen.Home
                    }
                )
            }
            is Screen.Logs -> {
                LogsScreen(modifier = Modifier.padding(innerPadding))
            }
        }
        // Placed after the when block so it stays in the composition on every tab. It draws
        // nothing and only fires the status toast.
        FloatingWindowStatus(isRunning = isFloatingWindowRunning)
    }
}

    /**
     * A composable with no visible output, used purely to run a side effect tied to the
     * floating-window flag.
     */
    @Composable
    fun FloatingWindowStatus(isRunning: Boolean) {
        val context = LocalContext.current
        // Keyed on isRunning, so the toast appears when this first enters the composition and
        // again every time the flag flips. Going from false to true shows the running message; a
        // recomposition with an unchanged value shows nothing.
        LaunchedEffect(isRunning) {
            val hint = if (isRunning) context.getString(R.string.floating_window_running) else context.getString(R.string.floating_window_closed)
            val toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT)
            toast.show()
        }
    }
