/*
 * Builds the protection status notification from screening settings, today's call counts and the
 * count of auto-rules created today. `create` first decides whether silence mode is active at
 * `nowMillis`. That flag drives the unknown-caller status, the silence status, the detail line and
 * the silence button title. The same stats label is used for the summary, the stats field and the
 * first detail line. `detailText` is public, so the same detail line is also available outside
 * `create`.
 */
package com.elritro.nezvoni.core

object ProtectionStatusNotificationContentFactory {
    fun create(
        settings: ScreeningSettings,
        stats: ProtectionDashboardStats.Result,
        autoRulesToday: Int,
        nowMillis: Long,
    ): ProtectionStatusNotificationContent {
        // Computed once so that every field below uses the same answer, even if `nowMillis` sits
        // right at the expiry.
        val silenceActive = isSilenceActive(settings, nowMillis)
        val autoRulesLabel = autoRulesTodayLabel(autoRulesToday)
        val statsLabel = statsLabel(stats)
        val detail = detailText(stats, settings, silenceActive)
        val unknownStatus = when {
            // Active silence for unknown callers or everyone takes priority over the mode. For
            // example, BLOCK mode with silence on EVERYONE reads "без звука". Silence on another
            // target falls through to the mode.
            silenceActive && silencesUnknownCallers(settings.silenceTarget) -> "Незнакомые без звука"
            settings.unknownNumbersMode == UnknownNumbersMode.BLOCK -> "Незнакомые отклоняются"
            settings.unknownNumbersMode == UnknownNumbersMode.SILENCE -> "Незнакомые без звука"
            else -> "Незнакомые пропускаются"
        }
        val silenceStatus = if (silenceActive) "Тихий режим включен" else "Тихий режим выключен"
        val metrics = metrics(stats)

        return ProtectionStatusNotificationContent(
            title = "Защита работает",
            summary = statsLabel,
            unknownStatus = unknownStatus,
            silenceStatus = silenceStatus,
            stats = statsLabel,
            detailText = detail,
            metrics = metrics,
            detailLines = buildList {
                add(statsLabel)
                add(detail)
                add(unknownStatus)
                add(silenceStatus)
                // The auto-rule line is added only for a positive count, so zero adds nothing to
                // the list.
                if (autoRulesToday > 0) add(autoRulesLabel)
            },
            unknownActionTitle = UnknownNumbersModeDisplay.quickActionTitle(settings.unknownNumbersMode),
            silenceActionTitle = if (silenceActive) "Выключить" else "Тихий 30 мин",
            journalActionTitle = "Журнал",
        )
    }

    private fun metrics(stats: ProtectionDashboardStats.Result): List<ProtectionStatusNotificationContent.Metric> = listOf(
        ProtectionStatusNotificationContent.Metric(stats.totalCallsToday.toString(), "всего"),
        ProtectionStatusNotificationContent.Metric(stats.blockedCallsToday.toString(), "блок"),
        ProtectionStatusNotificationContent.Metric(stats.silencedCallsToday.toString(), "тихо"),
        ProtectionStatusNotificationContent.Metric(stats.unknownCallsToday.toString(), "незнакомые"),
        ProtectionStatusNotificationContent.Metric(stats.contactCallsToday.toString(), "контакты"),
    )

    private fun statsLabel(stats: ProtectionDashboardStats.Result): String =
        "${stats.totalCallsToday} всего · ${stats.blockedCallsToday} блок · ${stats.silencedCallsToday} тихо"

    /**
     * Picks one breakdown line by priority. For example, 1 silenced and 5 blocked calls today give
     * the silenced breakdown, because silence is checked first.
     */
    fun detailText(
        stats: ProtectionDashboardStats.Result,
        settings: ScreeningSettings,
        silenceActive: Boolean,
    ): String {
        val silencedLabel = "Тихо сегодня: незнакомые ${stats.silencedUnknownCallsToday} · контакты ${stats.silencedContactCallsToday}"
        val blockedLabel = "Блок сегодня: незнакомые ${stats.blockedUnknownCallsToday} · контакты ${stats.blockedContactCallsToday}"
        return when {
            silenceActive || stats.silencedCallsToday > 0 -> silencedLabel
            settings.unknownNumbersMode == UnknownNumbersMode.BLOCK || stats.blockedCallsToday > 0 -> blockedLabel
            // In SILENCE mode with nothing silenced yet, the silenced breakdown shows zeros.
            settings.unknownNumbersMode == UnknownNumbersMode.SILENCE -> silencedLabel
            else -> "Сегодня: незнакомые ${stats.unknownCallsToday} · контакты ${stats.contactCallsToday}"
        }
    }

    /**
     * OFF wins over every other setting, and the until-next-open flag ignores the expiry time.
     */
    private fun isSilenceActive(settings: ScreeningSettings, nowMillis: Long): Boolean {
        if (settings.silenceTarget == SilenceTarget.OFF) return false
        if (settings.silenceUntilNextAppOpen) return true
        // A non-positive expiry means silence has no time limit.
        val expiresAt = settings.silenceExpiresAtMillis
        // The comparison is inclusive, so silence still counts as active at exactly `expiresAt`.
        return expiresAt <= 0L || nowMillis <= expiresAt
    }

    private fun silencesUnknownCallers(target: SilenceTarget): Boolean =
        target == SilenceTarget.UNKNOWN_CALLERS || target == SilenceTarget.EVERYONE

    private fun autoRulesTodayLabel(autoRulesToday: Int): String =
        "$autoRulesToday ${pluralizeRu(autoRulesToday, "автоправило", "автоправила", "автоправил")}"

    /**
     * For example, 21 gives `one`, while 12 gives `many` because 11–14 are checked first. 3 and 23
     * give `few`, 25 gives `many`. Negative remainders also fall to `many`.
     */
    private fun pluralizeRu(count: Int, one: String, few: String, many: String): String {
        val tens = count % 100
        if (tens in 11..14) return many
        return when (count % 10) {
            1 -> one
            in 2..4 -> few
            else -> many
        }
    }
}
