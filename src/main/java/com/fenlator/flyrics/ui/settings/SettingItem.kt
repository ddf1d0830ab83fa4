package com.fenlator.flyrics.ui.settings

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenlator.flyrics.config.ApiType
import com.fenlator.flyrics.config.MusicApp

/**
 * Sealed class representing different setting types to be displayed in the settings list.
 *
 * This allows for a flexible list of settings items where each item can be a section title,
 * a spacer, a toggle, a slider, a divider, a dropdown, a colour picker, a text field,
 * a music app selection or an API priority selection.
 */
sealed class SettingItem {

    /**
     * Represents a section heading in the list.
     *
     * @param title The section title.
     * @param shortDescription A brief explanation of the section.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     */
    data class SectionTitle(
        val title: String,
        val shortDescription: String = "",
        val verticalSpacer: Dp = 8.dp
    ) : SettingItem()

    /** Represents a simple spacer in the list. */
    data class SpacerItem(val height: Dp) : SettingItem()

    /**
     * Represents a toggle (on/off) setting.
     *
     * @param label The display name of the setting.
     * @param shortDescription A brief one‑line explanation.
     * @param detailedDescription A longer explanation.
     * @param value Current value of the switch.
     * @param defaultValue Default value of the switch.
     * @param onValueChange Callback invoked when the switch state changes.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     * @param enabled Whether the toggle is enabled.  Defaults to true.
     */
    data class ToggleSetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val value: Boolean,
        val defaultValue: Boolean,
        val onValueChange: (Boolean) -> Unit,
        val verticalSpacer: Dp = 8.dp,
        val enabled: Boolean = true
    ) : SettingItem()

    /**
     * Represents a numeric slider setting.
     *
     * @param label The display name.
     * @param shortDescription Brief description.
     * @param detailedDescription Detailed description.
     * @param value Current numeric value.
     * @param onValueChange Callback invoked with the newly selected value.
     * @param defaultValue Default value.
     * @param range Allowed numeric range.
     * @param steps Number of discrete steps between endpoints.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     */
    data class SliderSetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val value: Float,
        val onValueChange: (Float) -> Unit,
        val defaultValue: Float,
        val range: ClosedFloatingPointRange<Float>,
        val steps: Int,
        val verticalSpacer: Dp = 8.dp
    ) : SettingItem()

    /**
     * Represents a horizontal divider.
     *
     * @param thickness The thickness of the divider line in dp.
     */
    data class DividerItem(val thickness: Dp) : SettingItem()

    /**
     * Represents a dropdown setting.
     *
     * @param label The display name of the setting.
     * @param shortDescription A brief one‑line explanation.
     * @param detailedDescription A longer explanation.
     * @param selectedOption The currently selected option.
     * @param options A list of all possible options.
     * @param onOptionSelected Callback invoked when a new option is selected.
     * @param defaultOption The default value for this setting.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     */
    data class DropdownSetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val selectedOption: String,
        val options: List<String>,
        val onOptionSelected: (String) -> Unit,
        val defaultOption: String,
        val verticalSpacer: Dp = 8.dp
    ) : SettingItem()

    /**
     * Represents a colour picker setting.
     *
     * @param label The display name of the setting.
     * @param shortDescription A brief one‑line explanation.
     * @param detailedDescription A longer explanation.
     * @param currentColor The currently selected colour.
     * @param defaultColor The default colour value.
     * @param onColorChange Callback invoked when the colour is changed.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     */
    data class ColorSetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val currentColor: Int,
        val defaultColor: Int,
        val onColorChange: (Int) -> Unit,
        val verticalSpacer: Dp = 8.dp
    ) : SettingItem()

    /**
     * Represents a text field setting.
     *
     * @param label The display name of the setting.
     * @param shortDescription A brief one‑line explanation.
     * @param detailedDescription A longer explanation.
     * @param value The current value of the text field.
     * @param onValueChange Callback invoked when the text changes.
     * @param defaultValue The default value.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     * @param requireDeleteConfirm When true, deleting the value requires confirmation.
     * @param readOnly When true, the text field is read-only.
     * @param isVisible When true, the value is shown unmasked.
     */
    data class TextFieldSetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val value: String,
        val onValueChange: (String) -> Unit,
        val defaultValue: String,
        val verticalSpacer: Dp = 8.dp,
        val requireDeleteConfirm: Boolean = false,
        val readOnly: Boolean = false,
        val isVisible: Boolean = false
    ) : SettingItem()

    /**
     * Represents music app selection setting.
     *
     * @param label The display name of the setting.
     * @param shortDescription A brief one‑line explanation.
     * @param detailedDescription A longer explanation.
     * @param onAppsChanged Callback invoked when the music app list is updated.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     */
    data class MusicAppSetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val onAppsChanged: (List<MusicApp>) -> Unit,
        val verticalSpacer: Dp = 8.dp
    ) : SettingItem()

    /**
     * Represents the API provider priority selection setting.
     *
     * @param label The display name of the setting.
     * @param shortDescription A brief one‑line explanation.
     * @param detailedDescription A longer explanation.
     * @param selectedOptions The currently selected API types.
     * @param onOptionsChanged Callback invoked when the selection changes.
     * @param defaultOption The default selection of API types.
     * @param verticalSpacer The size of the vertical spacer for this item.  Defaults to 8 dp.
     */
    data class ApiPrioritySetting(
        val label: String,
        val shortDescription: String,
        val detailedDescription: String,
        val selectedOptions: List<ApiType>,
        val onOptionsChanged: (List<ApiType>) -> Unit,
        val defaultOption: List<ApiType>,
        val verticalSpacer: Dp = 8.dp
    ) : SettingItem()
}
