/*
 * Shows the silence-mode summary card and runs the sheet that sets silence. The sheet keeps each
 * selection in a Ref holder: the target, the preset, the custom unit and amount, the limit kind
 * and the open duration group. The click handlers, the amount watcher, the apply button and the
 * silenceFormState snapshot all share these holders. Every click goes through select, which stores
 * the change, hides the errors and calls updateSilenceConfigurationUi to restyle rows and chips
 * and preview the end time. silenceSelectionResult turns the selections into new ScreeningSettings
 * or a SilenceInputError; the preview, the apply check and the settings update all call it.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elritro.nezvoni.core.CustomSilenceDuration
import com.elritro.nezvoni.core.CustomSilenceDurationUnit
import com.elritro.nezvoni.core.DateTimeFormatters
import com.elritro.nezvoni.core.ScreeningSettings
import com.elritro.nezvoni.core.SilenceModeConfiguration
import com.elritro.nezvoni.core.SilenceModeDisplay
import com.elritro.nezvoni.core.SilenceModePolicy
import com.elritro.nezvoni.core.SilenceTarget
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.Radius
import com.elritro.nezvoni.ui.Space
import com.elritro.nezvoni.ui.SilenceFormState
import com.elritro.nezvoni.ui.TypeScale
import kotlin.jvm.internal.Ref

// The silence mode (J10): its summary on the protection section and the sheet that sets it.

internal fun MainActivity.renderSilenceSummary(container: LinearLayout) {
    val settings = snapshot.settings
    // One now serves both the summary text and the active check, so the two agree.
    val now = System.currentTimeMillis()
    container.addView(card().apply {
        addView(label("Тихий режим", medium = true))
        addView(label(SilenceModeDisplay.summary(settings, now), TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
        addView(button("Настроить тихий режим", primary = false) { openSilenceSheet(null) })
        // The off button appears only while silence is active at that instant.
        if (SilenceModePolicy.isActive(settings, now)) {
            addView(button("Выключить тихий режим", primary = false) {
                updateSettings { current -> SilenceModePolicy.withoutSilence(current) }
            })
        }
    })
}

/**
 * What the sheet's selections would save, or the error that keeps them from applying: an unpicked
 * preset, or a custom amount that is empty, zero or too large.
 */
internal fun silenceSelectionResult(
    settings: ScreeningSettings,
    target: SilenceTarget,
    selection: MainActivity.SilenceLimitSelection,
    preset: SilenceModeConfiguration.DurationPreset?,
    amountText: String,
    unit: CustomSilenceDurationUnit,
    nowMillis: Long,
): Result<ScreeningSettings> = when (selection) {
    // PRESET with no preset, for example a restored title that matched none, is refused on the
    // non-custom error line.
    MainActivity.SilenceLimitSelection.PRESET ->
        preset?.let { Result.success(SilenceModePolicy.timedOverride(settings, target, it.durationMillis, nowMillis)) }
            ?: Result.failure(SilenceInputError(custom = false, message = "Выберите срок"))
    MainActivity.SilenceLimitSelection.CUSTOM -> {
        // Checks run in order: empty text, then zero, then a null end time. Text that toLongOrNull
        // rejects, such as a number beyond Long's range, leaves amount null and is reported as too
        // large.
        val digits = amountText.trim()
        val amount = digits.toLongOrNull()
        val expiresAt = amount?.let { CustomSilenceDuration.expiresAtMillis(it, unit, nowMillis) }
        when {
            digits.isEmpty() -> Result.failure(SilenceInputError(custom = true, message = "Укажите число"))
            amount == 0L -> Result.failure(SilenceInputError(custom = true, message = "Укажите число больше нуля"))
            expiresAt == null -> Result.failure(SilenceInputError(custom = true, message = "Слишком большой срок"))
            else -> Result.success(SilenceModePolicy.timedOverride(settings, target, expiresAt - nowMillis, nowMillis))
        }
    }
    MainActivity.SilenceLimitSelection.UNTIL_NEXT_APP_OPEN ->
        Result.success(SilenceModePolicy.untilNextAppOpenOverride(settings, target, nowMillis))
    // A permanent override that is not tied to the next app open.
    MainActivity.SilenceLimitSelection.UNTIL_TURNED_OFF ->
        Result.success(SilenceModePolicy.permanentOverride(settings, target, untilNextAppOpen = false))
}

