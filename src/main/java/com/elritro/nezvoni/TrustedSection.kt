/*
 * Builds MainActivity's trusted-numbers section from the repository snapshot: a reused search
 * field, an add button and a results container that is rebuilt on each query change. The results
 * list the user's trusted sources as grouped logo cards with number chips, then bulk sources as
 * collapsible cards, then three built-in reference lists shown as not trusted. Tapping a chip in a
 * trusted group opens the add/edit dialog. Its save and delete actions run through changeTrusted,
 * which does the work in the background and then reports TRUSTED_SOURCES_CHANGED to onDataChanged.
 * While the dialog is open, trustedFormState holds a lambda that snapshots its fields, so
 * restoreTrustedDialog can reopen it after recreation.
 */
package com.elritro.nezvoni

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.elritro.nezvoni.core.BulkTrustedSource
import com.elritro.nezvoni.core.DefaultTrustedSourceRecord
import com.elritro.nezvoni.core.DefaultTrustedSources
import com.elritro.nezvoni.core.PhoneNumberDisplayFormatter
import com.elritro.nezvoni.core.TrustedBulkSourceDisplay
import com.elritro.nezvoni.core.TrustedSource
import com.elritro.nezvoni.core.TrustedSourceChipLayout
import com.elritro.nezvoni.core.TrustedSourceChipText
import com.elritro.nezvoni.core.TrustedSourceDisplayGroup
import com.elritro.nezvoni.core.TrustedSourceDisplayGroups
import com.elritro.nezvoni.core.TrustedSourceForm
import com.elritro.nezvoni.core.TrustedSourceLinks
import com.elritro.nezvoni.core.TrustedSourceLogoKey
import com.elritro.nezvoni.core.TrustedSourceLogos
import com.elritro.nezvoni.core.TrustedSourceMatchType
import com.elritro.nezvoni.core.UiDataMutation
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.Radius
import com.elritro.nezvoni.ui.Size
import com.elritro.nezvoni.ui.Space
import com.elritro.nezvoni.ui.TrustedFormState
import com.elritro.nezvoni.ui.TypeScale

// Trusted numbers (J12): the groups with their logos and number chips, the bulk list, the
// reference lists, search, and the add/edit dialog.

internal fun MainActivity.renderTrusted(container: LinearLayout) {
    // The search field is created once and kept in trustedSearchField, so the typed query survives
    // every re-render of the section; a new field is made only when none is stored.
    val search = trustedSearchField ?: field("Поиск по названию или номеру").also { field ->
        field.tag = TRUSTED_SEARCH_TAG
        // Edits re-render only the results container, not the whole section, so the field keeps
        // focus while typing; trustedResults always points at the container from the latest
        // render.
        field.afterChange { trustedResults?.let { renderTrustedResults(it) } }
        trustedSearchField = field
    }
    (search.parent as? ViewGroup)?.removeView(search)
    container.addView(search)
    container.addView(button("Добавить номер") { openTrustedDialog(null) })
    val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Stored before the first fill so later search edits redraw this container rather than one
    // from an earlier render.
    trustedResults = results
    container.addView(results)
    renderTrustedResults(results)
}

