package com.elritro.nezvoni.core

/**
 * Решает, что делать после разбора возврата с учётом сохранённого pending-состояния:
 *
 *  - [OAuthReturn.Ticket] и pending жив → [Exchange];
 *  - [OAuthReturn.Ticket] без живого pending → [Fail] с [OAuthError.EXPIRED] без версии согласия;
 *  - [OAuthReturn.Failure] → [Fail] с ошибкой возврата и версией согласия из живого pending (если есть).
 */
sealed interface OAuthReturnAction {

    /** Pending жив, код получен — нужно обменять [ticket]; [pending] — состояние начатого входа. */
    data class Exchange(val ticket: String, val pending: OAuthPendingSignIn) : OAuthReturnAction

    /**
     * Обмена нет. [error] — причина для показа пользователю; [consentVersion] — версия
     * согласия из живого pending либо null.
     */
    data class Fail(val error: OAuthError, val consentVersion: String?) : OAuthReturnAction

    companion object {
        fun resolve(
            returned: OAuthReturn,
            pending: OAuthPendingSignIn?,
            nowMillis: Long,
        ): OAuthReturnAction {
            // An expired pending is treated as absent, so a stale code_verifier never reaches the
            // exchange.
            val live = pending?.takeUnless { it.isExpired(nowMillis) }
            // A ticket cannot be exchanged without the verifier, so that case reports EXPIRED. A
            // failure return still carries the consent version when pending is live.
            return when (returned) {
                is OAuthReturn.Ticket ->
                    if (live == null) Fail(OAuthError.EXPIRED, null) else Exchange(returned.ticket, live)
                is OAuthReturn.Failure -> Fail(returned.error, live?.consentVersion)
            }
        }
    }
}