/** Why the sheet's selections can't be applied; [custom] says which error line shows it. */
internal class SilenceInputError(val custom: Boolean, message: String) : IllegalArgumentException(message)

/** Opens the silence sheet, restored from [state] when the activity was recreated with it open. */
internal fun MainActivity.openSilenceSheet(state: SilenceFormState?) {
    /**
     * settings is read once when the sheet opens and the preview works from it; apply reads
     * snapshot.settings again at click time.
     */
    val settings = snapshot.settings
    val allPresets = SilenceModeConfiguration.shortDurationPresets + SilenceModeConfiguration.longDurationPresets
    /**
     * The target comes from the restored state, then the current settings, then UNKNOWN_CALLERS.
     * OFF is skipped at both steps, so the sheet never starts on OFF.
     */
    val selectedTarget = Ref.ObjectRef<SilenceTarget>().apply {
        element = state?.target?.let { name -> SilenceTarget.entries.firstOrNull { it.name == name } }
            ?.takeIf { it != SilenceTarget.OFF }
            ?: settings.silenceTarget.takeIf { it != SilenceTarget.OFF }
            ?: SilenceTarget.UNKNOWN_CALLERS
    }
    val selectedPreset = Ref.ObjectRef<SilenceModeConfiguration.DurationPreset>().apply {
        // A fresh sheet preselects the second short preset. A restored sheet matches the preset by
        // title and can end up with null.
        element = if (state == null) SilenceModeConfiguration.shortDurationPresets[1] else allPresets.firstOrNull { it.title == state.presetTitle }
    }
    val selectedUnit = Ref.ObjectRef<CustomSilenceDurationUnit>().apply {
        // Unknown or missing restored names fall back to MINUTES here, to PRESET for the limit
        // kind and to the SHORT group.
        element = CustomSilenceDurationUnit.entries.firstOrNull { it.name == state?.unit } ?: CustomSilenceDurationUnit.MINUTES
    }
    val selectedLimitSelection = Ref.ObjectRef<MainActivity.SilenceLimitSelection>().apply {
        element = MainActivity.SilenceLimitSelection.entries.firstOrNull { it.name == state?.selection }
            ?: MainActivity.SilenceLimitSelection.PRESET
    }
    val expandedDurationSection = Ref.ObjectRef<MainActivity.SilenceDurationSection>().apply {
        element = MainActivity.SilenceDurationSection.entries.firstOrNull { it.name == state?.expandedSection }
            ?: MainActivity.SilenceDurationSection.SHORT
    }
    /**
     * These holders are filled while the sheet is built below; refresh is first called only after
     * all of them are set.
     */
    val durationErrorText = Ref.ObjectRef<TextView>()
    val customErrorText = Ref.ObjectRef<TextView>()
    val durationTime = Ref.ObjectRef<TextView>()
    val returnPreview = Ref.ObjectRef<TextView>()
    val applyButton = Ref.ObjectRef<MainActivity.SilencePrimaryActionView>()
    val amountInput = Ref.ObjectRef<EditText>()
    val targetRows = mutableListOf<MainActivity.SilenceTargetRowView>()
    val durationChips = mutableListOf<MainActivity.SilenceDurationChipView>()
    val unitChips = mutableListOf<MainActivity.SilenceUnitChipView>()
    val durationSections = mutableListOf<MainActivity.SilenceDurationSectionView>()
    val specialRows = mutableListOf<MainActivity.SilenceSpecialRowView>()
    val refresh = {
        updateSilenceConfigurationUi(
            targetRows, durationChips, unitChips, durationSections, specialRows, durationTime,
            selectedLimitSelection, returnPreview, settings, selectedTarget, selectedPreset, applyButton,
            this, selectedUnit, expandedDurationSection, amountInput,
        )
    }
    /**
     * Every selection change goes through here: it applies the change, hides both error lines,
     * then redraws.
     */
    val select = { change: () -> Unit ->
        change()
        hideSilenceDurationErrors(durationErrorText, customErrorText)
        refresh()
    }

    val sheet = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(Space.M), dp(Space.M), dp(Space.M), dp(Space.M))
    }
    sheet.addView(label("Кого не беспокоить", medium = true))
    SilenceModeConfiguration.targetOptions.forEach { option ->
        val title = label(option.title)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(Space.S), dp(Space.XS), dp(Space.S), dp(Space.XS))
            isClickable = true
            addView(title)
            addView(label(option.subtitle, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
            setOnClickListener { select { selectedTarget.element = option.target } }
        }
        sheet.addView(row, spaced())
        targetRows += MainActivity.SilenceTargetRowView(option.target, row, title)
    }

    sheet.addView(label("На сколько", medium = true).apply { setPadding(0, dp(Space.S), 0, 0) })
    listOf(
        Triple(MainActivity.SilenceDurationSection.SHORT, "Коротко", SilenceModeConfiguration.shortDurationPresets),
        Triple(MainActivity.SilenceDurationSection.LONG, "Надолго", SilenceModeConfiguration.longDurationPresets),
    ).forEach { (section, title, presets) ->
        val chips = presets.map { preset ->
            chip(preset.title, selected = false) {
                // Picking a preset also switches the limit kind back to PRESET.
                select {
                    selectedPreset.element = preset
                    selectedLimitSelection.element = MainActivity.SilenceLimitSelection.PRESET
                }
            }.also { durationChips += MainActivity.SilenceDurationChipView(preset, section, it) }
        }
        addDurationSection(sheet, section, title, chipRows(chips), durationSections, expandedDurationSection, select)
    }

    val customBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The amount text is restored from saved state when there is one.
     */
    val amount = field("Число", state?.amountText.orEmpty(), InputType.TYPE_CLASS_NUMBER).apply { tag = SILENCE_AMOUNT_TAG }
    amountInput.element = amount
    customBody.addView(amount)
    customBody.addView(chipRows(CustomSilenceDurationUnit.entries.map { unit ->
        chip(unit.title, selected = false) {
            // Picking a unit switches the limit kind to CUSTOM; edits to the amount reach the
            // watcher added below.
            select {
                selectedUnit.element = unit
                selectedLimitSelection.element = MainActivity.SilenceLimitSelection.CUSTOM
            }
        }.also { unitChips += MainActivity.SilenceUnitChipView(unit, it) }
    }))
    customErrorText.element = errorText().also { customBody.addView(it) }
    addDurationSection(sheet, MainActivity.SilenceDurationSection.CUSTOM, "Свой срок", customBody, durationSections, expandedDurationSection, select)

    listOf(
        MainActivity.SilenceLimitSelection.UNTIL_NEXT_APP_OPEN to "До следующего открытия приложения",
        MainActivity.SilenceLimitSelection.UNTIL_TURNED_OFF to "Пока не выключу",
    ).forEach { (selection, title) ->
        val row = label(title).apply {
            setPadding(dp(Space.S), dp(Space.S), dp(Space.S), dp(Space.S))
            isClickable = true
            // These rows change only the limit kind; the chosen preset and unit are kept for
            // later.
            setOnClickListener { select { selectedLimitSelection.element = selection } }
        }
        sheet.addView(row, spaced())
        specialRows += MainActivity.SilenceSpecialRowView(selection, row)
    }

    durationErrorText.element = errorText().also { sheet.addView(it) }
    durationTime.element = label("", TypeScale.SECONDARY, Palette.TEXT).also { sheet.addView(it) }
    returnPreview.element = label("", TypeScale.SECONDARY, Palette.TEXT_SECONDARY).also { sheet.addView(it) }

    /**
     * Cancel is the only dialog button. Apply sits inside the sheet, so a failed check leaves the
     * sheet open with its error.
     */
    val dialog = AlertDialog.Builder(this, R.style.AppDialog)
        .setTitle("Тихий режим")
        .setView(ScrollView(this).apply { addView(sheet) })
        .setNegativeButton("Отмена", null)
        .create()
    val apply = button("Включить тихий режим") {
        // Checked against the settings at click time, to choose between closing the sheet and
        // showing the error.
        val result = silenceSelectionResult(
            settings = snapshot.settings,
            target = selectedTarget.element,
            selection = selectedLimitSelection.element,
            preset = selectedPreset.element,
            amountText = amount.text.toString(),
            unit = selectedUnit.element,
            nowMillis = System.currentTimeMillis(),
        )
        // Every failure silenceSelectionResult produces is a SilenceInputError, and its custom
        // flag picks which error line shows it.
        val error = result.exceptionOrNull() as? SilenceInputError
        if (error == null) {
            // updateSettings receives a function of the settings at that moment. It recomputes the
            // result from the same selections and leaves the settings unchanged if the selections
            // fail by then.
            val chosen = { current: ScreeningSettings ->
                silenceSelectionResult(
                    current, selectedTarget.element, selectedLimitSelection.element, selectedPreset.element,
                    amount.text.toString(), selectedUnit.element, System.currentTimeMillis(),
                ).getOrDefault(current)
            }
            updateSettings(chosen)
            dialog.dismiss()
        } else {
            (if (error.custom) customErrorText else durationErrorText).element.showMessage(error.message)
        }
    }
    applyButton.element = MainActivity.SilencePrimaryActionView(apply)
    sheet.addView(apply)

    /**
     * The watcher gets the same holders and views that refresh uses.
     */
    amount.addTextChangedListener(
        SilenceCustomAmountWatcher(
            expandedDurationSection, selectedLimitSelection, durationErrorText, customErrorText, targetRows,
            durationChips, unitChips, durationSections, specialRows, durationTime, returnPreview, settings,
            selectedTarget, selectedPreset, applyButton, this, selectedUnit, amountInput,
        ),
    )
    /**
     * A snapshot built on demand, used to restore the sheet after recreation; presetTitle is null
     * when no preset is held.
     */
    silenceFormState = {
        SilenceFormState(
            target = selectedTarget.element.name,
            presetTitle = selectedPreset.element?.title,
            unit = selectedUnit.element.name,
            selection = selectedLimitSelection.element.name,
            expandedSection = expandedDurationSection.element.name,
            amountText = amount.text.toString(),
        )
    }
    /**
     * Cleared on any dismissal, including after apply, so a closed sheet is never restored.
     */
    dialog.setOnDismissListener { silenceFormState = null }
    /**
     * Styles and previews once before showing, so restored selections are visible straight away.
     */
    refresh()
    dialog.show()
}

