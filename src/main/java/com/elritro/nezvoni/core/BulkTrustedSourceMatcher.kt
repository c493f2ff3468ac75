/*
 * Decides whether a bulk source vouches for a phone number: it must be active, OUTBOUND_CONFIRMED
 * and verified through today's ISO date, and it must list the exact normalized string.
 */
package com.elritro.nezvoni.core

import java.time.LocalDate

object BulkTrustedSourceMatcher {
    fun matches(
        source: BulkTrustedSource,
        normalizedPhone: String?,
        today: String = LocalDate.now().toString(),
    ): Boolean {
        if (!source.active) return false
        if (source.trustStatus != TrustedSourceStatus.OUTBOUND_CONFIRMED) return false
        if (normalizedPhone.isNullOrBlank()) return false
        if (!TrustedSourceMatcher.isVerificationCurrent(source.verifiedUntil, today)) return false
        return source.phoneNumbers.contains(normalizedPhone)
    }
}
