/*
 * Builds "Добавлено" lines for rules with a positive creation time. When only one rule has a date,
 * it gets a single line with just the time. When several do, each line starts with that rule's
 * phone pattern, or "номер" when the pattern is blank.
 */
package com.elritro.nezvoni.core

import java.time.ZoneId

/**
 * Строки «Добавлено» для правил блокировки.
 */
object BlockRuleCreatedAtDisplay {

    fun lines(rules: List<BlockRule>, zoneId: ZoneId = ZoneId.systemDefault()): List<String> {
        val withDates = rules.filter { it.createdAtMillis > 0L }
        if (withDates.isEmpty()) {
            return emptyList()
        }
        if (withDates.size == 1) {
            return listOf(
                "Добавлено: ${DateTimeFormatters.formatDateTime(withDates.first().createdAtMillis, zoneId)}"
            )
        }
        return withDates.map { rule ->
            val phone = rule.phonePattern.orEmpty().ifBlank { "номер" }
            "Добавлено: $phone · ${DateTimeFormatters.formatDateTime(rule.createdAtMillis, zoneId)}"
        }
    }
}