private fun MainActivity.addDurationSection(
    sheet: LinearLayout,
    section: MainActivity.SilenceDurationSection,
    title: String,
    body: View,
    sections: MutableList<MainActivity.SilenceDurationSectionView>,
    expanded: Ref.ObjectRef<MainActivity.SilenceDurationSection>,
    select: (() -> Unit) -> Unit,
) {
    // Clicking the open group's header closes it to NONE. Any other header opens its group, and
    // the previous group closes because one value holds the open group.
    val header = label(title, medium = true).apply {
        setPadding(dp(Space.S), dp(Space.S), dp(Space.S), dp(Space.S))
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_lucide_chevron_down, 0)
        isClickable = true
        setOnClickListener {
            select {
                expanded.element = if (expanded.element == section) MainActivity.SilenceDurationSection.NONE else section
            }
        }
    }
    sheet.addView(header, spaced())
    sheet.addView(body)
    sections += MainActivity.SilenceDurationSectionView(section, header, body)
}

private fun MainActivity.spaced() =
    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(Space.XS) }

/** Hides the duration errors of the silence sheet. */
fun hideSilenceDurationErrors(durationErrorText: Ref.ObjectRef<TextView>, customErrorText: Ref.ObjectRef<TextView>) {
    // Safe calls, because the holders may not be filled yet.
    durationErrorText.element?.showMessage(null)
    customErrorText.element?.showMessage(null)
}

