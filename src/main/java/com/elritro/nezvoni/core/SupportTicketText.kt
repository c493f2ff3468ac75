/*
 * Turns support-ticket fields into Russian display text: a category enum into its title, a stored
 * "CATEGORY: preview" subject into a readable heading, and a raw status code into a label.
 * subjectTitle uses categoryTitle for recognised prefixes.
 */
package com.elritro.nezvoni.core

object SupportTicketText {
    private const val GENERIC_TITLE = "Обращение"
    private const val GENERIC_CATEGORY = "support"
    private const val UNKNOWN_STATUS = "неизвестен"

    fun categoryTitle(category: FeedbackCategory): String =
        when (category) {
            FeedbackCategory.MISSED_SPAM -> "Блокировка не работает"
            FeedbackCategory.FALSE_BLOCK -> "Ошибочно заблокировало"
            FeedbackCategory.TRUSTED_SOURCE_REQUEST -> "Доверенный номер"
            FeedbackCategory.SILENCE_MODE -> "Тихий режим"
            FeedbackCategory.PAYWALL_OR_ACCESS -> "Оплата / подписка"
            FeedbackCategory.EMAIL_SIGN_IN -> "Вход / email"
            FeedbackCategory.FEATURE_REQUEST -> "Предложение"
            FeedbackCategory.OTHER -> "Другое"
        }

    fun subjectTitle(subject: String): String {
        val trimmed = subject.trim()
        val separator = trimmed.indexOf(':')
        // Only the first colon splits, so later colons stay in the preview; e.g. "false_block:
        // call from bank" gives "Ошибочно заблокировало: call from bank".
        val categoryRaw = (if (separator >= 0) trimmed.substring(0, separator) else trimmed).trim()
        val preview = if (separator >= 0) trimmed.substring(separator + 1).trim() else ""

        if (categoryRaw.equals(GENERIC_CATEGORY, ignoreCase = true)) {
            return preview.ifEmpty { GENERIC_TITLE }
        }

        // Enum names match case-insensitively; an unknown prefix returns the whole trimmed subject
        // unchanged, preview included.
        val category = FeedbackCategory.entries.firstOrNull {
            it.name.equals(categoryRaw, ignoreCase = true)
        } ?: return trimmed

        val title = categoryTitle(category)
        return if (preview.isEmpty()) title else "$title: $preview"
    }

    /**
     * Known codes are matched trimmed and lower-cased; any other value is shown trimmed, keeping
     * its original case.
     */
    fun statusLabel(status: String): String =
        when (status.trim().lowercase()) {
            "open" -> "открыто"
            "waiting_user" -> "ждём вашего ответа"
            "waiting_admin" -> "ждёт ответа поддержки"
            "closed" -> "закрыто"
            "" -> UNKNOWN_STATUS
            else -> status.trim()
        }
}
