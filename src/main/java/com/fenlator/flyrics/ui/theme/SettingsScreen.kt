/*
 * Shows a settings screen that loads a LyricsConfig from PreferencesManager, lets the user edit it
 * across six tabs, and saves and reports every change. Each tab's list of SettingItem values is
 * built from the current config together with the updateConfig callback. Any edit made through
 * that callback replaces the config state, which restarts the LaunchedEffect that saves the config
 * and passes it to onConfigUpdated. The tabs are split across two TabRows, and each tab keeps its
 * own scroll position, which survives saved-state restoration. Three dialogs (color picker,
 * description and delete confirmation) are driven by state held in this function and opened from
 * per-item callbacks.
 */
package com.fenlator.flyrics.ui.theme

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.LyricsConfig
import com.fenlator.flyrics.ui.lyrics.toHsv
import com.fenlator.flyrics.ui.settings.ApiPrioritySettingItem
import com.fenlator.flyrics.ui.settings.ColorPickerDialog
import com.fenlator.flyrics.ui.settings.ColorSettingItem
import com.fenlator.flyrics.ui.settings.DescriptionDialog
import com.fenlator.flyrics.ui.settings.DropdownSettingItem
import com.fenlator.flyrics.ui.settings.Header
import com.fenlator.flyrics.ui.settings.MusicAppSettingItem
import com.fenlator.flyrics.ui.settings.SectionTitleItem
import com.fenlator.flyrics.ui.settings.SettingItem
import com.fenlator.flyrics.ui.settings.SettingsTab
import com.fenlator.flyrics.ui.settings.SliderSettingItem
import com.fenlator.flyrics.ui.settings.TextFieldSettingItem
import com.fenlator.flyrics.ui.settings.ToggleSettingItem
import com.fenlator.flyrics.ui.settings.buildApiSettings
import com.fenlator.flyrics.ui.settings.buildColorSettings
import com.fenlator.flyrics.ui.settings.buildMiscSettings
import com.fenlator.flyrics.ui.settings.buildTextSettings
import com.fenlator.flyrics.ui.settings.buildTokenSettings
import com.fenlator.flyrics.ui.settings.buildWindowSettings

/**
 * The context defaults to the composition's LocalContext and is used both for preference I/O and
 * by the setting builders. onConfigUpdated receives every config after it has been saved, and
 * onBack is only handed to Header.
 */
