/*
 * Scheduling rules for background entitlement refresh: a periodic run every 6 hours with a 1-hour
 * flex while a live session exists, plus an immediate run when the entitlement was never checked
 * or was last checked 12 or more hours ago.
 */
package com.elritro.nezvoni.core

object EntitlementBackgroundRefreshPolicy {
    const val PERIODIC_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L
    const val PERIODIC_FLEX_MILLIS = 60L * 60L * 1000L
    const val STALE_AFTER_MILLIS = 12L * 60L * 60L * 1000L

    fun shouldKeepPeriodicRefresh(
        hasSessionToken: Boolean,
        sessionExpired: Boolean = false,
    ): Boolean = hasSessionToken && !sessionExpired

    fun shouldRequestImmediateRefresh(
        hasSessionToken: Boolean,
        checkedAtMillis: Long,
        nowMillis: Long,
        sessionExpired: Boolean = false,
    ): Boolean =
        hasSessionToken &&
            !sessionExpired &&
            (
                checkedAtMillis <= 0L ||
                    nowMillis - checkedAtMillis >= STALE_AFTER_MILLIS
                )

    /**
     * Retries after a failure unless the session has expired.
     */
    fun shouldRetryAfterFailure(sessionExpired: Boolean): Boolean = !sessionExpired
}
