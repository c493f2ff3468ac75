/*
 * Decides whether a normalized incoming number belongs to a trusted source. The source must be
 * active and outbound-confirmed, and its verification date must not have passed. The number is
 * then compared either exactly or against a wildcard mask, and the mask must first pass the mask
 * safety check. Dates are ISO strings parsed as LocalDate, and today defaults to the current date.
 */
package com.elritro.nezvoni.core

import java.time.LocalDate

object TrustedSourceMatcher {
    fun matches(
        source: TrustedSource,
        normalizedPhone: String?,
        today: String = LocalDate.now().toString(),
    ): Boolean {
        if (
            !source.active ||
            source.trustStatus != TrustedSourceStatus.OUTBOUND_CONFIRMED ||
            normalizedPhone.isNullOrBlank()
        ) return false

        if (!isVerificationCurrent(source.verifiedUntil, today)) return false

        return when (source.matchType) {
            TrustedSourceMatchType.EXACT ->
                PhoneNumberNormalizer.normalizeNumber(source.phoneNumber) == normalizedPhone

            TrustedSourceMatchType.MASK -> {
                val pattern = PhoneNumberNormalizer.normalizePattern(source.phoneNumber)
                // A mask that fails isSafeTrustedMask never matches, even when WildcardMatcher
                // alone would accept the number.
                isSafeTrustedMask(pattern) && WildcardMatcher.matches(pattern, normalizedPhone)
            }
        }
    }

    fun isVerificationCurrent(verifiedUntil: String?, today: String): Boolean {
        // A blank expiry means the verification never lapses.
        if (verifiedUntil.isNullOrBlank()) return true
        // The expiry day itself still counts as current, and if either string fails to parse the
        // source is treated as expired.
        return runCatching {
            !LocalDate.parse(verifiedUntil).isBefore(LocalDate.parse(today))
        }.getOrDefault(false)
    }

    fun isSafeTrustedMask(pattern: String?): Boolean {
        if (pattern.isNullOrBlank()) return false
        // For example, 9 digits with 2 wildcards passes, while 7 digits, 4 wildcards or no
        // wildcard at all fails.
        val wildcardCount = pattern.count { it == '*' || it == '?' }
        val digitCount = pattern.count { it.isDigit() }
        return wildcardCount in 1..MAX_TRUSTED_MASK_WILDCARDS &&
            digitCount >= MIN_TRUSTED_MASK_DIGITS
    }

    private const val MIN_TRUSTED_MASK_DIGITS = 8
    private const val MAX_TRUSTED_MASK_WILDCARDS = 3
}
