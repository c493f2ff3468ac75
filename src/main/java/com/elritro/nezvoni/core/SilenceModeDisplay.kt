/*
 * Turns ScreeningSettings and the current time into status text for silence mode. summary gives a
 * full sentence, while compactSummary gives a shorter one. Both first ask isActive, and when
 * silencing is active they join a target label with a limit label. The limit label has three
 * cases: until the app is next opened, no time limit (expiry at or below zero), or a timed end.
 * The timed end may be followed by the fallback target that takes over afterwards. End-time
 * formatting can be passed in, so callers can swap the formatter.
 */
package com.elritro.nezvoni.core

object SilenceModeDisplay {

    fun summary(
        settings: ScreeningSettings,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String = ::formatEndTime
    ): String {
        if (!isActive(settings, nowMillis)) {
            return "Тихий режим выключен. Звонки звучат как обычно."
        }

        val targetLabel = targetLabel(settings.silenceTarget)
        val limitLabel = limitLabel(settings, nowMillis, endTimeFormatter)
        return "Тихий режим: $targetLabel · $limitLabel"
    }

    /**
     * Unlike summary, this uses nowMillis only for the activity check, so the compact text shows
     * the end time but not the time remaining.
     */
    fun compactSummary(
        settings: ScreeningSettings,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String = DateTimeFormatters::formatTime
    ): String {
        if (!isActive(settings, nowMillis)) {
            return "Тихий режим выключен"
        }

        return "${compactTargetLabel(settings.silenceTarget)} · ${compactLimitLabel(settings, endTimeFormatter)}"
    }

    /**
     * untilNextAppOpen wins over any expiry, and an expiry at or below zero means no time limit.
     * Otherwise the expiry instant counts as active: with expiry 1000, now 1000 is active and now
     * 1001 is not.
     */
    private fun isActive(settings: ScreeningSettings, nowMillis: Long): Boolean {
        if (settings.silenceTarget == SilenceTarget.OFF) return false
        if (settings.silenceUntilNextAppOpen) return true
        return settings.silenceExpiresAtMillis <= 0L || nowMillis <= settings.silenceExpiresAtMillis
    }

    private fun targetLabel(target: SilenceTarget): String = when (target) {
        SilenceTarget.UNKNOWN_CALLERS -> "незнакомые номера без звука"
        SilenceTarget.CONTACTS -> "контакты без звука"
        SilenceTarget.EVERYONE -> "все звонки без звука"
        // Required for an exhaustive when. summary never reaches it because isActive rejects OFF
        // first.
        SilenceTarget.OFF -> "выключено"
    }

    private fun compactTargetLabel(target: SilenceTarget): String = when (target) {
        SilenceTarget.UNKNOWN_CALLERS -> "Незнакомые"
        SilenceTarget.CONTACTS -> "Контакты"
        SilenceTarget.EVERYONE -> "Все звонки"
        SilenceTarget.OFF -> "Тихий режим выключен"
    }

    private fun limitLabel(
        settings: ScreeningSettings,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String
    ): String {
        // Same order of checks as isActive, so the app-open limit is reported even when an expiry
        // time is also set.
        if (settings.silenceUntilNextAppOpen) {
            return "до следующего открытия приложения"
        }

        if (settings.silenceExpiresAtMillis <= 0L) {
            return "пока вы сами не выключите"
        }

        // isActive guarantees nowMillis is at or before the expiry here, so the difference is zero
        // or positive. For example, expiry 5000 with now 2000 gives 3000 ms.
        val remaining = DateTimeFormatters.formatRemainingDuration(settings.silenceExpiresAtMillis - nowMillis)
        val end = endTimeFormatter(settings.silenceExpiresAtMillis)
        // Null when there is no fallback or its target is OFF, and then the trailing segment is
        // left out.
        val restore = settings.silenceFallback.restoreLabel(compact = false)
        return buildString {
            append("осталось ")
            append(remaining)
            append(" · до ")
            append(end)
            if (restore != null) {
                append(" · потом: ")
                append(restore)
            }
        }
    }

    private fun compactLimitLabel(
        settings: ScreeningSettings,
        endTimeFormatter: (Long) -> String
    ): String {
        if (settings.silenceUntilNextAppOpen) {
            return "до открытия приложения"
        }

        if (settings.silenceExpiresAtMillis <= 0L) {
            return "пока не выключите"
        }

        val end = endTimeFormatter(settings.silenceExpiresAtMillis)
        val restore = settings.silenceFallback.restoreLabel(compact = true)
        return buildString {
            append("до ")
            append(end)
            if (restore != null) {
                append(" · потом ")
                append(restore)
            }
        }
    }

    private fun formatEndTime(value: Long): String = DateTimeFormatters.formatEndTime(value)

    // Compact labels are capitalized and shorter; no label when there is nothing to restore.
    private fun SilenceModeFallback?.restoreLabel(compact: Boolean): String? = when (this?.target) {
        SilenceTarget.UNKNOWN_CALLERS -> if (compact) "Незнакомые" else "незнакомые номера"
        SilenceTarget.CONTACTS -> if (compact) "Контакты" else "контакты"
        SilenceTarget.EVERYONE -> if (compact) "Все звонки" else "все звонки"
        // A null receiver and a null target both land here. The fallback's own expiry and app-open
        // fields are not used for the label.
        SilenceTarget.OFF, null -> null
    }
}
