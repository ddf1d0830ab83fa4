/*
 * Compose views that draw each kind of settings item and the dialogs around them. Each item reads
 * its values and callbacks from a SettingItem and reports user input back through those callbacks.
 * Most shown values therefore change only when the caller rebuilds the item with new data.
 * SettingLabel gives every row the same name, info button and optional one-liner, and the info
 * button only calls onDescriptionClick, so the caller opens the description dialog. A few items
 * keep local state with remember: the text field's masking, the dropdown's open flag and the music
 * app item's disabled collection, which that item also saves itself.
 */
package com.fenlator.flyrics.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.fenlator.flyrics.PreferencesManager
import com.fenlator.flyrics.R
import com.fenlator.flyrics.config.AppConfig
import com.fenlator.flyrics.config.availableApis

/**
 * A top row with a back arrow that calls onBack and the fixed settings title.
 */
@Composable
fun Header(onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
        Text(stringResource(R.string.setting), style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * A tab's heading in the primary colour; an empty shortDescription leaves out the second line
 * entirely.
 */
@Composable
fun SectionTitleItem(setting: SettingItem.SectionTitle) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(setting.title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        if (setting.shortDescription.isNotEmpty()) {
            Text(setting.shortDescription, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A setting's name with an info button that opens its detailed description, and its one-liner. */
@Composable
private fun SettingLabel(label: String, shortDescription: String, onDescriptionClick: () -> Unit, modifier: Modifier = Modifier) {
    // The info button sits on the label's row, and the one-liner below it is skipped when empty,
    // so rows without one take no extra line.
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onDescriptionClick) {
                Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.info))
            }
        }
        if (shortDescription.isNotEmpty()) {
            Text(shortDescription, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A single-line field bound to setting.value, so typed text appears only after onValueChange leads
 * the caller to supply a new value; the trailing icons toggle masking and request clearing.
 */
@Composable
fun TextFieldSettingItem(
    setting: SettingItem.TextFieldSetting,
    onDescriptionClick: () -> Unit,
    onRequestDelete: (() -> Unit) -> Unit
) {
    // Read from setting.isVisible only once; because remember has no key, a later change to
    // isVisible is ignored while this item stays composed, and the user's own toggle is kept.
    var visible by remember { mutableStateOf(setting.isVisible) }
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingLabel(setting.label, setting.shortDescription, onDescriptionClick)
        OutlinedTextField(
            value = setting.value,
            onValueChange = setting.onValueChange,
            modifier = Modifier.fillMaxWidth(),
            readOnly = setting.readOnly,
            singleLine = true,
            placeholder = { Text(stringResource(R.string.enter_setting)) },
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                Row {
                    // Flips only the local masking state; nothing is reported to the caller or
                    // saved.
                    IconButton(onClick = { visible = !visible }) {
                        Icon(
                            if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = stringResource(if (visible) R.string.hide else R.string.show)
                        )
                    }
                    // The caller decides whether clearing needs a confirmation first.
                    IconButton(onClick = { onRequestDelete { setting.onValueChange("") } }) {
                        // Clearing writes an empty string through the same onValueChange used for
                        // typing, so the caller cannot tell it apart from the user deleting every
                        // character.
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
                    }
                }
            }
        )
    }
}

@Composable
fun SliderSettingItem(setting: SettingItem.SliderSetting, onDescriptionClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Formatting example: range 0..1 with value 0.456 shows 0.46; range 10..60 with value 23.6
        // shows 24.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SettingLabel(setting.label, setting.shortDescription, onDescriptionClick, Modifier.weight(1f))
            // Ratios (ranges ending at 1) show two decimals, everything else whole numbers.
            Text(if (setting.range.endInclusive <= 1f) "%.2f".format(setting.value) else setting.value.roundToInt().toString())
        }
        // steps counts the stops strictly between the ends, so a range a..b with n steps has n + 2
        // positions spaced (b − a) / (n + 1) apart; for example, 10..60 with 49 steps snaps to
        // whole numbers.
        Slider(
            value = setting.value,
            onValueChange = setting.onValueChange,
            valueRange = setting.range,
            steps = setting.steps
        )
    }
}

@Composable
fun ToggleSettingItem(setting: SettingItem.ToggleSetting, onDescriptionClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SettingLabel(setting.label, setting.shortDescription, onDescriptionClick, Modifier.weight(1f))
        // When setting.enabled is false the switch ignores taps but still shows setting.value.
        Switch(checked = setting.value, onCheckedChange = setting.onValueChange, enabled = setting.enabled)
    }
}

@Composable
fun ColorSettingItem(
    setting: SettingItem.ColorSetting,
    onDescriptionClick: () -> Unit,
    onReset: () -> Unit,
    onColorClick: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SettingLabel(setting.label, setting.shortDescription, onDescriptionClick, Modifier.weight(1f))
        // A 36 dp circular swatch of the current colour, read as an ARGB Int; tapping it only
        // calls onColorClick, and opening a picker is left to the caller.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(setting.currentColor))
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                .clickable(onClick = onColorClick)
        )
        // Reset only calls onReset; the caller decides which value is restored.
        TextButton(onClick = onReset) { Text(stringResource(R.string.reset)) }
    }
}

@Composable
fun DropdownSettingItem(setting: SettingItem.DropdownSetting, onDescriptionClick: () -> Unit) {
    // Open state is local, so each dropdown opens on its own and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingLabel(setting.label, setting.shortDescription, onDescriptionClick)
        Box {
            // The button shows setting.selectedOption, which changes only once the caller rebuilds
            // the item after onOptionSelected.
            OutlinedButton(onClick = { expanded = true }) { Text(setting.selectedOption) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The menu is closed before the choice is reported, so it is already collapsed
                // when the caller rebuilds the item.
                setting.options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            expanded = false
                            setting.onOptionSelected(option)
                        }
                    )
                }
            }
        }
    }
}

