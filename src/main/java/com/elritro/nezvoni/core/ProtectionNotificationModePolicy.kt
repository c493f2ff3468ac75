/*
 * Picks the protection notification mode and builds the text for the paused state. mode maps the
 * screening role and the access decision to a mode. pausedContent chooses its message by session
 * expiry first and then by access decision.
 */
package com.elritro.nezvoni.core

object ProtectionNotificationModePolicy {

    fun mode(
        isCallScreeningRoleHeld: Boolean,
        accessDecision: AccessGateDecision,
    ): ProtectionNotificationMode = when {
        // A missing role wins over access: the mode is HIDDEN even when access is Allow.
        !isCallScreeningRoleHeld -> ProtectionNotificationMode.HIDDEN
        accessDecision != AccessGateDecision.Allow -> ProtectionNotificationMode.PAUSED
        else -> ProtectionNotificationMode.ACTIVE
    }

    fun pausedContent(
        accessDecision: AccessGateDecision,
        sessionExpired: Boolean = false,
    ): PausedProtectionNotificationContent = PausedProtectionNotificationContent(
        "Защита на паузе",
        when {
            // Checked before the access decision, so an expired session overrides the email-login
            // message.
            sessionExpired -> "Вход в НеЗвони устарел. Откройте приложение и войдите по email заново."
            accessDecision == AccessGateDecision.RequireEmailLogin ->
                "Подтвердите email в НеЗвони, чтобы включить бесплатный пробный период."
            else -> "Звонки сейчас не фильтруются. Откройте НеЗвони, чтобы продлить или проверить доступ."
        },
    )
}
