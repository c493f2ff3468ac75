package com.elritro.nezvoni.core

/**
 * Состояние начатого входа через OAuth (PKCE), нужное при возврате в приложение,
 * чтобы обменять полученный тикет.
 *
 * @property provider провайдер, через который вход начат.
 * @property codeVerifier `code_verifier` (RFC 7636): случайная строка в base64url.
 * @property consentVersion версия согласия, которую отметил пользователь.
 * @property createdAtMillis момент начала авторизации — для TTL.
 */
data class OAuthPendingSignIn(
    val provider: OAuthProvider,
    val codeVerifier: String,
    val consentVersion: String,
    val createdAtMillis: Long,
) {
    /** true — вход устарел (старше [TTL_MILLIS] или момент начала в будущем) → отбросить. */
    fun isExpired(nowMillis: Long): Boolean {
        // A negative age means the start lies after now, for example after a clock change. It is
        // treated as expired too.
        val age = nowMillis - createdAtMillis
        // An age of exactly TTL_MILLIS (600000 ms) is still live. One millisecond more expires it.
        return age < 0 || age > TTL_MILLIS
    }

    companion object {
        /** TTL ожидания возврата: 10 минут. */
        const val TTL_MILLIS: Long = 10 * 60 * 1000L
    }
}
