/*
 * Removes exact phone blocks that match a contact's numbers from a rule list, handling the numbers
 * one at a time on the running result. A matching rule is dropped when it is in
 * PHONE_AND_CALLER_LABEL mode or has neither a label nor a hidden-number criterion. Any other
 * matching rule is kept, with its phone pattern cleared and blockByPhone turned off. Rules that do
 * not match keep their order.
 */
package com.elritro.nezvoni.core

/**
 * Убирает точную блокировку по номеру для номеров контакта: правило удаляется
 * или, если у него есть другие критерии, остаётся без блокировки по номеру.
 */
object BlockRuleContactCleanup {

    fun removePhoneBlocksForContactNumbers(
        rules: List<BlockRule>,
        contactPhoneNumbers: Iterable<String>
    ): List<BlockRule> {
        // Each number is checked against the previous result, so a rule already stripped for one
        // number has blockByPhone off and is skipped for the rest.
        var result = rules
        for (rawNumber in contactPhoneNumbers) {
            result = removePhoneBlocksForContactNumber(result, rawNumber)
        }
        return result
    }

    fun removePhoneBlocksForContactNumber(rules: List<BlockRule>, contactPhoneNumber: String?): List<BlockRule> {
        // A number that cannot be normalized returns the input list unchanged.
        val normalizedContact = PhoneNumberNormalizer.normalizeNumber(contactPhoneNumber) ?: return rules
        val result = mutableListOf<BlockRule>()

        for (rule in rules) {
            var updated: BlockRule? = rule
            if (isExactPhoneBlockForContact(rule, normalizedContact)) {
                if (rule.matchMode == BlockRuleMatchMode.PHONE_AND_CALLER_LABEL ||
                    (!rule.blockByCallerLabel && !rule.blockHiddenNumber)
                ) {
                    updated = null
                } else {
                    updated = rule.copy(
                        phonePattern = null,
                        blockByPhone = false
                    )
                }
            }
            if (updated != null) {
                result.add(updated)
            }
        }
        return result
    }

    private fun isExactPhoneBlockForContact(rule: BlockRule, normalizedContactNumber: String): Boolean {
        if (!rule.blockByPhone) {
            return false
        }
        val pattern = rule.phonePattern.orEmpty()
        // Patterns containing * or ? are wildcard rules and are never treated as an exact match
        // for a contact.
        if (pattern.any { it == '*' || it == '?' }) {
            return false
        }
        return PhoneNumberNormalizer.numbersEquivalent(pattern, normalizedContactNumber)
    }
}
