/*
 * Inserts or replaces a block rule in a list, folding it into an existing rule that targets the
 * same calls. upsert finds such a duplicate with isSameMatchTarget, which compares the enabled
 * flags and the normalized phone and label patterns. The merged rule keeps one id and the
 * duplicate's positive creation time. Entries under the incoming, kept or duplicate id are
 * removed, and the merged rule is appended at the end.
 */
package com.elritro.nezvoni.core

object BlockRuleMerger {
    fun upsert(rules: List<BlockRule>, rule: BlockRule): List<BlockRule> {
        val duplicate = rules.firstOrNull { existing ->
            existing.id != rule.id && isSameMatchTarget(existing, rule)
        }

        val stableId = when {
            duplicate == null -> rule.id
            replacesAutoRuleWithManual(duplicate, rule) -> rule.id
            else -> duplicate.id
        }

        // A duplicate creation time of 0 or less counts as unset: a duplicate with 0 and an
        // incoming rule with 500 gives 500.
        val stableCreatedAt = duplicate?.createdAtMillis?.takeIf { it > 0L } ?: rule.createdAtMillis
        val stableRule = rule.copy(
            id = stableId,
            createdAtMillis = stableCreatedAt,
        )

        return rules
            .filterNot { it.id == rule.id || it.id == stableId || it.id == duplicate?.id }
            .plus(stableRule)
    }

    private fun replacesAutoRuleWithManual(existing: BlockRule, incoming: BlockRule): Boolean =
        AutoBlockRuleFactory.isAutoRuleId(existing.id) && !AutoBlockRuleFactory.isAutoRuleId(incoming.id)

    private fun isSameMatchTarget(existing: BlockRule, incoming: BlockRule): Boolean {
        if (existing.matchMode != incoming.matchMode) return false
        if (existing.blockByPhone != incoming.blockByPhone) return false
        if (existing.blockByCallerLabel != incoming.blockByCallerLabel) return false
        if (existing.blockHiddenNumber != incoming.blockHiddenNumber) return false
        return when (existing.matchMode) {
            BlockRuleMatchMode.PHONE_AND_CALLER_LABEL ->
                samePhone(existing, incoming) && sameCallerLabel(existing, incoming)
            BlockRuleMatchMode.CALLER_LABEL -> sameCallerLabel(existing, incoming)
            BlockRuleMatchMode.ANY_ENABLED ->
                when {
                    // When exactly one criterion is enabled, only that one is compared. A
                    // hidden-number-only rule matches any other such rule whatever its patterns.
                    existing.blockByPhone && !existing.blockByCallerLabel && !existing.blockHiddenNumber ->
                        samePhone(existing, incoming)
                    existing.blockByCallerLabel && !existing.blockByPhone && !existing.blockHiddenNumber ->
                        sameCallerLabel(existing, incoming)
                    existing.blockHiddenNumber && !existing.blockByPhone && !existing.blockByCallerLabel ->
                        true
                    else ->
                        samePhone(existing, incoming) && sameCallerLabel(existing, incoming)
                }
        }
    }

    private fun samePhone(existing: BlockRule, incoming: BlockRule): Boolean {
        val left = PhoneNumberNormalizer.normalizePattern(existing.phonePattern)
        val right = PhoneNumberNormalizer.normalizePattern(incoming.phonePattern)
        // A pattern that normalizes to null never matches, even another null one.
        return left != null && left == right
    }

    private fun sameCallerLabel(existing: BlockRule, incoming: BlockRule): Boolean {
        val left = LabelNormalizer.normalize(existing.callerLabelPattern)
        val right = LabelNormalizer.normalize(incoming.callerLabelPattern)
        return left != null && left == right
    }
}
