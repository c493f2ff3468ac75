/*
 * Decides whether the entitlement check runs now and how long to wait before asking again.
 * evaluate first requires a usable session, then applies a 15-minute back-off after the last
 * attempt, takes a 6-hour or 15-minute interval from refreshIntervalMillis, and compares that
 * interval with the time since the last check. A checkedAtMillis of zero or less means never
 * checked, so a refresh is due at once unless the back-off is still running.
 */
package com.elritro.nezvoni.core

object EntitlementAutoRefreshPolicy {
    const val STABLE_REFRESH_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L
    const val VOLATILE_REFRESH_INTERVAL_MILLIS = 15L * 60L * 1000L
    const val FAILED_RETRY_INTERVAL_MILLIS = 15L * 60L * 1000L
    private const val NEAR_EXPIRY_WINDOW_MILLIS = 60L * 60L * 1000L

    fun evaluate(
        hasSessionToken: Boolean,
        status: AccessGateStatus,
        checkedAtMillis: Long,
        expiresAtMillis: Long,
        manualAccess: Boolean,
        lastAttemptAtMillis: Long,
        nowMillis: Long,
        sessionExpired: Boolean = false,
    ): EntitlementAutoRefreshDecision {
        // Without a usable session nothing is refreshed and the delay is 0.
        if (!hasSessionToken || sessionExpired) {
            return EntitlementAutoRefreshDecision(shouldRefreshNow = false, nextDelayMillis = 0L)
        }

        val retryDelay = retryDelayAfterRecentAttempt(
            lastAttemptAtMillis = lastAttemptAtMillis,
            nowMillis = nowMillis,
        )
        // Never checked, but an attempt was made within 15 minutes: wait out the rest. For
        // example, an attempt 5 minutes ago gives a 10-minute delay.
        if (retryDelay > 0L && checkedAtMillis <= 0L) {
            return EntitlementAutoRefreshDecision(shouldRefreshNow = false, nextDelayMillis = retryDelay)
        }

        val interval = refreshIntervalMillis(
            status = status,
            expiresAtMillis = expiresAtMillis,
            manualAccess = manualAccess,
            nowMillis = nowMillis,
        )
        if (checkedAtMillis <= 0L) {
            return EntitlementAutoRefreshDecision(shouldRefreshNow = true, nextDelayMillis = interval)
        }

        val elapsed = (nowMillis - checkedAtMillis).coerceAtLeast(0L)
        // The refresh is due, but a recent attempt still holds it back; the back-off wins over the
        // interval.
        if (elapsed >= interval) {
            return if (retryDelay > 0L) {
                EntitlementAutoRefreshDecision(shouldRefreshNow = false, nextDelayMillis = retryDelay)
            } else {
                EntitlementAutoRefreshDecision(shouldRefreshNow = true, nextDelayMillis = interval)
            }
        }
        // Not yet due. For example, with a 6-hour interval and a check 5 hours ago, the delay is 1
        // hour.
        return EntitlementAutoRefreshDecision(
            shouldRefreshNow = false,
            nextDelayMillis = interval - elapsed,
        )
    }

    private fun refreshIntervalMillis(
        status: AccessGateStatus,
        expiresAtMillis: Long,
        manualAccess: Boolean,
        nowMillis: Long,
    ): Long {
        if (
            status == AccessGateStatus.UNKNOWN ||
            status == AccessGateStatus.EXPIRED ||
            status == AccessGateStatus.DENIED
        ) {
            return VOLATILE_REFRESH_INTERVAL_MILLIS
        }
        // Within an hour of expiry, or already past it, non-manual access is checked every 15
        // minutes; an expiresAtMillis of zero or less means no known expiry.
        if (!manualAccess && expiresAtMillis > 0L && expiresAtMillis - nowMillis <= NEAR_EXPIRY_WINDOW_MILLIS) {
            return VOLATILE_REFRESH_INTERVAL_MILLIS
        }
        return STABLE_REFRESH_INTERVAL_MILLIS
    }

    private fun retryDelayAfterRecentAttempt(
        lastAttemptAtMillis: Long,
        nowMillis: Long,
    ): Long {
        if (lastAttemptAtMillis <= 0L) {
            return 0L
        }
        val elapsed = (nowMillis - lastAttemptAtMillis).coerceAtLeast(0L)
        return (FAILED_RETRY_INTERVAL_MILLIS - elapsed).coerceAtLeast(0L)
    }
}
