/*
 * Decides whether an incoming call is allowed, silenced or blocked by running a fixed sequence of
 * checks and returning at the first one that applies. The order is: silence for contacts, allowing
 * contacts, silence for everyone, per-item trusted sources, bulk trusted sources, active block
 * rules, silence for unknown callers, and then the unknown-numbers mode. If none of them applies,
 * the call is allowed with NO_RULE_MATCHED. The current time and date come from injected
 * providers, and the engine keeps no state between calls.
 */
package com.elritro.nezvoni.core

import java.time.LocalDate

/**
 * By default the providers read the system clock, and the date is given as an ISO local date
 * string such as 2024-05-01. Trusted-source matchers receive that string as today.
 */
class DecisionEngine(
    private val todayProvider: () -> String = { LocalDate.now().toString() },
    private val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() },
) {
    fun decide(
        facts: CallFacts,
        settings: ScreeningSettings,
        rules: List<BlockRule>,
        trustedSources: List<TrustedSource>,
        bulkTrustedSources: List<BulkTrustedSource> = emptyList(),
    ): ScreeningResult {
        // The number and caller label are normalized once here and reused by every trusted-source
        // and rule check below.
        val normalizedNumber = PhoneNumberNormalizer.normalizeNumber(facts.phoneNumber)
        val normalizedCallerLabel = LabelNormalizer.normalize(facts.callerDisplayName)
        val contactDisplayName = facts.contactDisplayName?.trim()
        val today = todayProvider()
        val silenceActive = isSilenceActive(settings)

        // A non-blank contact name marks the caller as a contact. A contact is silenced only while
        // silence is active and the target is CONTACTS or EVERYONE.
        if (!contactDisplayName.isNullOrBlank() && silenceActive && silencesContacts(settings)) {
            return ScreeningResult(Decision.SILENCE, silenceReason(settings))
        }

        // Contacts are allowed before trusted sources or block rules are consulted, so no block
        // rule can ever block a contact.
        if (!contactDisplayName.isNullOrBlank()) {
            return ScreeningResult(Decision.ALLOW, DecisionReason.CONTACT_ALLOWED)
        }

        // Silence for EVERYONE comes before the trusted-source checks, so even a trusted number is
        // silenced.
        if (silenceActive && settings.silenceTarget == SilenceTarget.EVERYONE) {
            return ScreeningResult(Decision.SILENCE, DecisionReason.SILENT_MODE_EVERYONE)
        }

        // allowTrustedSources is tested inside the predicate, so when it is false nothing matches
        // and both trusted lookups fall through. The first matching source in list order wins.
        val trustedSource = trustedSources.firstOrNull { source ->
            settings.allowTrustedSources && TrustedSourceMatcher.matches(
                source = source,
                normalizedPhone = normalizedNumber,
                today = today,
            )
        }
        if (trustedSource != null) {
            return ScreeningResult(
                decision = Decision.ALLOW,
                reason = DecisionReason.TRUSTED_SOURCE_ALLOWED,
                matchedTrustedSourceId = trustedSource.id,
            )
        }

        // Bulk sources are checked only when no individual source matched. Both kinds report the
        // same reason and differ only in matchedTrustedSourceId.
        val bulkTrustedSource = bulkTrustedSources.firstOrNull { source ->
            settings.allowTrustedSources && BulkTrustedSourceMatcher.matches(
                source = source,
                normalizedPhone = normalizedNumber,
                today = today,
            )
        }
        if (bulkTrustedSource != null) {
            return ScreeningResult(
                decision = Decision.ALLOW,
                reason = DecisionReason.TRUSTED_SOURCE_ALLOWED,
                matchedTrustedSourceId = bulkTrustedSource.id,
            )
        }

        val unknownCallersSilenced = silenceActive && settings.silenceTarget == SilenceTarget.UNKNOWN_CALLERS

        // While unknown callers are silenced, automatically created rules are skipped.
        for (rule in rules.asSequence()
            .filter { it.active }
            .filterNot { unknownCallersSilenced && AutoBlockRuleFactory.isAutoRuleId(it.id) }) {

            // This check runs before matchMode is considered, so a rule with blockHiddenNumber
            // blocks hidden calls whatever its mode is.
            if (rule.blockHiddenNumber && facts.isHiddenNumber) {
                return ScreeningResult(
                    decision = Decision.BLOCK,
                    reason = DecisionReason.BLOCK_RULE_HIDDEN_NUMBER,
                    matchedRuleId = rule.id,
                )
            }

            val phoneMatches = rule.blockByPhone &&
                WildcardMatcher.matches(PhoneNumberNormalizer.normalizePattern(rule.phonePattern), normalizedNumber)
            // The label matches only on exact equality after both sides are normalized. If the
            // rule's pattern normalizes to null, the let yields null and the == true test gives
            // false.
            val callerLabelMatches = rule.blockByCallerLabel &&
                LabelNormalizer.normalize(rule.callerLabelPattern)?.let { it == normalizedCallerLabel } == true

            // A rule that does not match falls through to the next one, so rule order decides
            // which rule id is reported. In ANY_ENABLED mode the phone is checked first, so when
            // both the phone and the label match, the reason is BLOCK_RULE_PHONE.
            when (rule.matchMode) {
                BlockRuleMatchMode.PHONE_AND_CALLER_LABEL -> {
                    if (phoneMatches && callerLabelMatches) {
                        return ScreeningResult(
                            decision = Decision.BLOCK,
                            reason = DecisionReason.BLOCK_RULE_PHONE_AND_CALLER_LABEL,
                            matchedRuleId = rule.id,
                        )
                    }
                }
                BlockRuleMatchMode.ANY_ENABLED -> {
                    if (phoneMatches) {
                        return ScreeningResult(
                            decision = Decision.BLOCK,
                            reason = DecisionReason.BLOCK_RULE_PHONE,
                            matchedRuleId = rule.id,
                        )
                    }
                    if (callerLabelMatches) {
                        return ScreeningResult(
                            decision = Decision.BLOCK,
                            reason = DecisionReason.BLOCK_RULE_CALLER_LABEL,
                            matchedRuleId = rule.id,
                        )
                    }
                }
                BlockRuleMatchMode.CALLER_LABEL -> {
                    if (callerLabelMatches) {
                        return ScreeningResult(
                            decision = Decision.BLOCK,
                            reason = DecisionReason.BLOCK_RULE_CALLER_LABEL,
                            matchedRuleId = rule.id,
                        )
                    }
                }
            }
        }

        // This is reached only when no rule blocked the call, so block rules that are not
        // auto-created still take priority over silence for unknown callers.
        if (unknownCallersSilenced) {
            return ScreeningResult(Decision.SILENCE, DecisionReason.SILENT_MODE_UNKNOWN_CALLER)
        }

        // Contacts have already returned above, so only the null check matters here. A number that
        // fails to normalize skips the unknown-numbers mode and falls through to ALLOW.
        if (contactDisplayName.isNullOrBlank() && normalizedNumber != null) {
            when (settings.unknownNumbersMode) {
                UnknownNumbersMode.BLOCK -> {
                    return ScreeningResult(Decision.BLOCK, DecisionReason.UNKNOWN_NUMBER_BLOCKED)
                }
                UnknownNumbersMode.SILENCE -> {
                    return ScreeningResult(Decision.SILENCE, DecisionReason.UNKNOWN_NUMBER_SILENCED)
                }
                UnknownNumbersMode.ALLOW -> Unit
            }
        }

        return ScreeningResult(Decision.ALLOW, DecisionReason.NO_RULE_MATCHED)
    }

    // Silence never expires when silenceUntilNextAppOpen is set or the expiry is zero or negative.
    // Otherwise the end time is inclusive: with an expiry of 1000, silence is still active at 1000
    // and inactive at 1001.
    private fun isSilenceActive(settings: ScreeningSettings): Boolean {
        return when {
            settings.silenceTarget == SilenceTarget.OFF -> false
            settings.silenceUntilNextAppOpen -> true
            settings.silenceExpiresAtMillis <= 0L -> true
            else -> currentTimeMillisProvider() <= settings.silenceExpiresAtMillis
        }
    }

    private fun silencesContacts(settings: ScreeningSettings): Boolean {
        return settings.silenceTarget == SilenceTarget.CONTACTS ||
            settings.silenceTarget == SilenceTarget.EVERYONE
    }

    // decide calls this only when silencesContacts is true, so only the CONTACTS and EVERYONE
    // branches are reached from there.
    private fun silenceReason(settings: ScreeningSettings): DecisionReason {
        return when (settings.silenceTarget) {
            SilenceTarget.CONTACTS -> DecisionReason.SILENT_MODE_CONTACT
            SilenceTarget.EVERYONE -> DecisionReason.SILENT_MODE_EVERYONE
            SilenceTarget.UNKNOWN_CALLERS -> DecisionReason.SILENT_MODE_UNKNOWN_CALLER
            SilenceTarget.OFF -> DecisionReason.NO_RULE_MATCHED
        }
    }
}
