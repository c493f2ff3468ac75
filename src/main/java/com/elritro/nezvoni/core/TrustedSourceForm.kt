package com.elritro.nezvoni.core

data class TrustedSourceForm(
    val title: String,
    val phoneNumber: String,
    val category: String,
    val source: String,
    val verifiedAt: String,
) {
    fun toTrustedSource(
        id: String,
        existing: TrustedSource? = null,
        today: () -> String,
    ): TrustedSource {
        // An id listed by the registry as an automatic allowlist source takes the registry
        // definition: the form's phone, source and verifiedAt are ignored, and only title,
        // category and active carry over.
        val allowlistDefinition = existing?.let {
            TrustedSourcesRegistry.automaticAllowlistSource(it.id)
        }
        if (existing != null && allowlistDefinition != null) {
            return allowlistDefinition.copy(
                title = title.cleanOr(allowlistDefinition.title),
                category = category.cleanOr(allowlistDefinition.category),
                active = existing.active,
            )
        }

        // Editing keeps the existing id; the passed id is used only for new entries.
        val resolvedId = existing?.id ?: id
        val resolvedTitle = title.cleanOr(DEFAULT_TITLE)
        // The phone gets no default, so a blank field stays blank.
        val resolvedPhone = phoneNumber.trim()
        val resolvedCategory = category.cleanOr("Сервис")
        val resolvedSource = source.cleanOr("Вручную проверено")
        // today() is evaluated on every non-allowlist save, even when a valid verifiedAt is kept.
        val resolvedVerifiedAt = DateTimeFormatters.cleanIsoDateOr(verifiedAt, today())

        // When editing an existing entry, keep the metadata the manual form does not
        // change (active, trustStatus, matchType, sourceTitle, notes, verifiedUntil).
        // New entries default to active + OUTBOUND_CONFIRMED with EXACT match.
        return TrustedSource(
            id = resolvedId,
            title = resolvedTitle,
            phoneNumber = resolvedPhone,
            category = resolvedCategory,
            source = resolvedSource,
            verifiedAt = resolvedVerifiedAt,
            active = existing?.active ?: true,
            trustStatus = existing?.trustStatus ?: TrustedSourceStatus.OUTBOUND_CONFIRMED,
            matchType = existing?.matchType ?: TrustedSourceMatchType.EXACT,
            sourceTitle = existing?.sourceTitle ?: "",
            notes = existing?.notes ?: "",
            verifiedUntil = existing?.verifiedUntil,
        )
    }

    /**
     * Whitespace-only input counts as empty, e.g. "  " gives the default and " Банк " gives
     * "Банк".
     */
    private fun String.cleanOr(defaultValue: String): String =
        trim().ifBlank { defaultValue }

    companion object {
        const val DEFAULT_TITLE: String = "Проверенный источник"

        private const val LEGACY_DEFAULT_TITLE = "Официальный источник"

        // Shows the legacy default title as the current default. The stored
        // value is untouched — only the presentation is mapped.
        fun displayTitle(storedTitle: String): String = when (storedTitle.trim()) {
            // Matching ignores surrounding spaces, but other titles are returned as stored,
            // untrimmed.
            LEGACY_DEFAULT_TITLE -> DEFAULT_TITLE
            else -> storedTitle
        }

        // A managed allowlist entry still points at an automatic built-in source
        // (matched by id, not by phone value). Only its title and category may be
        // edited; its phone and trust status stay rule-owned.
        fun editsOnlyTitleAndCategory(existing: TrustedSource?): Boolean =
            existing != null && TrustedSourcesRegistry.automaticAllowlistSource(existing.id) != null
    }
}
