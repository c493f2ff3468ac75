/*
 * Draws the block-rules section and drives the rule editor. renderRules shows a cloud-sync status
 * line, then the rules grouped by BlockRuleDisplayGroups. Switching, deleting or editing a group
 * goes through changeRules, which makes the repository change on a worker and then pushes the list
 * to the account. openRuleEditor builds an editor page, stores it in the activity's ruleEditor and
 * redraws. The save path checks the form with BlockRuleForm, turns it into a BlockRule with
 * ruleFromForm, and closes the editor before the background write. ruleSyncMessage, set by
 * syncRules, replaces the computed sync status text whenever it is non-null.
 */
package com.elritro.nezvoni

import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.elritro.nezvoni.core.BlockRule
import com.elritro.nezvoni.core.BlockRuleCreatedAtDisplay
import com.elritro.nezvoni.core.BlockRuleDisplay
import com.elritro.nezvoni.core.BlockRuleDisplayGroups
import com.elritro.nezvoni.core.BlockRuleForm
import com.elritro.nezvoni.core.BlockRuleFormMode
import com.elritro.nezvoni.core.BlockRuleMatchMode
import com.elritro.nezvoni.core.CloudRuleSyncPolicy
import com.elritro.nezvoni.core.CloudRuleSyncState
import com.elritro.nezvoni.core.DateTimeFormatters
import com.elritro.nezvoni.core.PhoneNumberDisplayFormatter
import com.elritro.nezvoni.core.SessionExpiredText
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.network.NeZvoniSessionExpiredException
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.RuleEditorFormState
import com.elritro.nezvoni.ui.Space
import com.elritro.nezvoni.ui.TypeScale
import java.io.IOException

// Block rules (J11): the grouped list, the editor page and the sync with the account.

internal fun MainActivity.renderRules(container: LinearLayout) {
    // All status flags come from one sync state: PENDING and SYNCED both count as having a
    // session, only PENDING counts as pending, and SESSION_EXPIRED sets sessionExpired. A non-null
    // ruleSyncMessage replaces the whole computed text.
    val sync = ruleCloudSync
    container.addView(label(
        ruleSyncMessage ?: CloudRuleSyncPolicy.statusText(
            hasSession = sync.state == CloudRuleSyncState.PENDING || sync.state == CloudRuleSyncState.SYNCED,
            pending = sync.state == CloudRuleSyncState.PENDING,
            lastSyncedAtMillis = sync.lastSyncedAtMillis,
            sessionExpired = sync.state == CloudRuleSyncState.SESSION_EXPIRED,
        ),
        TypeScale.SECONDARY,
        Palette.TEXT_SECONDARY,
    ).apply { tag = RULE_SYNC_TAG })
    container.addView(button("Добавить правило") { openRuleEditor(newRuleForm()) })

    // With no rules there are no groups, so the hint is shown and nothing else is added below the
    // Add button.
    val groups = BlockRuleDisplayGroups.group(snapshot.rules)
    if (groups.isEmpty()) {
        container.addView(label("Правил пока нет. Добавьте номер, маску или подпись звонка, которые нужно блокировать.", TypeScale.SECONDARY, Palette.TEXT_SECONDARY)
            .apply { setPadding(0, dp(Space.M), 0, 0) })
        return
    }
    // A group can hold several rules. Its primaryRule supplies the title, the colour, the on/off
    // state and the rule the editor opens, while the switch and Delete act on every rule in the
    // group.
    groups.forEach { group ->
        val primary = group.primaryRule
        val description = BlockRuleDisplay.describe(group.rules)
        container.addView(card(if (primary.active) Palette.BLOCK else null).apply {
            tag = "rule:${primary.id}"
            // An inactive primary rule gives the card no accent colour, adds the off suffix to the
            // state line and draws the criteria lines in the muted colour.
            val state = if (primary.active) description.title else "${description.title} · выключено"
            // Toggling copies every rule in the group with the new active value and saves them all
            // inside one changeRules call, so only one sync follows.
            addView(switchRow(primary.title, state, primary.active) { active ->
                changeRules { group.rules.forEach { rule -> repository.saveRule(rule.copy(active = active)) } }
            })
            (description.criteria + BlockRuleCreatedAtDisplay.lines(group.rules)).forEach { line ->
                addView(label(line, TypeScale.SECONDARY, if (primary.active) Palette.TEXT_SECONDARY else Palette.TEXT_MUTED))
            }
            addView(LinearLayout(this@renderRules).apply {
                orientation = LinearLayout.HORIZONTAL
                // Only the primary rule is loaded into the editor; the group's other rules are not
                // part of the form.
                addView(button("Изменить", primary = false) { openRuleEditor(formFor(primary)) }, weighted())
                addView(button("Удалить", primary = false) {
                    // Removes every rule id in the group, not just the primary one.
                    changeRules { group.rules.forEach { rule -> repository.removeRule(rule.id) } }
                }, weighted().apply { marginStart = dp(Space.XS) })
            })
        })
    }
}

