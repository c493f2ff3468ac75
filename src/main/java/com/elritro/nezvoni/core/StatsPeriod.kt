package com.elritro.nezvoni.core

import java.time.ZoneId

/**
 * Selectable stats periods in days, with their Russian labels.
 */
object StatsPeriod {
    const val DEFAULT_DAYS = 10
    const val MAX_DAYS = 30

    /** Picker options in display order. */
    val OPTIONS: List<Int> = listOf(1, 3, 7, 10, 15, 20, 30)

    /**
     * Values outside OPTIONS fall back to DEFAULT_DAYS, so 5 becomes 10.
     */
    fun coerce(days: Int): Int = if (days in OPTIONS) days else DEFAULT_DAYS

    /** Short segment label: "1 день", "3 дня", "10 дней". */
    fun label(days: Int): String = "$days ${daysWord(days)}"

    /** Caption phrase: "за 1 день", "за 3 дня", "за 10 дней". */
    fun forPeriod(days: Int): String = "за ${label(days)}"

    fun daysWord(days: Int): String =
        when {
            // Checked before the last digit, so 11 and 12 take "дней", while 21 takes "день" and
            // 22 takes "дня".
            days % 100 in 11..14 -> "дней"
            days % 10 == 1 -> "день"
            days % 10 in 2..4 -> "дня"
            else -> "дней"
        }

    /**
     * Start of the [days]-day calendar window that ends at [nowMillis] in [zoneId].
     */
    fun windowStartMillis(
        nowMillis: Long,
        days: Int,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long = DateTimeFormatters.calendarPeriodStartMillis(nowMillis, days, zoneId)
}
