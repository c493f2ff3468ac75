/*
 * Builds the collapsed subtitle and expanded multi-line details for a bulk trusted source, taking
 * the site host from TrustedSourceSiteHost.
 */
package com.elritro.nezvoni.core

object TrustedBulkSourceDisplay {
    fun headerSubtitle(source: BulkTrustedSource): String = "${exactNumbersLabel(source.phoneNumbers.size)} · ${siteHost(source)}"

    fun expandedDetails(source: BulkTrustedSource): String =
        buildString {
            appendLine("Статус: исходящие номера подтверждены")
            appendLine("Тип совпадения: точный bulk-список")
            appendLine("Источник: ${source.source}")
            appendLine("Документ: ${source.sourceTitle}")
            appendLine("Проверено: ${source.verifiedAt}")
            // The expiry line is omitted when verifiedUntil is null; the final trim drops the
            // trailing line break.
            source.verifiedUntil?.let { appendLine("Действует до: $it") }
            appendLine("Примечание: ${source.notes}")
        }.trim()

    fun siteHost(source: BulkTrustedSource): String = TrustedSourceSiteHost.fromSource(source.source)

    private fun exactNumbersLabel(count: Int): String {
        // Russian plural agreement: 11–14 are checked first so 11 gives "точных номеров" rather
        // than singular; 21 gives "точный номер", 23 "точных номера".
        val noun = when {
            count % 100 in 11..14 -> "точных номеров"
            count % 10 == 1 -> "точный номер"
            count % 10 in 2..4 -> "точных номера"
            else -> "точных номеров"
        }
        return "$count $noun"
    }
}