/** The chosen providers in priority order (move up/down, remove), then the ones not chosen (add). */
@Composable
fun ApiPrioritySettingItem(setting: SettingItem.ApiPrioritySetting, onDescriptionClick: () -> Unit) {
    val selected = setting.selectedOptions
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingLabel(setting.label, setting.shortDescription, onDescriptionClick)
        Text(stringResource(R.string.selected_apis_in_order), style = MaterialTheme.typography.titleSmall)
        // Numbering starts at 1 and follows list order, which is the priority order handed to
        // onOptionsChanged.
        selected.forEachIndexed { i, api ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}. ${api.displayName}", modifier = Modifier.weight(1f))
                // Each move edits a fresh copy: removeAt(i) takes the entry out and add puts it
                // back one place over. Example: with [A, B, C] and i = 2, removing C gives [A, B],
                // and adding at 1 gives [A, C, B]. The enabled bound keeps i − 1 from going below
                // 0.
                IconButton(onClick = { setting.onOptionsChanged(selected.toMutableList().apply { add(i - 1, removeAt(i)) }) }, enabled = i > 0) {
                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
                }
                // Moving down mirrors this: [A, B, C] with i = 0 becomes [B, C], then [B, A, C].
                // Disabling it on the last row keeps i + 1 within the shortened list's size.
                IconButton(onClick = { setting.onOptionsChanged(selected.toMutableList().apply { add(i + 1, removeAt(i)) }) }, enabled = i < selected.lastIndex) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
                }
                // Subtracting an element drops only its first occurrence, and the remaining
                // entries keep their relative order.
                IconButton(onClick = { setting.onOptionsChanged(selected - api) }) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.delete))
                }
            }
        }
        // Keeps availableApis order and drops every chosen entry, so the add list never offers one
        // already chosen.
        val unselected = availableApis - selected.toSet()
        // The heading appears only when something is left to add.
        if (unselected.isNotEmpty()) {
            Text(stringResource(R.string.select_api_type), style = MaterialTheme.typography.titleSmall)
        }
        unselected.forEach { api ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(api.displayName, modifier = Modifier.weight(1f))
                // A newly added provider is appended, so it has the lowest priority until moved
                // up.
                IconButton(onClick = { setting.onOptionsChanged(selected + api) }) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
        }
    }
}

/**
 * Every installed music app with a checkbox. Unchecking disables it: the disabled package names
 * are saved and AppConfig's list is refiltered at once.
 */
@Composable
fun MusicAppSettingItem(setting: SettingItem.MusicAppSetting, onDescriptionClick: () -> Unit) {
    val context = LocalContext.current
    // Computed once while this item stays composed; apps installed later appear only after the
    // item leaves and re-enters composition.
    val allApps = remember { AppConfig.getAllMusicApps(context) }
    // Seeded from saved preferences once, then kept current locally by each checkbox change.
    var disabled by remember { mutableStateOf(PreferencesManager.getDisabledMusicApps(context)) }
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingLabel(setting.label, setting.shortDescription, onDescriptionClick)
        Text(stringResource(R.string.select_music_app), style = MaterialTheme.typography.titleSmall)
        // On each change the order is: update local state, save it, pass it to AppConfig,
        // refilter, then report AppConfig.musicApps, so the reported list already reflects the
        // change.
        allApps.forEach { app ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked means enabled: a package is checked exactly when it is absent from the
                // disabled collection.
                Checkbox(
                    checked = app.packageName !in disabled,
                    onCheckedChange = { enabled ->
                        disabled = if (enabled) disabled - app.packageName else disabled + app.packageName
                        PreferencesManager.saveDisabledMusicApps(context, disabled)
                        AppConfig.setDisabledApps(disabled)
                        AppConfig.updateMusicAppList(context)
                        setting.onAppsChanged(AppConfig.musicApps)
                    }
                )
                Text(app.appName)
            }
        }
    }
}

/**
 * A caption with the value rounded to a whole number, above a slider given no steps, so the slider
 * itself does not snap.
 */
@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onValueChange: (Float) -> Unit) {
    Text("$label: ${value.roundToInt()}")
    Slider(value = value, onValueChange = onValueChange, valueRange = range)
}

/** Hue 0..360, saturation and lightness 0..100, with a preview of the resulting colour. */
@Composable
fun ColorPickerDialog(
    setting: SettingItem.ColorSetting,
    tempHue: Float,
    tempSaturation: Float,
    tempLightness: Float,
    onHueChange: (Float) -> Unit,
    onSaturationChange: (Float) -> Unit,
    onLightnessChange: (Float) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Holds no colour state of its own: the temporary values and their handlers belong to the
    // caller. Apply calls onConfirm, while Cancel or a tap outside calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.apply)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.select_color_for_setting, setting.label)) },
        text = {
            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .background(Color.hsv(tempHue, tempSaturation / 100f, tempLightness / 100f))
                )
                // Hue is in degrees over the full 0..360 circle, so both ends give the same
                // colour.
                LabeledSlider("Hue", tempHue, 0f..360f, onHueChange)
                LabeledSlider(stringResource(R.string.saturation_label), tempSaturation, 0f..100f, onSaturationChange)
                LabeledSlider(stringResource(R.string.lightness_label), tempLightness, 0f..100f, onLightnessChange)
            }
        }
    )
}

@Composable
fun DescriptionDialog(title: String, text: String, onDismiss: () -> Unit) {
    // The single Close button and a tap outside both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(title) },
        text = { Text(text) }
    )
}
