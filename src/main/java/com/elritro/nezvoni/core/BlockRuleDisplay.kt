/*
 * Turns one rule, or a list of rules, into a title and criteria lines. A list becomes a single
 * "Номер + подпись" group only when every rule is a strict phone-and-label rule with the same
 * normalized label as the first. Otherwise only the first rule is described. A single rule is
 * routed by matchMode to one builder per mode. Phone patterns go through the display formatter,
 * falling back to the raw pattern.
 */
package com.elritro.nezvoni.core

/**
 * Понятное описание правил блокировки.
 */
object BlockRuleDisplay {

    /**
     * Only size 1 is special-cased, so an empty list throws at rules.first().
     */
    fun describe(rules: List<BlockRule>): BlockRuleDescription {
        if (rules.size == 1) {
            return describe(rules.first())
        }
        val first = rules.first()
        // The first rule is compared with itself as well, so it must be strict too. For example,
        // if the first rule is in CALLER_LABEL mode, the check fails and only that rule is
        // described.
        val allSameLabelStrict = rules.all { isStrictSameLabelRule(first, it) }
        if (!allSameLabelStrict) {
            return describe(first)
        }
        return phoneAndCallerLabelGroup(rules)
    }

    fun describe(rule: BlockRule): BlockRuleDescription {
        return when (rule.matchMode) {
            BlockRuleMatchMode.CALLER_LABEL -> callerLabel(rule)
            BlockRuleMatchMode.PHONE_AND_CALLER_LABEL -> phoneAndCallerLabel(rule)
            BlockRuleMatchMode.ANY_ENABLED -> anyEnabled(rule)
        }
    }

    private fun callerLabel(rule: BlockRule): BlockRuleDescription {
        val criteria = listOf(
            "Любой номер с подписью: ${rule.callerLabelPattern.orEmpty()}",
            "Номер в карточке не нужен для этого режима"
        )
        return BlockRuleDescription(
            title = "Блокировка по подписи",
            criteria = criteria
        )
    }

    private fun phoneAndCallerLabel(rule: BlockRule): BlockRuleDescription {
        val criteria = listOf(
            "Номер: ${formatPhone(rule.phonePattern)}",
            "Подпись: ${rule.callerLabelPattern.orEmpty()}",
            "Сработает для этого номера только при этой подписи"
        )
        return BlockRuleDescription(
            title = "Номер + подпись",
            criteria = criteria
        )
    }

    private fun phoneAndCallerLabelGroup(rules: List<BlockRule>): BlockRuleDescription {
        val first = rules.first()
        val criteria = listOf(
            "Подпись: ${first.callerLabelPattern.orEmpty()}",
            "Номера: ${rules.joinToString { formatPhone(it.phonePattern) }}",
            "Сработает для номера из списка только при этой подписи"
        )
        return BlockRuleDescription(
            title = "Номер + подпись",
            criteria = criteria
        )
    }

    /**
     * When both phone and label are on, the lines read "Номер" and "Или подпись", meaning either
     * one matches. With only one of them on, its line starts with "По". A rule with no flags gets
     * the single line "Нет активных критериев".
     */
    private fun anyEnabled(rule: BlockRule): BlockRuleDescription {
        val criteria = mutableListOf<String>()
        if (rule.blockByPhone) {
            val line = if (rule.blockByCallerLabel) {
                "Номер: ${formatPhone(rule.phonePattern)}"
            } else {
                "По номеру: ${formatPhone(rule.phonePattern)}"
            }
            criteria.add(line)
        }
        if (rule.blockByCallerLabel) {
            val line = if (rule.blockByPhone) {
                "Или подпись: ${rule.callerLabelPattern.orEmpty()}"
            } else {
                "По подписи: ${rule.callerLabelPattern.orEmpty()}"
            }
            criteria.add(line)
        }
        if (rule.blockHiddenNumber) {
            criteria.add("Скрытый номер")
        }
        // The hidden-number flag does not affect the title.
        val title = when {
            rule.blockByPhone && rule.blockByCallerLabel -> "Любой критерий"
            else -> "Правило"
        }
        val result = if (criteria.isEmpty()) {
            listOf("Нет активных критериев")
        } else {
            criteria
        }
        return BlockRuleDescription(title = title, criteria = result)
    }

    private fun formatPhone(pattern: String?): String {
        val formatted = PhoneNumberDisplayFormatter.format(pattern)
        // If the formatter returns blank, the raw pattern is shown, and a null pattern shows as
        // empty.
        return formatted.ifBlank { pattern.orEmpty() }
    }

    private fun isStrictSameLabelRule(left: BlockRule, right: BlockRule): Boolean {
        if (left.matchMode != BlockRuleMatchMode.PHONE_AND_CALLER_LABEL ||
            right.matchMode != BlockRuleMatchMode.PHONE_AND_CALLER_LABEL
        ) {
            return false
        }
        if (!left.blockByPhone || !left.blockByCallerLabel ||
            !right.blockByPhone || !right.blockByCallerLabel
        ) {
            return false
        }
        val leftLabel = LabelNormalizer.normalize(left.callerLabelPattern)
        val rightLabel = LabelNormalizer.normalize(right.callerLabelPattern)
        // Labels that both normalize to null count as equal here.
        return leftLabel == rightLabel
    }
}
