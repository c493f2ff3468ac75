/*
 * Precomputes lookup sets from trusted sources, bulk trusted sources and block rules, so each call
 * log row can be checked without rescanning those lists. build filters and normalizes the inputs
 * once for a given day. isOfficial then matches an entry's normalized number against exact numbers
 * or wildcard masks. hasActiveBlockRule matches the number against blocked numbers, or a
 * lowercased caller label against blocked labels.
 */
package com.elritro.nezvoni.core

import java.util.Locale

data class CallLogRenderIndex(
    private val trustedExactPhones: Set<String> = emptySet(),
    private val trustedMaskPatterns: Set<String> = emptySet(),
    private val activePhoneBlockNumbers: Set<String> = emptySet(),
    private val activeCallerLabelBlocks: Set<String> = emptySet()
) {
    fun isOfficial(entry: CallLogEntry): Boolean {
        // An entry whose number does not normalize is never official. The set lookup runs before
        // the linear scan over masks.
        val number = PhoneNumberNormalizer.normalizeNumber(entry.phoneNumber) ?: return false
        if (number in trustedExactPhones) return true
        return trustedMaskPatterns.any { mask -> WildcardMatcher.matches(mask, number) }
    }

    fun hasActiveBlockRule(entry: CallLogEntry): Boolean {
        // A null or unnormalizable phone number yields false here, not a skipped check.
        val byPhone = entry.phoneNumber
            ?.let { phone -> PhoneNumberNormalizer.normalizeNumber(phone) }
            ?.let { number -> number in activePhoneBlockNumbers }
            ?: false
        val callerName = entry.callerDisplayName
            ?.takeIf { it.isNotBlank() && !it.isSameLogValue(entry.phoneNumber.orEmpty()) }
        val byLabel = callerName?.let { name -> labelKey(name) in activeCallerLabelBlocks } ?: false
        return byPhone || byLabel
    }

    companion object {
        fun build(
            trustedSources: List<TrustedSource>,
            bulkTrustedSources: List<BulkTrustedSource>,
            rules: List<BlockRule>,
            today: String
        ): CallLogRenderIndex {
            val exactPhones = linkedSetOf<String>()
            val maskPatterns = linkedSetOf<String>()

            trustedSources.forEach { source ->
                if (!source.active ||
                    source.trustStatus != TrustedSourceStatus.OUTBOUND_CONFIRMED ||
                    !TrustedSourceMatcher.isVerificationCurrent(source.verifiedUntil, today)
                ) {
                    return@forEach
                }
                when (source.matchType) {
                    TrustedSourceMatchType.EXACT -> {
                        PhoneNumberNormalizer.normalizeNumber(source.phoneNumber)?.let(exactPhones::add)
                    }
                    TrustedSourceMatchType.MASK -> {
                        // A mask is kept only when its normalized pattern passes
                        // isSafeTrustedMask.
                        PhoneNumberNormalizer.normalizePattern(source.phoneNumber)
                            ?.takeIf(TrustedSourceMatcher::isSafeTrustedMask)
                            ?.let(maskPatterns::add)
                    }
                }
            }
            bulkTrustedSources.forEach { source ->
                if (source.active &&
                    source.trustStatus == TrustedSourceStatus.OUTBOUND_CONFIRMED &&
                    TrustedSourceMatcher.isVerificationCurrent(source.verifiedUntil, today)
                ) {
                    // Bulk numbers are added as given, without normalization, so they match only
                    // if already stored in the form normalizeNumber produces.
                    exactPhones.addAll(source.phoneNumbers)
                }
            }

            val phoneBlocks = linkedSetOf<String>()
            val labelBlocks = linkedSetOf<String>()
            rules.forEach { rule ->
                if (!rule.active) return@forEach
                // Phone rules aimed at hidden numbers are not indexed, and the pattern must
                // normalize to a number.
                if (rule.blockByPhone && !rule.blockHiddenNumber) {
                    PhoneNumberNormalizer.normalizeNumber(rule.phonePattern)?.let(phoneBlocks::add)
                }
                // A label is indexed only for rules that do not also block by phone. It is stored
                // through labelKey, so lookups compare like with like.
                if (rule.blockByCallerLabel && !rule.blockByPhone) {
                    rule.callerLabelPattern?.trim()?.takeIf(String::isNotBlank)?.let { label ->
                        labelBlocks.add(labelKey(label))
                    }
                }
            }

            return CallLogRenderIndex(
                trustedExactPhones = exactPhones,
                trustedMaskPatterns = maskPatterns,
                activePhoneBlockNumbers = phoneBlocks,
                activeCallerLabelBlocks = labelBlocks
            )
        }

        private fun labelKey(value: String): String {
            // Locale.ROOT keeps lowercasing independent of the device language.
            return value.trim().lowercase(Locale.ROOT)
        }

        private fun String.isSameLogValue(other: String): Boolean {
            return trim().equals(other.trim(), ignoreCase = true)
        }
    }
}
