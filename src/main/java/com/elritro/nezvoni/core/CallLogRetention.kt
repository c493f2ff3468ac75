package com.elritro.nezvoni.core

import java.time.ZoneId

object CallLogRetention {
    const val MAX_STORED = 2_000
    const val MIN_RECENT = 100

    fun retain(
        entries: List<CallLogEntry>,
        nowMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<CallLogEntry> {
        // Duplicate ids keep their first occurrence in input order; sorting newest first makes
        // take() drop the oldest entries.
        val unique = entries.distinctBy { it.id }.sortedByDescending { it.createdAtMillis }
        val monthWindowStart = StatsPeriod.windowStartMillis(nowMillis, days = 30, zoneId = zoneId)
        val recentCount = unique.count { it.createdAtMillis >= monthWindowStart }
        // Keep everything from the last 30 days, but at least MIN_RECENT and at most MAX_STORED entries.
        val keepCount = maxOf(recentCount, MIN_RECENT).coerceAtMost(MAX_STORED)
        return unique.take(keepCount)
    }
}
