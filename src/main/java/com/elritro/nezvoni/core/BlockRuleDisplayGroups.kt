/*
 * Splits a rule list into display entries. Strict phone-and-label rules that share a normalized
 * label and an active flag go into one group, and every other rule gets its own entry. Each group
 * is inserted before the first existing entry whose primary rule appears later in the input, so it
 * sits near its first rule's position.
 */
package com.elritro.nezvoni.core

/**
 * Группировка списка блоков: один раздел «Номер + подпись» на каждую пару
 * из подписи и состояния активности.
 */
object BlockRuleDisplayGroups {

    fun group(rules: List<BlockRule>): List<BlockRuleDisplayGroup> {
        val standalone = mutableListOf<BlockRuleDisplayGroup>()
        val grouped = linkedMapOf<StrictGroupKey, MutableList<BlockRule>>()

        for (rule in rules) {
            val key = strictGroupKey(rule)
            if (key == null) {
                standalone.add(BlockRuleDisplayGroup(rules = listOf(rule)))
            } else {
                grouped.getOrPut(key) { mutableListOf() }.add(rule)
            }
        }

        for (group in grouped.values) {
            val firstIndex = rules.indexOf(group.first())
            val displayGroup = BlockRuleDisplayGroup(rules = group)
            // Example: if a group's first rule is at index 2 and the entries' primary rules are at
            // 0, 1 and 4, the group is inserted before the entry for index 4.
            val insertAt = standalone.indexOfFirst { rules.indexOf(it.primaryRule) > firstIndex }
            if (insertAt == -1) {
                standalone.add(displayGroup)
            } else {
                standalone.add(insertAt, displayGroup)
            }
        }

        return standalone
    }

    private fun strictGroupKey(rule: BlockRule): StrictGroupKey? {
        if (rule.matchMode != BlockRuleMatchMode.PHONE_AND_CALLER_LABEL) {
            return null
        }
        if (!rule.blockByPhone || !rule.blockByCallerLabel) {
            return null
        }
        // A label that normalizes to null leaves the rule as its own entry.
        val label = LabelNormalizer.normalize(rule.callerLabelPattern) ?: return null
        return StrictGroupKey(callerLabel = label, active = rule.active)
    }

    private data class StrictGroupKey(
        val callerLabel: String,
        val active: Boolean
    )
}
