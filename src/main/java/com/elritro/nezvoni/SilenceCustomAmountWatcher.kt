/*
 * Reacts to every edit of the custom silence amount by switching the screen to the custom
 * duration, clearing duration errors and re-rendering the whole silence configuration. All screen
 * state is shared through Ref.ObjectRef holders owned by the creating screen. The watcher
 * therefore always works with the latest selections and views, not copies taken at construction.
 * Being a TextWatcher, it also fires on programmatic setText calls and when the field is cleared.
 */
package com.elritro.nezvoni

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.elritro.nezvoni.core.CustomSilenceDurationUnit
import com.elritro.nezvoni.core.ScreeningSettings
import com.elritro.nezvoni.core.SilenceModeConfiguration
import com.elritro.nezvoni.core.SilenceTarget
import kotlin.jvm.internal.Ref

internal class SilenceCustomAmountWatcher(
    val expandedDurationSection: Ref.ObjectRef<MainActivity.SilenceDurationSection>,
    val selectedLimitSelection: Ref.ObjectRef<MainActivity.SilenceLimitSelection>,
    val durationErrorText: Ref.ObjectRef<TextView>,
    val customErrorText: Ref.ObjectRef<TextView>,
    val targetRows: List<MainActivity.SilenceTargetRowView>,
    val durationChips: List<MainActivity.SilenceDurationChipView>,
    val unitChips: List<MainActivity.SilenceUnitChipView>,
    val durationSections: List<MainActivity.SilenceDurationSectionView>,
    val specialRows: List<MainActivity.SilenceSpecialRowView>,
    val durationTime: Ref.ObjectRef<TextView>,
    val returnPreview: Ref.ObjectRef<TextView>,
    val settings: ScreeningSettings,
    val selectedTarget: Ref.ObjectRef<SilenceTarget>,
    val selectedPreset: Ref.ObjectRef<SilenceModeConfiguration.DurationPreset>,
    val applyButton: Ref.ObjectRef<MainActivity.SilencePrimaryActionView>,
    val activity: MainActivity,
    val selectedUnit: Ref.ObjectRef<CustomSilenceDurationUnit>,
    val amountInput: Ref.ObjectRef<EditText>
) : TextWatcher {
    /**
     * The edited value is not read here; updateSilenceConfigurationUi gets the amountInput holder
     * instead.
     */
    override fun afterTextChanged(value: Editable?) {
        // Both selections are set before rendering so the refresh shows the custom section and
        // custom limit as chosen, even if a preset was selected before.
        expandedDurationSection.element = MainActivity.SilenceDurationSection.CUSTOM
        selectedLimitSelection.element = MainActivity.SilenceLimitSelection.CUSTOM
        // Errors from an earlier apply attempt are hidden first, so they don't stay visible after
        // the input has changed.
        hideSilenceDurationErrors(durationErrorText, customErrorText)
        // Refreshes target rows, chips, sections, time, return preview and apply button from the
        // shared state just updated.
        updateSilenceConfigurationUi(
            targetRows,
            durationChips,
            unitChips,
            durationSections,
            specialRows,
            durationTime,
            selectedLimitSelection,
            returnPreview,
            settings,
            selectedTarget,
            selectedPreset,
            applyButton,
            activity,
            selectedUnit,
            expandedDurationSection,
            amountInput
        )
    }

    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