/**
 * Zero width with weight 1 makes the two buttons share the row equally.
 */
private fun MainActivity.weighted() =
    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

/** Runs a rule change off the main thread, then syncs the list to the account when it can. */
internal fun MainActivity.changeRules(change: () -> Unit) {
    // The sync runs after change() in the same background work, so it pushes the list that was
    // just written. onResult ignores its result, so the rules are reported changed whichever way
    // the work ended.
    runInBackground(
        work = {
            change()
            syncRules { repository.syncRulesToCloudIfPossible() }
        },
        onResult = { onDataChanged(UiDataMutation.RULES_CHANGED) },
    )
}

/** Opening the section: brings the account's rules in when signed in with consent. */
internal fun MainActivity.syncRulesOnOpen() {
    // A true result from the pull reloads data through onDataChanged. False or a failed work only
    // redraws, and that redraw still shows any message syncRules just set.
    runInBackground(
        work = { syncRules { repository.syncRulesFromCloud() } },
        onResult = { result -> if (result.getOrDefault(false)) onDataChanged(UiDataMutation.RULES_CHANGED) else render() },
    )
}

/** Runs a cloud rule sync; a session the server rejects leaves the session-expired text. */
private fun MainActivity.syncRules(sync: () -> Boolean): Boolean = try {
    // A successful call clears any earlier message, whatever it returns. An IOException returns
    // false and leaves the message as it was, so an earlier session-expired text stays on screen.
    sync().also { ruleSyncMessage = null }
} catch (error: NeZvoniSessionExpiredException) {
    ruleSyncMessage = SessionExpiredText.CLOUD_RULES
    false
} catch (error: IOException) {
    false
}

/**
 * A fresh form has empty fields, phone-only mode, is enabled and has no existing id. The null id
 * makes the editor title it as new and makes save create a new rule.
 */
private fun newRuleForm() = RuleEditorFormState(
    title = "",
    phone = "",
    callerLabel = "",
    mode = BlockRuleFormMode.PHONE_ONLY,
    active = true,
    existingRuleId = null,
    source = null,
)

/** The editor's form for an existing rule; a rule no single mode describes keeps LEGACY_ANY. */
private fun formFor(rule: BlockRule) = RuleEditorFormState(
    title = rule.title,
    phone = rule.phonePattern.orEmpty(),
    callerLabel = rule.callerLabelPattern.orEmpty(),
    mode = when {
        // Order matters here. Explicit match modes win first, and hidden-number or phone-only
        // apply only when their flag is the only one set. For example, a rule flagged for both
        // phone and label without the combined match mode falls to LEGACY_ANY, and so does a rule
        // with no flags at all.
        rule.matchMode == BlockRuleMatchMode.CALLER_LABEL -> BlockRuleFormMode.CALLER_LABEL
        rule.matchMode == BlockRuleMatchMode.PHONE_AND_CALLER_LABEL -> BlockRuleFormMode.PHONE_AND_CALLER_LABEL
        rule.blockHiddenNumber && !rule.blockByPhone && !rule.blockByCallerLabel -> BlockRuleFormMode.HIDDEN_NUMBER
        rule.blockByPhone && !rule.blockByCallerLabel && !rule.blockHiddenNumber -> BlockRuleFormMode.PHONE_ONLY
        else -> BlockRuleFormMode.LEGACY_ANY
    },
    active = rule.active,
    existingRuleId = rule.id,
    source = null,
)

/**
 * getValue throws for a missing key, so every mode that can appear as a radio button or as a
 * fallback title needs an entry here.
 */
private val modeTitles = mapOf(
    BlockRuleFormMode.PHONE_ONLY to "По номеру или маске",
    BlockRuleFormMode.CALLER_LABEL to "По подписи звонка",
    BlockRuleFormMode.PHONE_AND_CALLER_LABEL to "Номер и подпись вместе",
    BlockRuleFormMode.HIDDEN_NUMBER to "Скрытые номера",
    BlockRuleFormMode.LEGACY_ANY to "Номер или подпись",
)

