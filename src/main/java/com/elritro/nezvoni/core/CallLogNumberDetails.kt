/*
 * Aggregates every call log entry that shares the selected entry's normalized phone number into
 * one summary of call counts, talk time and time span. build gets its list from relatedEntries,
 * which compares numbers through normalizedNumber. It then sums durations only where
 * hasTalkDuration allows and counts missed, rejected and blocked calls with the shared filters.
 */
package com.elritro.nezvoni.core

object CallLogNumberDetails {
    data class Summary(
        val entries: List<CallLogEntry>,
        val totalCalls: Int,
        val talkedSeconds: Long,
        val missedCalls: Int,
        val rejectedCalls: Int,
        val blockedCalls: Int,
        val periodStartMillis: Long,
        val periodEndMillis: Long
    ) {
        val talkedLabel: String = DateTimeFormatters.formatTalkDuration(talkedSeconds)
    }

    fun build(entries: List<CallLogEntry>, selectedEntry: CallLogEntry): Summary {
        // If nothing matches, the summary uses the selected entry alone, so totalCalls is at least
        // 1. Entries are ordered newest first.
        val relatedEntries = relatedEntries(entries, selectedEntry)
            .ifEmpty { listOf(selectedEntry) }
            .sortedByDescending { it.createdAtMillis }
        val periodTimes = relatedEntries.map { it.createdAtMillis }

        return Summary(
            entries = relatedEntries,
            totalCalls = relatedEntries.size,
            talkedSeconds = relatedEntries.sumOf { entry ->
                if (hasTalkDuration(entry)) entry.durationSeconds.coerceAtLeast(0) else 0L
            },
            missedCalls = relatedEntries.count(CallLogEntryFilters::isMissed),
            rejectedCalls = relatedEntries.count(CallLogEntryFilters::isRejected),
            blockedCalls = relatedEntries.count(CallLogEntryFilters::isBlocked),
            periodStartMillis = periodTimes.minOrNull() ?: selectedEntry.createdAtMillis,
            periodEndMillis = periodTimes.maxOrNull() ?: selectedEntry.createdAtMillis
        )
    }

    private fun relatedEntries(
        entries: List<CallLogEntry>,
        selectedEntry: CallLogEntry
    ): List<CallLogEntry> {
        val selectedNumber = normalizedNumber(selectedEntry.phoneNumber)
        // A blank normalized number would match every other blank-number entry, so only the entry
        // with the same id is kept.
        if (selectedNumber.isBlank()) {
            return entries.filter { it.id == selectedEntry.id }
        }
        return entries.filter { normalizedNumber(it.phoneNumber) == selectedNumber }
    }

    private fun hasTalkDuration(entry: CallLogEntry): Boolean {
        // Duration counts only when it is positive and the call was not blocked, missed, rejected
        // or silenced.
        return entry.durationSeconds > 0 &&
            !CallLogEntryFilters.isBlocked(entry) &&
            entry.type != CallLogEntryType.MISSED &&
            entry.type != CallLogEntryType.REJECTED &&
            entry.type != CallLogEntryType.SILENCED
    }

    private fun normalizedNumber(value: String?): String {
        // Null or unparseable input becomes an empty string, which relatedEntries treats as having
        // no number.
        return PhoneNumberNormalizer.normalizeNumber(value).orEmpty()
    }
}