@Composable
fun SettingsScreen(
    context: Context = LocalContext.current,
    onConfigUpdated: (LyricsConfig) -> Unit,
    onBack: () -> Unit
) {
    // The config is read from preferences once, when the screen enters composition. Because it is
    // kept with remember, a later change to the context does not reload it.
    var config by remember { mutableStateOf(PreferencesManager.getLyricsConfig(context)) }

    // Titles are assigned to the mutable title property of the SettingsTab entries on every
    // recomposition, from resources in the current locale. These assignments must run before the
    // TabRows below read tab.title.
    SettingsTab.API.title = stringResource(R.string.api_setting)
    SettingsTab.TEXT.title = stringResource(R.string.text)
    SettingsTab.WINDOW.title = stringResource(R.string.window_size)
    SettingsTab.TOKEN.title = stringResource(R.string.token_setting)
    SettingsTab.COLOR.title = stringResource(R.string.text_color)
    SettingsTab.MISC.title = stringResource(R.string.miscellaneous_settings)

    // The selected tab uses remember rather than rememberSaveable, so it starts at API each time
    // the screen enters composition and is not restored from saved state.
    var selectedTab by remember { mutableStateOf(SettingsTab.API) }


    // This is the color picker's working state. tempHue is in degrees, while tempSaturation and
    // tempLightness are kept on a 0–100 scale and divided by 100 again in onConfirm.
    var showColorPicker by remember { mutableStateOf(false) }
    var currentColorPickerSetting by remember { mutableStateOf<SettingItem.ColorSetting?>(null) }
    var tempHue by remember { mutableFloatStateOf(0f) }
    var tempSaturation by remember { mutableFloatStateOf(100f) }
    var tempLightness by remember { mutableFloatStateOf(50f) }

    // A single title and text pair is shared by every setting type. The most recent description
    // click overwrites it before the dialog opens.
    var showDescriptionDialog by remember { mutableStateOf(false) }
    var currentDescriptionTitle by remember { mutableStateOf("") }
    var currentDescriptionText by remember { mutableStateOf("") }


    // Holds the delete action that a text field requested, until the confirmation dialog runs or
    // discards it.
    var showTokenDeleteDialog by remember { mutableStateOf(false) }
    var tokenResetAction: (() -> Unit)? by remember { mutableStateOf<(() -> Unit)?>(null) }


    // The effect is keyed on config, so it runs once on entry (saving the loaded config and
    // reporting it) and again after every assignment. With the default structural equality policy,
    // assigning a value equal to the current one neither recomposes nor restarts the effect.
    LaunchedEffect(config) {
        PreferencesManager.saveLyricsConfig(context, config)
        onConfigUpdated(config)
    }


    // The lambda is remembered so that every builder receives the same instance across
    // recompositions. Its only job is to replace the state; saving and notification happen in the
    // LaunchedEffect above.
    val updateConfig: (LyricsConfig) -> Unit = remember {
        { newConfig: LyricsConfig ->
            config = newConfig
        }
    }

    // Only the selected tab's items are built, and they are rebuilt from the latest config on
    // every recomposition. Because the when has no else branch, SettingsTab has exactly these six
    // entries.
    val settings = when (selectedTab) {
        SettingsTab.API -> buildApiSettings(config, updateConfig, context)
        SettingsTab.TEXT -> buildTextSettings(config, updateConfig, context)
        SettingsTab.WINDOW -> buildWindowSettings(config, updateConfig, context)
        SettingsTab.TOKEN -> buildTokenSettings(config, updateConfig, context)
        SettingsTab.COLOR -> buildColorSettings(config, updateConfig, context)
        SettingsTab.MISC -> buildMiscSettings(config, updateConfig, context)
    }

    Scaffold(
        modifier = Modifier.fillMaxSize()
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The back action is passed through unchanged to Header.
            Header(onBack = onBack)

            // Ceiling division spreads the entries over two rows. With the six entries, (6 + 2 -
            // 1) / 2 = 3, so the first three entries go in the top row and the other three in the
            // second.
            val tabs = SettingsTab.entries
            val numRows = 2
            val tabsPerRow = (tabs.size + numRows - 1) / numRows

            val firstRowTabs = tabs.take(tabsPerRow)
            val secondRowTabs = tabs.drop(tabsPerRow)

            // 选中的标签在第几行
            val firstRowSelectedIndex = firstRowTabs.indexOf(selectedTab)
            // The selected tab is in exactly one of the two lists, so one of these indices is its
            // position and the other is -1.
            val secondRowSelectedIndex = secondRowTabs.indexOf(selectedTab)

            // Each TabRow is given index 0 when the selection is in the other row, because TabRow
            // needs a valid index. The indicator is only drawn in the row that holds the
            // selection, and Tab's selected flag compares each tab individually, so only one tab
            // across both rows is marked as selected.
            Column {
                // 第一行标签
                TabRow(
                    selectedTabIndex = if (firstRowSelectedIndex >= 0) firstRowSelectedIndex else 0,
                    indicator = { tabPositions ->
                        if (firstRowSelectedIndex >= 0 && firstRowSelectedIndex < tabPositions.size) {
                            // The indicator is still positioned over the selected tab but is
                            // painted Transparent, so no underline is visible in the first row.
                            TabRowDefaults.SecondaryIndicator(
                                Modifier.tabIndicatorOffset(tabPositions[firstRowSelectedIndex]),
                                color = Color.Transparent
                            )
                        }
                    },
                    tabs = {
                        firstRowTabs.forEach { tab ->
                            Tab(
                                selected = selectedTab == tab,
                                onClick = { selectedTab = tab },
                                text = { Text(tab.title) }
                            )
                        }
                    }
                )

                // 第二行标签
                TabRow(
                    selectedTabIndex = if (secondRowSelectedIndex >= 0) secondRowSelectedIndex else 0,
                    indicator = { tabPositions ->
                        if (secondRowSelectedIndex >= 0 && secondRowSelectedIndex < tabPositions.size) {
                            // Mirrors the first row: it is drawn only when the selection is in the
                            // second row, and is also transparent.
                            TabRowDefaults.SecondaryIndicator(
                                Modifier.tabIndicatorOffset(tabPositions[secondRowSelectedIndex]),
                                color = Color.Transparent
                            )
                        }
                    },
                    tabs = {
                        secondRowTabs.forEach { tab ->
                            Tab(
                                selected = selectedTab == tab,
                                onClick = { selectedTab = tab },
                                text = { Text(tab.title) }
                            )
                        }
                    }
                )
            }


            // Scroll positions are saved as a map from each tab's ordinal (as a string) to its
            // ScrollState pixel offset, and rebuilt as ScrollState objects at those offsets. For
            // example, a tab with ordinal 1 scrolled to 240 px is saved as "1" to 240 and restored
            // as ScrollState(240). Restoring indexes SettingsTab.entries by that ordinal, so it
            // depends on the entry order being the same at save and at restore.
            val scrollStates = rememberSaveable(
                saver = mapSaver<MutableMap<SettingsTab, ScrollState>>(
                    save = { map ->
                        map.mapKeys { it.key.ordinal.toString() }
                            .mapValues { it.value.value }
                    },
                    restore = { map ->
                        (map as Map<String, Int>)
                            .mapKeys { SettingsTab.entries[it.key.toInt()] }
                            .mapValues { ScrollState(it.value) }
                            .toMutableMap()
                    }
                )
            ) {
                // The map starts empty; states are added lazily below.
                mutableMapOf<SettingsTab, ScrollState>()
            }

            // Creates a state at offset 0 the first time a tab is shown and reuses it afterwards,
            // so switching tabs returns each tab to where it was left. Adding to this plain map
            // does not itself trigger recomposition.
            val scrollState = scrollStates.getOrPut(selectedTab) { ScrollState(0) }


            // Only this content column scrolls; the header and both tab rows above it stay fixed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .verticalScroll(scrollState)  // ← 用当前tab的scrollState
            ) {
                // Items are drawn in list order. Each branch adds the item's own verticalSpacer
                // above it, except the divider, which has none, and the spacer, which is nothing
                // but its height.
                settings.forEach { setting ->
                    when (setting) {
                        is SettingItem.SectionTitle -> {
                            // For section titles, the gap is placed before the title so that it
                            // separates the title from the previous group.
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            SectionTitleItem(setting = setting)
                        }

                        is SettingItem.SpacerItem -> {
                            // A spacer item contributes only its own height.
                            Spacer(modifier = Modifier.height(setting.height))
                        }

                        is SettingItem.DividerItem -> {
                            // A divider is drawn full width in the theme's onSurfaceVariant color,
                            // at the thickness given by the item.
                            HorizontalDivider(
                                modifier = Modifier.fillMaxWidth(),
                                thickness = setting.thickness,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        is SettingItem.TextFieldSetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            // Each description lambda is cached per setting value and only stores
                            // that item's label and detailedDescription before opening the shared
                            // dialog. A setting that compares unequal to the previous one gets a
                            // new lambda.
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            // The text field supplies its own delete action. When
                            // requireDeleteConfirm is true, the action is parked in
                            // tokenResetAction and the confirmation dialog is opened; otherwise it
                            // runs immediately.
                            val onRequestDelete = remember(setting) {
                                { deleteAction: () -> Unit ->
                                    if (setting.requireDeleteConfirm) {
                                        showTokenDeleteDialog = true
                                        tokenResetAction = deleteAction
                                    } else {
                                        deleteAction()
                                    }
                                }
                            }
                            TextFieldSettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick,
                                onRequestDelete = onRequestDelete
                            )
                        }

                        is SettingItem.SliderSetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            SliderSettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick
                            )
                        }

                        is SettingItem.ToggleSetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            ToggleSettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick
                            )
                        }

                        is SettingItem.ColorSetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            // Reset goes through the same onColorChange path as a picked color,
                            // passing the item's defaultColor.
                            val onReset = remember(setting) {
                                {
                                    setting.onColorChange(setting.defaultColor)
                                }
                            }
                            // Seeds the picker from the item's current color before opening it.
                            // The three hsv components are copied in, with the second and third
                            // multiplied by 100 to match the 0–100 scale of the picker state.
                            val onColorClick = remember(setting) {
                                {
                                    currentColorPickerSetting = setting
                                    // 初始化HSV值
                                    val hsv = FloatArray(3)
                                    Color(setting.currentColor).toHsv(hsv)
                                    tempHue = hsv[0]
                                    tempSaturation = hsv[1] * 100
                                    tempLightness = hsv[2] * 100
                                    showColorPicker = true
                                }
                            }
                            ColorSettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick,
                                onReset = onReset,
                                onColorClick = onColorClick
                            )
                        }

                        is SettingItem.DropdownSetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            DropdownSettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick
                            )
                        }

                        is SettingItem.ApiPrioritySetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            ApiPrioritySettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick
                            )
                        }

                        is SettingItem.MusicAppSetting -> {
                            Spacer(modifier = Modifier.height(setting.verticalSpacer))
                            val onDescriptionClick = remember(setting) {
                                {
                                    currentDescriptionTitle = setting.label
                                    currentDescriptionText = setting.detailedDescription
                                    showDescriptionDialog = true
                                }
                            }
                            MusicAppSettingItem(
                                setting = setting,
                                onDescriptionClick = onDescriptionClick
                            )
                        }
                    }
                    // This spacer is inside the forEach, so every item, not only the last, is
                    // followed by 80 dp.
                    Spacer(modifier = Modifier.height(80.dp))
                }
            }
        }
        // 色轮弹窗
        if (showColorPicker && currentColorPickerSetting != null) {
            // These setters only change the temporary values; nothing reaches the setting or the
            // config until onConfirm.
            val onHueChange = remember {
                { value: Float -> tempHue = value }
            }
            val onSaturationChange = remember {
                { value: Float -> tempSaturation = value }
            }
            val onLightnessChange = remember {
                { value: Float -> tempLightness = value }
            }
            // Because the captured vars are state delegates, the lambda reads their current values
            // when invoked, even though it is remembered without keys. For example, hue 120,
            // saturation 50 and lightness 100 become Color.hsv(120f, 0.5f, 1f), which is converted
            // to an ARGB Int for onColorChange.
            val onConfirm = remember {
                {
                    val newColor = Color.hsv(tempHue, tempSaturation / 100f, tempLightness / 100f)
                    currentColorPickerSetting?.onColorChange(newColor.toArgb())
                    showColorPicker = false
                }
            }
            // Dismissing only hides the dialog, discarding the temporary values; the next color
            // click reseeds them.
            val onDismiss = remember {
                { showColorPicker = false }
            }

            // The enclosing condition has already checked in this same pass that
            // currentColorPickerSetting is non-null. It is never cleared, so it continues to hold
            // the last item that was opened.
            ColorPickerDialog(
                setting = currentColorPickerSetting!!,
                tempHue = tempHue,
                tempSaturation = tempSaturation,
                tempLightness = tempLightness,
                onHueChange = onHueChange,
                onSaturationChange = onSaturationChange,
                onLightnessChange = onLightnessChange,
                onConfirm = onConfirm,
                onDismiss = onDismiss
            )
        }
        // 描述弹窗
        if (showDescriptionDialog) {
            // Closing only hides the dialog; the stored title and text stay until the next
            // description click overwrites them.
            val onDismissDialog = remember {
                { showDescriptionDialog = false }
            }
            // Shows whichever label and description were stored by the most recent click.
            DescriptionDialog(
                title = currentDescriptionTitle,
                text = currentDescriptionText,
                onDismiss = onDismissDialog
            )
        }
        // Confirming runs the parked delete action and then clears it. Cancelling clears it
        // without running it.
        if (showTokenDeleteDialog) {
            // An outside dismissal only hides the dialog and leaves tokenResetAction set, but the
            // next delete request replaces it before the dialog can open again.
            val onDismissDeleteDialog = remember {
                { showTokenDeleteDialog = false }
            }
            AlertDialog(
                onDismissRequest = onDismissDeleteDialog,
                confirmButton = {
                    TextButton(onClick = {
                        tokenResetAction?.invoke()
                        tokenResetAction = null
                        showTokenDeleteDialog = false
                    }) {
                        Text("确定")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        tokenResetAction = null
                        showTokenDeleteDialog = false
                    }) {
                        Text("取消")
                    }
                },
                title = { Text("确认删除") },
                text = { Text("确定要删除吗？") }
            )
        }
    }
}