/** Opens the editor page for [form]; the page keeps its fields until it is saved or left. */
internal fun MainActivity.openRuleEditor(form: RuleEditorFormState) {
    val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    page.addView(sectionTitle(if (form.existingRuleId == null) "Новое правило" else "Правило"))
    // Only a form with a source entry shows this line; a null phoneNumber is shown with the
    // hidden-number text.
    form.source?.let { entry ->
        val number = entry.phoneNumber?.let(PhoneNumberDisplayFormatter::format) ?: "скрытый номер"
        page.addView(label("Из журнала: $number · ${DateTimeFormatters.formatDateTime(entry.createdAtMillis)}", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    }
    val titleInput = field("Название", form.title).apply { tag = RULE_TITLE_TAG }
    val phoneInput = field("Номер или маска, например +7495*", form.phone, InputType.TYPE_CLASS_PHONE).apply { tag = RULE_PHONE_TAG }
    val labelInput = field("Подпись звонка", form.callerLabel).apply { tag = RULE_LABEL_TAG }
    val modeGroup = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
    // LEGACY_ANY is offered only when the form already is in that mode, so a new rule or a rule in
    // another mode cannot choose it.
    BlockRuleFormMode.entries
        .filter { it != BlockRuleFormMode.LEGACY_ANY || form.mode == BlockRuleFormMode.LEGACY_ANY }
        .forEach { mode ->
            modeGroup.addView(RadioButton(this).apply {
                // RadioGroup tracks its checked child by view id, so each button needs a unique
                // generated id. The tag carries the mode that selectedMode reads back.
                id = View.generateViewId()
                text = modeTitles.getValue(mode)
                tag = mode
                setTextColor(Palette.TEXT)
                textSize = TypeScale.BODY
                isChecked = mode == form.mode
            })
        }
    val activeBox = CheckBox(this).apply {
        text = "Правило включено"
        setTextColor(Palette.TEXT)
        isChecked = form.active
    }
    val result = errorText()
    listOf(titleInput, phoneInput, labelInput, label("Что блокировать", medium = true), modeGroup, activeBox, result)
        .forEach(page::addView)
    // ruleEditor must be set before the action row is built, because the delete button appears
    // only when ruleEditor's opened form has an existing id. The draft lambda reads the live
    // inputs each time it is called.
    ruleEditor = RuleEditor(form, page) {
        form.copy(
            title = titleInput.text.toString(),
            phone = phoneInput.text.toString(),
            callerLabel = labelInput.text.toString(),
            mode = selectedMode(modeGroup),
            active = activeBox.isChecked,
        )
    }
    val actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // RuleEditorPageLambda is given the activity, the inputs, the message line and the check box,
    // and is invoked with the actions container, which is then appended below the form.
    RuleEditorPageLambda(this, titleInput, phoneInput, labelInput, modeGroup, result, activeBox).invoke(actions)
    page.addView(actions)
    if (currentTab != MainActivity.Tab.RULES) selectTab(MainActivity.Tab.RULES) else render()
}

/** The open editor page: where it started, its views, and its fields read back as a draft. */
internal class RuleEditor(val opened: RuleEditorFormState, val page: View, val draft: () -> RuleEditorFormState)

/**
 * With nothing checked, checkedRadioButtonId is -1, no view is found and the mode falls back to
 * PHONE_ONLY. A checked button whose tag is not a mode gives the same fallback.
 */
private fun selectedMode(group: RadioGroup): BlockRuleFormMode =
    group.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag as? BlockRuleFormMode ?: BlockRuleFormMode.PHONE_ONLY

/**
 * Lays out the editor's action row into [layout]: save (validated by BlockRuleForm, saved by
 * saveRule or replaceRule), delete for an existing rule, and leaving the page.
 */
internal fun MainActivity.buildRuleEditorActions(
    titleInput: EditText,
    phoneInput: EditText,
    labelInput: EditText,
    modeGroup: RadioGroup,
    resultView: TextView,
    activeBox: CheckBox,
    layout: LinearLayout,
) {
    layout.addView(button("Сохранить") {
        val mode = selectedMode(modeGroup)
        // The field errors are assigned even when null, so an earlier error is cleared. The
        // message line shows the form-level error first, then the phone error, then the label
        // error.
        val validation = BlockRuleForm.validate(mode, phoneInput.text.toString(), labelInput.text.toString())
        phoneInput.error = validation.phoneError
        labelInput.error = validation.callerLabelError
        resultView.showMessage(validation.formError ?: validation.phoneError ?: validation.callerLabelError)
        if (!validation.isValid) return@button
        // Without an open editor the click does nothing.
        val opened = ruleEditor?.opened ?: return@button
        // The existing rule is looked up in the current snapshot. If it is gone, the form is saved
        // as a new rule with a fresh id from SaveRuleTargetReference.
        val existing = snapshot.rules.firstOrNull { it.id == opened.existingRuleId }
        val rule = ruleFromForm(
            id = existing?.id ?: SaveRuleTargetReference(repository).invoke(),
            title = titleInput.text.toString(),
            phone = phoneInput.text.toString(),
            label = labelInput.text.toString(),
            mode = mode,
            active = activeBox.isChecked,
            existing = existing,
        )
        // The editor closes before the background write starts, so the page is gone whether or not
        // the write succeeds.
        closeRuleEditor()
        // An existing rule is replaced under its own id; otherwise the new rule is added.
        changeRules { if (existing == null) repository.saveRule(rule) else repository.replaceRule(existing.id, rule) }
    })
    // Read while the row is built, so this depends on ruleEditor already being set for this form.
    ruleEditor?.opened?.existingRuleId?.let { id ->
        layout.addView(button("Удалить правило", primary = false) {
            closeRuleEditor()
            changeRules { repository.removeRule(id) }
        })
    }
    layout.addView(button("Отмена", primary = false) { closeRuleEditor() })
}

/** A valid form as a rule: the mode decides what it blocks by; LEGACY_ANY keeps the old shape. */
private fun ruleFromForm(
    id: String,
    title: String,
    phone: String,
    label: String,
    mode: BlockRuleFormMode,
    active: Boolean,
    existing: BlockRule?,
): BlockRule {
    // Inputs are trimmed and blank ones become null, so whitespace-only patterns are not stored.
    val phonePattern = phone.trim().takeIf { it.isNotEmpty() }
    val labelPattern = label.trim().takeIf { it.isNotEmpty() }
    // An empty title falls back to the label pattern, then the formatted phone pattern, then the
    // mode's title. For example, title "  ", label "" and phone "+7495*" give the formatter's
    // output for "+7495*".
    val fallbackTitle = title.trim().ifEmpty { labelPattern ?: phonePattern?.let(PhoneNumberDisplayFormatter::format) ?: modeTitles.getValue(mode) }
    // The base clears both patterns and both flags and leaves blockHiddenNumber and matchMode at
    // BlockRule's defaults. Each mode below then turns on only what it blocks by. A stored
    // creation time of zero or less is replaced by the current time.
    val base = BlockRule(
        id = id,
        title = fallbackTitle,
        phonePattern = null,
        callerLabelPattern = null,
        blockByPhone = false,
        blockByCallerLabel = false,
        active = active,
        createdAtMillis = existing?.createdAtMillis?.takeIf { it > 0L } ?: System.currentTimeMillis(),
    )
    return when (mode) {
        BlockRuleFormMode.PHONE_ONLY -> base.copy(phonePattern = phonePattern, blockByPhone = true)
        BlockRuleFormMode.CALLER_LABEL ->
            base.copy(callerLabelPattern = labelPattern, blockByCallerLabel = true, matchMode = BlockRuleMatchMode.CALLER_LABEL)
        BlockRuleFormMode.PHONE_AND_CALLER_LABEL -> base.copy(
            phonePattern = phonePattern,
            callerLabelPattern = labelPattern,
            blockByPhone = true,
            blockByCallerLabel = true,
            matchMode = BlockRuleMatchMode.PHONE_AND_CALLER_LABEL,
        )
        BlockRuleFormMode.HIDDEN_NUMBER -> base.copy(blockHiddenNumber = true)
        // For an existing rule, LEGACY_ANY keeps that rule's flags, match mode and creation time
        // and replaces only id, title, patterns and active. For a new rule, the flags follow which
        // patterns are non-empty.
        BlockRuleFormMode.LEGACY_ANY -> (existing ?: base.copy(blockByPhone = phonePattern != null, blockByCallerLabel = labelPattern != null))
            .copy(id = id, title = fallbackTitle, phonePattern = phonePattern, callerLabelPattern = labelPattern, active = active)
    }
}

internal fun MainActivity.closeRuleEditor() {
    // Cleared before render, so the redraw no longer has an editor to show.
    ruleEditor = null
    render()
}

/**
 * Tag values set on the sync status line and the editor inputs, so those views can be found by
 * tag.
 */
internal const val RULE_SYNC_TAG = "rule-sync"
internal const val RULE_TITLE_TAG = "rule-title"
internal const val RULE_PHONE_TAG = "rule-phone"
internal const val RULE_LABEL_TAG = "rule-label"
