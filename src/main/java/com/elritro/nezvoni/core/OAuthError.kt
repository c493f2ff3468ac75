package com.elritro.nezvoni.core

/**
 * Ошибки входа через OAuth — коды, приходящие в возврате `nezvoni://oauth?error=<код>`.
 *
 * Каждой ошибке соответствует понятное сообщение для пользователя.
 * Сюда же сводятся сбои обмена тикета: статус `410` или тело с кодом
 * `expired`/`invalid_ticket` означают [EXPIRED], остальное — [PROVIDER_ERROR].
 */
enum class OAuthError(
    /** Стабильный код из параметра `error`. */
    val code: String,
    /** Понятный текст для пользователя (русский). */
    val message: String,
) {
    /** Пользователь отменил вход. */
    CANCELLED("cancelled", "Вход отменён"),

    /** Провайдер не передал email. */
    NO_EMAIL("no_email", "Сервис не передал email — войдите по email"),

    /** Прочая ошибка провайдера / обмена кода. */
    PROVIDER_ERROR("provider_error", "Не удалось войти, попробуйте ещё раз"),

    /** Тикет просрочен или уже недействителен — вход нужно начать заново. */
    EXPIRED("expired", "Ссылка устарела, начните снова");

    companion object {
        /** Разобрать код из возврата; неизвестный/пустой — общая ошибка провайдера. */
        fun of(code: String?): OAuthError {
            // Trimming and lowercasing let " Cancelled " match "cancelled". A null code stays
            // null, matches no entry, and falls back to PROVIDER_ERROR, as does an unknown code.
            val normalized = code?.trim()?.lowercase()
            return entries.firstOrNull { it.code == normalized } ?: PROVIDER_ERROR
        }

        /** HTTP-статус `410 gone` — тикет уже недоступен. */
        private const val HTTP_GONE = 410

        /**
         * Разобрать ошибку обмена тикета по HTTP-статусу и телу ответа.
         * [EXPIRED] — когда статус равен [HTTP_GONE] либо тело (в lower-case) содержит
         * `expired` или `invalid_ticket`; во всех остальных случаях — [PROVIDER_ERROR].
         *
         * @param statusCode HTTP-статус ответа обмена (`null` — ответа не было).
         * @param responseText уже прочитанное тело ответа.
         */
        fun forExchangeFailure(statusCode: Int?, responseText: String?): OAuthError {
            // A null body becomes empty, so only the status can mark expiry. Lowercasing lets
            // "EXPIRED" or "Invalid_Ticket" match.
            val body = responseText.orEmpty().lowercase()
            // This is a substring match, so a body such as "token_expired" also counts as EXPIRED.
            // A null status never equals 410.
            val expired = statusCode == HTTP_GONE ||
                body.contains("expired") || body.contains("invalid_ticket")
            return if (expired) EXPIRED else PROVIDER_ERROR
        }
    }
}