private fun MainActivity.renderTrustedResults(results: LinearLayout) {
    // Each call rebuilds from scratch, so repeated edits never stack duplicate cards.
    results.removeAllViews()
    val query = trustedSearchField?.text?.toString().orEmpty()
    val sources = TrustedSourceDisplayGroups.filterSourcesByQuery(snapshot.trustedSources, query)
    // A bulk source matches when the query is found in any of its text fields or in any of its
    // phone numbers.
    val bulk = snapshot.bulkTrustedSources.filter { source ->
        TrustedSourceDisplayGroups.valuesMatchQuery(
            listOf(source.title, source.category, source.source, source.sourceTitle, source.notes) + source.phoneNumbers,
            query,
        )
    }
    // The order is fixed: grouped trusted cards first, then bulk cards, then the reference lists.
    TrustedSourceDisplayGroups.group(sources).forEach { group -> results.addView(trustedGroupCard(group, trusted = true)) }
    bulk.forEach { results.addView(bulkCard(it)) }
    // The empty message looks only at trusted and bulk matches, so reference-list cards can still
    // appear below it.
    if (sources.isEmpty() && bulk.isEmpty()) {
        results.addView(label("Ничего не найдено", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    }
    listOf(
        "Только для входящих звонков" to DefaultTrustedSources.contactCenterOnly,
        "Исключены из доверенных" to DefaultTrustedSources.excluded,
        "Ждут проверки" to DefaultTrustedSources.needsReview,
    ).forEach { (title, records) ->
        val found = TrustedSourceDisplayGroups.filterRecordsByQuery(records, query)
        // A reference list with no matches is skipped entirely, including its section title.
        if (found.isEmpty()) return@forEach
        results.addView(sectionTitle(title))
        TrustedSourceDisplayGroups.groupRecords(found).forEach { group ->
            results.addView(trustedGroupCard(group, trusted = false, notes = found.notesFor(group)))
        }
    }
}

/**
 * Returns the notes of the first record whose source id belongs to any item in the group, or null
 * when none does; notes on later matching records are not used.
 */
private fun List<DefaultTrustedSourceRecord>.notesFor(group: TrustedSourceDisplayGroup): String? =
    firstOrNull { record -> group.items.any { it.source.id == record.source.id } }?.notes

/** One group: its logo, title, site and category, and its numbers as chips. */
private fun MainActivity.trustedGroupCard(group: TrustedSourceDisplayGroup, trusted: Boolean, notes: String? = null): LinearLayout =
    card().apply {
        // The tag lets a group's card be found by its title with findViewWithTag.
        tag = "trusted:${group.title}"
        // The group must have at least one item; the first item's source supplies the link that
        // the header opens.
        val first = group.items.first().source
        addView(logoHeader(
            logoRes = trustedLogoDrawable(TrustedSourceLogos.resolve(group)),
            title = group.title,
            subtitle = listOf(group.siteHost, group.category).filter { it.isNotBlank() }.joinToString(" · "),
        ) { openTrustedSource(first.source, group.siteHost) })
        // Reference-list groups get a warning line and their optional notes in place of editable
        // chips.
        if (!trusted) {
            addView(label("Не доверенный номер: звонки не пропускаются", TypeScale.SECONDARY, Palette.WARN))
            notes?.let { addView(label(it, TypeScale.SECONDARY, Palette.TEXT_SECONDARY)) }
        }
        addView(numberChips(group.items.map { item ->
            val formatted = PhoneNumberDisplayFormatter.format(item.source.phoneNumber)
            // Items matched by mask get a chip label built differently from exact numbers.
            val text = TrustedSourceChipText.label(formatted, item.matchType == TrustedSourceMatchType.MASK)
            // Chips in untrusted groups do nothing when tapped; only trusted ones open the dialog
            // for that source.
            chip(text, selected = false) { if (trusted) openTrustedDialog(item.source) }
        }))
    }

private fun MainActivity.bulkCard(source: BulkTrustedSource): LinearLayout = card().apply {
    // Tagged with the bulk source id so the card can be found with findViewWithTag.
    tag = "bulk:${source.id}"
    val details = label(TrustedBulkSourceDisplay.expandedDetails(source), TypeScale.SECONDARY, Palette.TEXT_SECONDARY)
        .apply { visibility = View.GONE }
    // A group with no items is built only so TrustedSourceLogos.resolve can pick a logo from the
    // title, site host and category.
    val group = TrustedSourceDisplayGroup(source.title, TrustedBulkSourceDisplay.siteHost(source), source.category, emptyList())
    // Tapping the header switches the hidden details between GONE and VISIBLE; nothing else reacts
    // to the tap.
    addView(logoHeader(trustedLogoDrawable(TrustedSourceLogos.resolve(group)), source.title, TrustedBulkSourceDisplay.headerSubtitle(source)) {
        details.visibility = if (details.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    })
    addView(details)
}

/**
 * Reuses row and inserts the logo plate at index 0, so it sits before the title and subtitle.
 */
private fun MainActivity.logoHeader(logoRes: Int, title: String, subtitle: String, onClick: () -> Unit): LinearLayout {
    val logo = ImageView(this).apply {
        setImageResource(logoRes)
        background = rounded(Palette.LOGO_PLATE, Radius.TAG, Palette.LINE)
        setPadding(dp(Space.XXS), dp(Space.XXS), dp(Space.XXS), dp(Space.XXS))
        // The logo width plus this end margin equals the offset that numberChips indents its chips
        // by, so the chips line up under the title.
        layoutParams = LinearLayout.LayoutParams(dp(Size.LOGO), dp(Size.LOGO)).apply { marginEnd = dp(Space.S) }
    }
    return row(title, subtitle, trailing = null, onClick = onClick).apply { addView(logo, 0) }
}

/** Number chips after the logo, or across the card when that takes fewer rows. */
private fun MainActivity.numberChips(chips: List<View>): LinearLayout {
    val density = resources.displayMetrics.density
    // Chips are measured without constraints to get their natural widths before any layout pass.
    chips.forEach { it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED) }
    val cardWidthDp = cardContentWidthDp()
    val offset = Size.LOGO + Space.S
    // Pixel widths become whole dp by truncating and adding one, so the estimate never falls
    // short: 101 px at density 2.0 gives 50.5, then 50, then 51 dp. adaptiveRows chooses between
    // rows indented past the logo (narrower) and rows across the full card width, and returns the
    // rows with the start offset it chose.
    val layout = TrustedSourceChipLayout.adaptiveRows(
        widthsDp = chips.map { (it.measuredWidth / density).toInt() + 1 },
        preferredMaxRowWidthDp = cardWidthDp - offset,
        expandedMaxRowWidthDp = cardWidthDp,
        preferredStartOffsetDp = offset,
        gapDp = Space.XS,
        maxItemsPerRow = MAX_CHIPS_PER_ROW,
    )
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The chosen offset is applied once, as left padding on the whole chip block.
        setPadding(dp(layout.startOffsetDp), 0, 0, 0)
        layout.rows.forEach { indexes ->
            addView(LinearLayout(this@numberChips).apply {
                orientation = LinearLayout.HORIZONTAL
                // Each chip's end margin equals gapDp, so the rows built here match the widths
                // adaptiveRows planned for.
                indexes.forEach { index ->
                    addView(chips[index], LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply { marginEnd = dp(Space.XS) })
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(Space.XS) })
        }
    }
}

/** Opens the source's page in the browser: its own link, else the official site. */
private fun MainActivity.openTrustedSource(source: String, host: String) {
    // When preferredOpenUrl returns null, nothing is launched.
    TrustedSourceLinks.preferredOpenUrl(source, host)?.let { startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
}

/**
 * Maps each logo key to its drawable. The when has no else branch, so a key added to
 * TrustedSourceLogoKey will not compile until it is mapped here.
 */
internal fun trustedLogoDrawable(key: TrustedSourceLogoKey): Int = when (key) {
    // The two generic keys use icon drawables; the other keys use their own logo drawables.
    TrustedSourceLogoKey.DEFAULT_APP -> R.drawable.ic_lucide_app_window
    TrustedSourceLogoKey.BANK -> R.drawable.ic_lucide_badge_check
    TrustedSourceLogoKey.VTB -> R.drawable.trusted_logo_vtb
    TrustedSourceLogoKey.PSB -> R.drawable.trusted_logo_psb
    TrustedSourceLogoKey.SOVCOMBANK -> R.drawable.trusted_logo_sovcom
    TrustedSourceLogoKey.CONNECTGAS -> R.drawable.trusted_logo_connectgas
    TrustedSourceLogoKey.ROSSETI -> R.drawable.trusted_logo_rosseti
    TrustedSourceLogoKey.MTSBANK -> R.drawable.trusted_logo_mtsbank
    TrustedSourceLogoKey.OZON -> R.drawable.trusted_logo_ozon
    TrustedSourceLogoKey.FNS -> R.drawable.trusted_logo_fns
    TrustedSourceLogoKey.SFR -> R.drawable.trusted_logo_sfr
    TrustedSourceLogoKey.ROSPOTREBNADZOR -> R.drawable.trusted_logo_rospotrebnadzor
    TrustedSourceLogoKey.POCHTA -> R.drawable.trusted_logo_pochta
    TrustedSourceLogoKey.SBER -> R.drawable.trusted_logo_sber
    TrustedSourceLogoKey.CBR -> R.drawable.trusted_logo_cbr
    TrustedSourceLogoKey.MCHS -> R.drawable.trusted_logo_mchs
    TrustedSourceLogoKey.GOSUSLUGI -> R.drawable.trusted_logo_gosuslugi
    TrustedSourceLogoKey.RGS -> R.drawable.trusted_logo_rgs
    TrustedSourceLogoKey.GAZPROMBANK -> R.drawable.trusted_logo_gazprombank
    TrustedSourceLogoKey.ALFABANK -> R.drawable.trusted_logo_alfabank
    TrustedSourceLogoKey.TBANK -> R.drawable.trusted_logo_tbank
    TrustedSourceLogoKey.RSHB -> R.drawable.trusted_logo_rshb
    TrustedSourceLogoKey.DOMRF -> R.drawable.trusted_logo_domrf
    TrustedSourceLogoKey.MKB -> R.drawable.trusted_logo_mkb
    TrustedSourceLogoKey.UNICREDIT -> R.drawable.trusted_logo_unicredit
    TrustedSourceLogoKey.RAIFFEISEN -> R.drawable.trusted_logo_raiffeisen
    TrustedSourceLogoKey.TOCHKA -> R.drawable.trusted_logo_tochka
    TrustedSourceLogoKey.TOYOTA_BANK -> R.drawable.trusted_logo_toyota_bank
    TrustedSourceLogoKey.MODULBANK -> R.drawable.trusted_logo_modulbank
    TrustedSourceLogoKey.DELOBANK -> R.drawable.trusted_logo_delobank
    TrustedSourceLogoKey.BLANC -> R.drawable.trusted_logo_blanc
    TrustedSourceLogoKey.SDM -> R.drawable.trusted_logo_sdm
    TrustedSourceLogoKey.YANDEX_BANK -> R.drawable.trusted_logo_yandex_bank
    TrustedSourceLogoKey.WB_BANK -> R.drawable.trusted_logo_wb_bank
    TrustedSourceLogoKey.YOOMONEY -> R.drawable.trusted_logo_yoomoney
    TrustedSourceLogoKey.RSB -> R.drawable.trusted_logo_rsb
    TrustedSourceLogoKey.OTPBANK -> R.drawable.trusted_logo_otpbank
    TrustedSourceLogoKey.RENAISSANCE -> R.drawable.trusted_logo_renaissance
    TrustedSourceLogoKey.BSPB -> R.drawable.trusted_logo_bspb
    TrustedSourceLogoKey.AKBARS -> R.drawable.trusted_logo_akbars
    TrustedSourceLogoKey.URALSIB -> R.drawable.trusted_logo_uralsib
    TrustedSourceLogoKey.ABSOLUT -> R.drawable.trusted_logo_absolut
    TrustedSourceLogoKey.LOCKOBANK -> R.drawable.trusted_logo_lockobank
    TrustedSourceLogoKey.AVANGARD -> R.drawable.trusted_logo_avangard
    TrustedSourceLogoKey.POCHTABANK -> R.drawable.trusted_logo_pochtabank
    TrustedSourceLogoKey.HOME_BANK -> R.drawable.trusted_logo_home_bank
    TrustedSourceLogoKey.QIWI -> R.drawable.trusted_logo_qiwi
}

/** The add/edit dialog; [existing] is null for a new number. */
internal fun MainActivity.openTrustedDialog(existing: TrustedSource?, draft: TrustedFormState? = null) {
    // When this is true, only the title and category can be changed; the phone, source and date
    // fields are disabled, and a note explains why.
    val onlyTitleAndCategory = TrustedSourceForm.editsOnlyTitleAndCategory(existing)
    // A draft passed in from restoreTrustedDialog takes precedence over the existing source's
    // values, so text typed before recreation comes back; a new entry's check date defaults to
    // today.
    val form = draft ?: TrustedFormState(
        existingSourceId = existing?.id,
        title = existing?.title.orEmpty(),
        phone = existing?.phoneNumber.orEmpty(),
        category = existing?.category.orEmpty(),
        source = existing?.source.orEmpty(),
        verifiedAt = existing?.verifiedAt ?: today(),
    )
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(Space.M), dp(Space.XS), dp(Space.M), 0)
    }
    // Each field is tagged so it can be found with findViewWithTag.
    val title = field("Название", form.title).apply { tag = TRUSTED_TITLE_TAG }
    val phone = field("Номер", form.phone, InputType.TYPE_CLASS_PHONE).apply { tag = TRUSTED_PHONE_TAG }
    val category = field("Категория", form.category).apply { tag = TRUSTED_CATEGORY_TAG }
    val source = field("Источник: сайт или документ", form.source).apply { tag = TRUSTED_SOURCE_TAG }
    val verifiedAt = field("Дата проверки, ГГГГ-ММ-ДД", form.verifiedAt).apply { tag = TRUSTED_DATE_TAG }
    // Disabled fields still show their values, and they are still read when saving.
    listOf(phone, source, verifiedAt).forEach { it.isEnabled = !onlyTitleAndCategory }
    listOf(title, phone, category, source, verifiedAt).forEach(layout::addView)
    if (onlyTitleAndCategory) {
        layout.addView(label("Номер встроенного источника меняется только с обновлением приложения", TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    }
    // The fields are wrapped in a ScrollView so all five stay reachable on short screens or when
    // the keyboard is up.
    val builder = AlertDialog.Builder(this, R.style.AppDialog)
        .setTitle(if (existing == null) "Новый доверенный номер" else "Доверенный номер")
        .setView(ScrollView(this).apply { addView(layout) })
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Сохранить") { _, _ ->
            val saved = TrustedSourceForm(
                title = title.text.toString(),
                phoneNumber = phone.text.toString(),
                category = category.text.toString(),
                source = source.text.toString(),
                verifiedAt = verifiedAt.text.toString(),
            ).toTrustedSource(id = repository.newId(), existing = existing, today = TrustedDialogTodayReference(this))
            // The values are read from the fields at the moment of the tap, and a fresh id is
            // requested on every save and passed to toTrustedSource together with existing. The
            // save runs through changeTrusted, so it happens in the background and the section
            // redraws afterwards.
            changeTrusted { repository.saveTrustedSource(saved) }
        }
    // Only an existing source gets the neutral button; its label depends on
    // editsOnlyTitleAndCategory, but both labels call removeTrustedSource.
    if (existing != null) {
        builder.setNeutralButton(if (onlyTitleAndCategory) "Отключить" else "Удалить") { _, _ ->
            changeTrusted { repository.removeTrustedSource(existing.id) }
        }
    }
    val dialog = builder.create()
    // A lambda rather than a stored value, so whoever saves state reads the fields as they are at
    // that moment.
    trustedFormState = {
        TrustedFormState(
            existingSourceId = existing?.id,
            title = title.text.toString(),
            phone = phone.text.toString(),
            category = category.text.toString(),
            source = source.text.toString(),
            verifiedAt = verifiedAt.text.toString(),
        )
    }
    // Cleared on every dismissal, whether by save, cancel, delete or back, so no draft outlives
    // its dialog.
    dialog.setOnDismissListener { trustedFormState = null }
    dialog.show()
}

/** Reopens a dialog kept across recreation, once the trusted sources have loaded. */
internal fun MainActivity.restoreTrustedDialog(draft: TrustedFormState) {
    // If the source has been removed in the meantime, existing is null: the dialog opens with the
    // new-number title and no neutral button, while the draft still carries the old id.
    val existing = draft.existingSourceId?.let { id -> snapshot.trustedSources.firstOrNull { it.id == id } }
    openTrustedDialog(existing, draft)
}

private fun MainActivity.changeTrusted(change: () -> Unit) {
    // The change runs as background work, and onResult then reports TRUSTED_SOURCES_CHANGED so the
    // screen reloads and redraws.
    runInBackground(work = change, onResult = { onDataChanged(UiDataMutation.TRUSTED_SOURCES_CHANGED) })
}

/**
 * The most chips numberChips may place on one row, whatever the width.
 */
private const val MAX_CHIPS_PER_ROW = 3
/**
 * Tags set on the search field and the dialog fields so each view can be found with
 * findViewWithTag.
 */
internal const val TRUSTED_SEARCH_TAG = "trusted-search"
internal const val TRUSTED_TITLE_TAG = "trusted-title"
internal const val TRUSTED_PHONE_TAG = "trusted-phone"
internal const val TRUSTED_CATEGORY_TAG = "trusted-category"
internal const val TRUSTED_SOURCE_TAG = "trusted-source"
internal const val TRUSTED_DATE_TAG = "trusted-date"
