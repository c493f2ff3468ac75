/*
 * Combines the app's own call records with system call log entries into one list, newest first.
 * Each system entry is either appended or folded into the first entry already in the list that has
 * the same digits-only number within fifteen seconds. That earlier entry may itself be a system
 * entry that was just added. When two entries are folded together, the existing entry's non-null
 * values win and the system entry fills any gaps.
 */
package com.elritro.nezvoni.core

import kotlin.math.abs

object CallLogEntryMerger {
    fun merge(
        localEntries: List<CallLogEntry>,
        systemEntries: List<CallLogEntry>
    ): List<CallLogEntry> {
        val merged = localEntries
            .sortedByDescending { it.createdAtMillis }
            .toMutableList()

        systemEntries.sortedByDescending { it.createdAtMillis }.forEach { systemEntry ->
            val duplicateIndex = merged.indexOfFirst { existing ->
                isSameCallLogEntry(existing, systemEntry)
            }

            if (duplicateIndex == -1) {
                merged += systemEntry
            } else {
                merged[duplicateIndex] = mergeDuplicate(merged[duplicateIndex], systemEntry)
            }
        }

        // Sorting again is needed because appended entries sit at the end, and folded entries may
        // have taken a later timestamp.
        return merged.sortedByDescending { it.createdAtMillis }
    }

    private fun mergeDuplicate(
        existing: CallLogEntry,
        systemEntry: CallLogEntry
    ): CallLogEntry {
        // A PROCESSED entry takes the system entry's call type, while any other type is kept.
        // Duration and time take the larger of the two values.
        return existing.copy(
            callerDisplayName = displayName(existing, systemEntry),
            contactDisplayName = existing.contactDisplayName ?: systemEntry.contactDisplayName,
            durationSeconds = maxOf(existing.durationSeconds, systemEntry.durationSeconds),
            createdAtMillis = maxOf(existing.createdAtMillis, systemEntry.createdAtMillis),
            type = if (existing.type == CallLogEntryType.PROCESSED) {
                systemEntry.type
            } else {
                existing.type
            },
            contactPhotoUri = existing.contactPhotoUri ?: systemEntry.contactPhotoUri,
            simLabel = existing.simLabel ?: systemEntry.simLabel,
            simPhoneLast4 = existing.simPhoneLast4 ?: systemEntry.simPhoneLast4,
            callTransportLabel = existing.callTransportLabel ?: systemEntry.callTransportLabel
        )
    }

    // Prefers a display name that is not just the phone number itself, falling back to any name.
    private fun displayName(
        existing: CallLogEntry,
        systemEntry: CallLogEntry
    ): String? {
        return existing.callerDisplayName
            ?.takeIf { !sameLogValue(it, existing.phoneNumber) }
            ?: systemEntry.callerDisplayName
                ?.takeIf { !sameLogValue(it, systemEntry.phoneNumber) }
            ?: existing.callerDisplayName
            ?: systemEntry.callerDisplayName
    }

    private fun isSameCallLogEntry(
        left: CallLogEntry,
        right: CallLogEntry
    ): Boolean {
        val leftNumber = normalizedLogNumber(left.phoneNumber)
        val rightNumber = normalizedLogNumber(right.phoneNumber)

        // A number that is blank after stripping never matches, so entries without digits are
        // never merged. For example, 555-0100 at 10000 ms and +5550100 at 24000 ms match, since
        // both give 5550100 and they are 14000 ms apart.
        return leftNumber.isNotBlank() &&
            leftNumber == rightNumber &&
            abs(left.createdAtMillis - right.createdAtMillis) <= SAME_CALL_WINDOW_MILLIS
    }

    /**
     * Tells whether a display name is only the number, so a name containing no digits never counts
     * as one.
     */
    private fun sameLogValue(left: String, right: String?): Boolean {
        val normalizedLeft = normalizedLogNumber(left)
        val normalizedRight = normalizedLogNumber(right)
        return normalizedLeft.isNotBlank() && normalizedLeft == normalizedRight
    }

    private fun normalizedLogNumber(value: String?): String {
        // Keeps only digits, so null becomes an empty string and "+1 (555)" becomes "1555".
        return value.orEmpty().filter { it.isDigit() }
    }

    // Entries for the same number within this time span are treated as one call.
    private const val SAME_CALL_WINDOW_MILLIS = 15_000L
}
