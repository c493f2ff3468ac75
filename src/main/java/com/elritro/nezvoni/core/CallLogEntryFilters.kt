/*
 * Classifies entries for filtering: blocked and silenced match either the app's decision or the
 * entry type, while rejected and missed depend on the type alone.
 */
package com.elritro.nezvoni.core

object CallLogEntryFilters {
    fun isBlocked(entry: CallLogEntry) =
        entry.decision == Decision.BLOCK || entry.type == CallLogEntryType.BLOCKED

    fun isSilenced(entry: CallLogEntry) =
        entry.decision == Decision.SILENCE || entry.type == CallLogEntryType.SILENCED

    fun isRejected(entry: CallLogEntry) =
        entry.type == CallLogEntryType.REJECTED

    fun isMissed(entry: CallLogEntry) =
        entry.type == CallLogEntryType.MISSED
}
