/*
 * Builds the account status card (title, subtitle, account line, primary action and tone) from the
 * same inputs AccessGatePolicy takes. describe checks cases in order: no token, manual access,
 * lapsed TRIAL or ACTIVE, TRIAL or ACTIVE refused by the policy, then a per-status card. An
 * expired session is first run through the policy. If it is still allowed, it is shown as the
 * signed-in card with the action switched to sign-in. Remaining-time text comes from
 * DateTimeFormatters and the injectable endTimeFormatter.
 */
package com.elritro.nezvoni.core

object AccessStatusDisplay {
    /**
     * Order matters: each early return hides the later branches, which assume that a session token
     * is present and manual access is already handled.
     */
    fun describe(
        hasSessionToken: Boolean,
        status: AccessGateStatus,
        checkedAtMillis: Long,
        expiresAtMillis: Long,
        manualAccess: Boolean,
        email: String?,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String = { DateTimeFormatters.formatEndTime(it) },
        sessionExpired: Boolean = false,
    ): AccessStatusUi {
        // A blank or whitespace-only email gives a null account line; otherwise the trimmed
        // address gets a prefix.
        val account = email?.trim()?.takeIf { it.isNotBlank() }?.let { "Аккаунт: $it" }

        if (!hasSessionToken) {
            if (sessionExpired) {
                return sessionExpiredAccess(
                    status = status,
                    checkedAtMillis = checkedAtMillis,
                    expiresAtMillis = expiresAtMillis,
                    manualAccess = manualAccess,
                    email = email,
                    accountLine = account,
                    nowMillis = nowMillis,
                    endTimeFormatter = endTimeFormatter,
                )
            }
            // Any known status means the user signed in before, so the prompt asks to sign in
            // again; UNKNOWN gets the free-trial pitch instead.
            val title = if (status != AccessGateStatus.UNKNOWN) "Войдите по email" else "3 дня бесплатно"
            val subtitle =
                if (status != AccessGateStatus.UNKNOWN) {
                    "Подтвердите email, чтобы продолжить пользоваться защитой."
                } else {
                    "Подтвердите email, чтобы включить пробный период. Пароль и карта не нужны."
                }
            return AccessStatusUi(
                title = title,
                subtitle = subtitle,
                accountLine = account,
                primaryAction = AccessStatusPrimaryAction.SignIn,
                tone = AccessStatusTone.Warning,
            )
        }

        // Manual access shows as active whatever the expiry or check time, matching the policy,
        // which allows it unconditionally.
        if (manualAccess || status == AccessGateStatus.MANUAL) {
            return AccessStatusUi(
                title = "Доступ активен",
                subtitle = manualAccessSubtitle(expiresAtMillis, nowMillis, endTimeFormatter),
                accountLine = account,
                primaryAction = AccessStatusPrimaryAction.RefreshStatus,
                tone = AccessStatusTone.Active,
            )
        }

        // Here the decision can only be Allow or Paywall, since a token is present.
        val decision = AccessGatePolicy.evaluate(
            hasSessionToken = true,
            status = status,
            checkedAtMillis = checkedAtMillis,
            expiresAtMillis = expiresAtMillis,
            manualAccess = manualAccess,
            nowMillis = nowMillis,
        )

        // A TRIAL or ACTIVE status whose expiry has passed can still run inside the offline grace
        // window. Example: expiry at hour 10, last check at hour 9, now hour 12. The deadline is
        // min(33, 34) = hour 33, so the result is Allow and the offline card.
        if (status in setOf(AccessGateStatus.TRIAL, AccessGateStatus.ACTIVE) &&
            expiresAtMillis > 0L &&
            expiresAtMillis <= nowMillis
        ) {
            return when (decision) {
                AccessGateDecision.Allow -> cachedOfflineAccess(
                    accountLine = account,
                    checkedAtMillis = checkedAtMillis,
                    expiresAtMillis = expiresAtMillis,
                    nowMillis = nowMillis,
                )
                else -> blockedSignedIn(account)
            }
        }

        // The status has not expired but was refused. This happens when the last check is older
        // than a day or never happened, so the user is asked to refresh rather than pay.
        if (status in setOf(AccessGateStatus.TRIAL, AccessGateStatus.ACTIVE) &&
            decision != AccessGateDecision.Allow
        ) {
            return AccessStatusUi(
                title = "Нужно проверить доступ",
                subtitle = "Подключитесь к интернету и обновите статус аккаунта.",
                accountLine = account,
                primaryAction = AccessStatusPrimaryAction.RefreshStatus,
                tone = AccessStatusTone.Warning,
            )
        }

        // MANUAL cannot reach here because of the earlier return; its branch exists only to keep
        // the when exhaustive.
        return when (status) {
            AccessGateStatus.TRIAL ->
                AccessStatusUi(
                    title = "Пробный период активен",
                    subtitle = activeUntilSubtitle(expiresAtMillis, nowMillis, endTimeFormatter)
                        ?: "Пробный период активен.",
                    accountLine = account,
                    primaryAction = AccessStatusPrimaryAction.StartSubscription,
                    tone = AccessStatusTone.Active,
                )

            AccessGateStatus.ACTIVE ->
                AccessStatusUi(
                    title = "Подписка активна",
                    subtitle = activeUntilSubtitle(expiresAtMillis, nowMillis, endTimeFormatter)
                        ?: "Подписка активна без даты окончания.",
                    accountLine = account,
                    primaryAction = AccessStatusPrimaryAction.StartSubscription,
                    tone = AccessStatusTone.Active,
                )

            AccessGateStatus.EXPIRED,
            AccessGateStatus.DENIED,
            -> blockedSignedIn(account)

            AccessGateStatus.UNKNOWN ->
                AccessStatusUi(
                    title = "Статус доступа неизвестен",
                    subtitle = "Обновите статус, чтобы проверить пробный период или подписку.",
                    accountLine = account,
                    primaryAction = AccessStatusPrimaryAction.RefreshStatus,
                    tone = AccessStatusTone.Warning,
                )

            AccessGateStatus.MANUAL -> error("manual status is handled before when")
        }
    }

