package com.elritro.nezvoni.core

/**
 * Результат возврата OAuth в приложение (`nezvoni://oauth?ticket=...` или
 * `nezvoni://oauth?error=...`).
 */
sealed interface OAuthReturn {

    /** Сервис вернул одноразовый код обмена [ticket]. */
    data class Ticket(val ticket: String) : OAuthReturn

    /** Вход не удался — [error] содержит причину. */
    data class Failure(val error: OAuthError) : OAuthReturn
}
