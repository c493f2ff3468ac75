/*
 * Merges the built-in automatic allowlist with the user's stored sources. Each built-in takes the
 * active flag of the user entry with the same id. It also takes that entry's title and category
 * when the match type and the normalized number or pattern are the same. User entries whose id
 * belongs to no built-in record are appended after the built-ins.
 */
package com.elritro.nezvoni.core

object TrustedSourcesRegistry {
    fun withAutomaticAllowlist(userSources: List<TrustedSource>): List<TrustedSource> {
        // With duplicate ids, the last user entry wins.
        val userById = userSources.associateBy { it.id }
        // Ids come from all built-in records, so a user entry sharing an id with any record is not
        // appended, even if that record is absent from the allowlist.
        val builtInIds = DefaultTrustedSources.records
            .mapTo(linkedSetOf()) { it.source.id }
        val builtIns = DefaultTrustedSources.automaticAllowlist.map { source ->
            source.withUserCopy(userById[source.id])
        }
        val recoveredUserExclusions = userSources.filter { it.id !in builtInIds }
        // Built-ins come first in allowlist order, followed by the remaining user entries in their
        // stored order.
        return builtIns + recoveredUserExclusions
    }

    fun automaticAllowlistSource(sourceId: String): TrustedSource? =
        DefaultTrustedSources.automaticAllowlist.firstOrNull { it.id == sourceId }

    private fun TrustedSource.withUserCopy(userCopy: TrustedSource?): TrustedSource {
        if (userCopy == null) return this
        if (!hasSameNumber(userCopy)) {
            // Only the user's on/off choice is carried over when the number differs.
            return copy(active = userCopy.active)
        }
        return copy(
            title = userCopy.title,
            category = userCopy.category,
            active = userCopy.active,
        )
    }

    private fun TrustedSource.hasSameNumber(userCopy: TrustedSource): Boolean {
        // A changed match type counts as a different number, so only the active flag carries over.
        if (userCopy.matchType != matchType) return false
        return when (matchType) {
            TrustedSourceMatchType.EXACT ->
                PhoneNumberNormalizer.normalizeNumber(userCopy.phoneNumber) ==
                    PhoneNumberNormalizer.normalizeNumber(phoneNumber)

            TrustedSourceMatchType.MASK ->
                PhoneNumberNormalizer.normalizePattern(userCopy.phoneNumber) ==
                    PhoneNumberNormalizer.normalizePattern(phoneNumber)
        }
    }
}