    /**
     * Handles a lapsed session. The policy is asked as if the user were signed out but with the
     * expired flag, so only a cached Allow keeps protection shown as running.
     */
    private fun sessionExpiredAccess(
        status: AccessGateStatus,
        checkedAtMillis: Long,
        expiresAtMillis: Long,
        manualAccess: Boolean,
        email: String?,
        accountLine: String?,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String,
    ): AccessStatusUi {
        val decision = AccessGatePolicy.evaluate(
            hasSessionToken = false,
            status = status,
            checkedAtMillis = checkedAtMillis,
            expiresAtMillis = expiresAtMillis,
            manualAccess = manualAccess,
            nowMillis = nowMillis,
            sessionExpired = true,
        )
        if (decision != AccessGateDecision.Allow) {
            return AccessStatusUi(
                title = "Вход устарел",
                subtitle = "Войдите по email заново — так обновятся доступ и правила в аккаунте.",
                accountLine = accountLine,
                primaryAction = AccessStatusPrimaryAction.SignIn,
                tone = AccessStatusTone.Warning,
            )
        }
        // Re-enters describe with a token so the normal card is built; that path never comes back
        // here. The action is replaced so the user still signs in again.
        return describe(
            hasSessionToken = true,
            status = status,
            checkedAtMillis = checkedAtMillis,
            expiresAtMillis = expiresAtMillis,
            manualAccess = manualAccess,
            email = email,
            nowMillis = nowMillis,
            endTimeFormatter = endTimeFormatter,
            sessionExpired = false,
        ).copy(primaryAction = AccessStatusPrimaryAction.SignIn)
    }

    /**
     * Gives remaining time and end time only for a future expiry. Zero means no end date and a
     * past expiry yields null, so callers can pick fallback text.
     */
    private fun activeUntilSubtitle(
        expiresAtMillis: Long,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String,
    ): String? {
        if (expiresAtMillis <= 0L) return null
        if (expiresAtMillis <= nowMillis) return null
        return buildString {
            append("Осталось ")
            append(DateTimeFormatters.formatRemainingDuration(expiresAtMillis - nowMillis))
            append(" · до ")
            append(endTimeFormatter(expiresAtMillis))
        }
    }

    /**
     * Manual grants with no future expiry get the no-end-date wording.
     */
    private fun manualAccessSubtitle(
        expiresAtMillis: Long,
        nowMillis: Long,
        endTimeFormatter: (Long) -> String,
    ): String {
        val until = activeUntilSubtitle(expiresAtMillis, nowMillis, endTimeFormatter)
        return if (until == null) {
            "Выдан вручную владельцем. Без даты окончания."
        } else {
            "Выдан вручную владельцем. $until"
        }
    }

    /**
     * Shared by lapsed statuses and by policy refusals of an already-expired TRIAL or ACTIVE.
     */
    private fun blockedSignedIn(accountLine: String?): AccessStatusUi =
        AccessStatusUi(
            title = "Нужна активная подписка",
            subtitle = "Пробный период или подписка закончились. Правила и журнал сохранены: после оплаты защита сразу заработает.",
            accountLine = accountLine,
            primaryAction = AccessStatusPrimaryAction.StartSubscription,
            tone = AccessStatusTone.Blocked,
        )

    private fun cachedOfflineAccess(
        accountLine: String?,
        checkedAtMillis: Long,
        expiresAtMillis: Long,
        nowMillis: Long,
    ): AccessStatusUi {
        val graceDeadline = AccessGatePolicy.offlineGraceDeadlineMillis(checkedAtMillis, expiresAtMillis)
        // Reached only after an Allow, so the deadline is at or after now and the remaining time
        // is never negative.
        val remaining = DateTimeFormatters.formatRemainingDuration(graceDeadline - nowMillis)
        return AccessStatusUi(
            title = "Доступ работает без интернета",
            subtitle = "Осталось $remaining автономного доступа.",
            accountLine = accountLine,
            primaryAction = AccessStatusPrimaryAction.RefreshStatus,
            tone = AccessStatusTone.Warning,
        )
    }
}
