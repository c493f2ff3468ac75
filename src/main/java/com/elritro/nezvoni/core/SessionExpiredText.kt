/*
 * Keeps the messages as compile-time constants so each place that shows them uses the same
 * wording.
 */
package com.elritro.nezvoni.core

/** User-facing Russian copy for expired sign-in messages. */
object SessionExpiredText {
    const val TITLE = "Вход устарел"
    const val CLOUD_RULES = "Вход устарел. Войдите по email заново, чтобы правила снова сохранялись в аккаунте."
    const val SUPPORT_HISTORY = "Вход устарел. Войдите по email заново, чтобы видеть историю обращений."
    const val NOTIFICATION = "Вход в НеЗвони устарел. Откройте приложение и войдите по email заново."
    const val REFRESH_FAILED = "Вход устарел. Войдите по email заново, чтобы обновить доступ."
    /**
     * ACCOUNT is the TITLE sentence followed by SIGN_IN_HINT word for word, so edit these together
     * to keep them matching.
     */
    const val ACCOUNT = "Вход устарел. Войдите по email заново — так обновятся доступ и правила в аккаунте."
    const val SIGN_IN_HINT = "Войдите по email заново — так обновятся доступ и правила в аккаунте."
    const val SIGN_IN_ACTION = "Войти"
}
