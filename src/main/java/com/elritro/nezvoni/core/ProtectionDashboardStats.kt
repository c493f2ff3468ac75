/*
 * Computes today's call statistics for a protection dashboard from a list of call log entries.
 * calculate keeps only non-outgoing entries stamped between the start of the local day and
 * nowMillis. It splits them by contact status and by the blocked and silenced filters, then packs
 * the counts with the period bounds into Result, which also derives a combined stopped count.
 */
package com.elritro.nezvoni.core

import java.time.ZoneId

object ProtectionDashboardStats {

    fun calculate(
        entries: List<CallLogEntry>,
        nowMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Result {
        // The window starts at the beginning of the local day in zoneId that contains nowMillis.
        val periodStartMillis = DateTimeFormatters.startOfLocalDayMillis(nowMillis, zoneId)
        // The range is inclusive at both ends, so an entry stamped exactly at nowMillis counts and
        // entries stamped after it are dropped.
        val incomingEntries = entries
            .asSequence()
            .filter { it.type != CallLogEntryType.OUTGOING }
            .filter { it.createdAtMillis in periodStartMillis..nowMillis }
            .toList()

        // The contact and unknown filters are complementary, so their two counts add up to
        // totalCallsToday, for example 5 contacts and 3 unknown for 8 calls.
        val contactCalls = incomingEntries.filter { CallLogContactClassifier.isContact(it) }
        val unknownCalls = incomingEntries.filter { !CallLogContactClassifier.isContact(it) }
        // The blocked and silenced lists are filtered independently of each other, so an entry
        // matching both filters appears in each list.
        val blockedCalls = incomingEntries.filter { CallLogEntryFilters.isBlocked(it) }
        val silencedCalls = incomingEntries.filter { CallLogEntryFilters.isSilenced(it) }

        return Result(
            totalCallsToday = incomingEntries.size,
            contactCallsToday = contactCalls.size,
            unknownCallsToday = unknownCalls.size,
            blockedCallsToday = blockedCalls.size,
            silencedCallsToday = silencedCalls.size,
            blockedContactCallsToday = blockedCalls.count { CallLogContactClassifier.isContact(it) },
            blockedUnknownCallsToday = blockedCalls.count { !CallLogContactClassifier.isContact(it) },
            silencedContactCallsToday = silencedCalls.count { CallLogContactClassifier.isContact(it) },
            silencedUnknownCallsToday = silencedCalls.count { !CallLogContactClassifier.isContact(it) },
            periodStartMillis = periodStartMillis,
            periodEndMillis = nowMillis,
        )
    }

    data class Result(
        val totalCallsToday: Int,
        val contactCallsToday: Int,
        val unknownCallsToday: Int,
        val blockedCallsToday: Int,
        val silencedCallsToday: Int,
        val blockedContactCallsToday: Int,
        val blockedUnknownCallsToday: Int,
        val silencedContactCallsToday: Int,
        val silencedUnknownCallsToday: Int,
        val periodStartMillis: Long,
        val periodEndMillis: Long,
    ) {
        /**
         * Sum of the blocked and silenced counts, for example 2 blocked plus 3 silenced gives 5.
         * Declared in the body, so it is left out of equals, hashCode, toString and copy.
         */
        val stoppedCallsToday: Int = blockedCallsToday + silencedCallsToday
    }
}