/**
 * Redraws the silence sheet from its shared selections: which rows and chips are picked, which
 * duration group is open, the end-time line and what comes back after a temporary silence.
 */
fun updateSilenceConfigurationUi(
    targetRows: List<MainActivity.SilenceTargetRowView>,
    durationChips: List<MainActivity.SilenceDurationChipView>,
    unitChips: List<MainActivity.SilenceUnitChipView>,
    durationSections: List<MainActivity.SilenceDurationSectionView>,
    specialRows: List<MainActivity.SilenceSpecialRowView>,
    durationTime: Ref.ObjectRef<TextView>,
    selectedLimitSelection: Ref.ObjectRef<MainActivity.SilenceLimitSelection>,
    returnPreview: Ref.ObjectRef<TextView>,
    settings: ScreeningSettings,
    selectedTarget: Ref.ObjectRef<SilenceTarget>,
    selectedPreset: Ref.ObjectRef<SilenceModeConfiguration.DurationPreset>,
    applyButton: Ref.ObjectRef<MainActivity.SilencePrimaryActionView>,
    activity: MainActivity,
    selectedUnit: Ref.ObjectRef<CustomSilenceDurationUnit>,
    expandedDurationSection: Ref.ObjectRef<MainActivity.SilenceDurationSection>,
    amountInput: Ref.ObjectRef<EditText>,
) {
    val selection = selectedLimitSelection.element
    targetRows.forEach { activity.markSelected(it.row, it.target == selectedTarget.element) }
    // Only the body whose section equals the open one is visible; NONE shows none.
    durationSections.forEach { it.body.visibility = if (it.section == expandedDurationSection.element) View.VISIBLE else View.GONE }
    durationChips.forEach {
        // A preset chip is highlighted only while the limit kind is PRESET, so switching to CUSTOM
        // un-highlights the remembered preset without clearing it.
        activity.styleChip(it.chip, selection == MainActivity.SilenceLimitSelection.PRESET && it.preset == selectedPreset.element)
    }
    unitChips.forEach {
        activity.styleChip(it.chip, selection == MainActivity.SilenceLimitSelection.CUSTOM && it.unit == selectedUnit.element)
    }
    specialRows.forEach { activity.markSelected(it.row, it.selection == selection) }

    val now = System.currentTimeMillis()
    // Computed from the sheet's opening settings and a fresh now. An invalid selection gives null
    // and an empty end-time line.
    val chosen = silenceSelectionResult(
        settings, selectedTarget.element, selection, selectedPreset.element,
        amountInput.element?.text?.toString().orEmpty(), selectedUnit.element, now,
    ).getOrNull()
    durationTime.element?.text = chosen?.let { SilenceModeDisplay.compactSummary(it, now, DateTimeFormatters::formatEndTime) }.orEmpty()
    // Nothing is previewed for UNTIL_TURNED_OFF. Otherwise the preview shows the state after the
    // temporary silence ends: the fallback the policy keeps, with its own fallback cleared, or no
    // silence when there is none.
    val comesBack = if (selection == MainActivity.SilenceLimitSelection.UNTIL_TURNED_OFF) {
        null
    } else {
        val fallback = SilenceModePolicy.fallbackForTemporaryOverride(settings, now)
        val after = if (fallback == null) {
            SilenceModePolicy.withoutSilence(settings)
        } else {
            settings.copy(
                silenceTarget = fallback.target,
                silenceExpiresAtMillis = fallback.expiresAtMillis,
                silenceUntilNextAppOpen = fallback.untilNextAppOpen,
                silenceFallback = null,
            )
        }
        "Потом: ${SilenceModeDisplay.compactSummary(after, now, DateTimeFormatters::formatEndTime)}"
    }
    returnPreview.element?.showMessage(comesBack)
    // An invalid selection only dims apply to 0.6; the button stays clickable, so a click shows
    // the error.
    applyButton.element?.button?.alpha = if (chosen == null) 0.6f else 1f
}

internal fun MainActivity.markSelected(view: View, selected: Boolean) {
    view.isSelected = selected
    // A selected view gets the soft accent fill and accent border; otherwise it gets the surface
    // fill and line border.
    view.background = rounded(if (selected) Palette.ACCENT_SOFT else Palette.SURFACE, Radius.CONTROL, if (selected) Palette.ACCENT else Palette.LINE)
}

/**
 * Tag on the custom amount field.
 */
internal const val SILENCE_AMOUNT_TAG = "silence-amount"
