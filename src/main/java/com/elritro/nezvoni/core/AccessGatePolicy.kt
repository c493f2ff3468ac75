/*
 * Turns session state and a cached access status into an allow, sign-in or paywall decision.
 * evaluate screens for a missing token first. cachedDecision then allows manual access and refuses
 * DENIED, EXPIRED and UNKNOWN. ACTIVE or TRIAL is allowed only until a one-day offline grace
 * deadline.
 */
package com.elritro.nezvoni.core

object AccessGatePolicy {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    const val GRACE_CACHE_MILLIS = 24 * 60 * 60 * 1000L

    fun evaluate(
        hasSessionToken: Boolean,
        status: AccessGateStatus,
        checkedAtMillis: Long,
        expiresAtMillis: Long,
        manualAccess: Boolean,
        nowMillis: Long,
        sessionExpired: Boolean = false,
    ): AccessGateDecision {
        // A missing token counts as never signed in, unless the session merely expired.
        if (!hasSessionToken && !sessionExpired) return AccessGateDecision.RequireEmailLogin
        val cached = cachedDecision(
            status = status,
            checkedAtMillis = checkedAtMillis,
            expiresAtMillis = expiresAtMillis,
            manualAccess = manualAccess,
            nowMillis = nowMillis,
        )
        // With an expired session, only an Allow from the cache survives; anything else asks for
        // sign-in again.
        return if (!hasSessionToken && cached != AccessGateDecision.Allow) {
            AccessGateDecision.RequireEmailLogin
        } else {
            cached
        }
    }

    private fun cachedDecision(
        status: AccessGateStatus,
        checkedAtMillis: Long,
        expiresAtMillis: Long,
        manualAccess: Boolean,
        nowMillis: Long,
    ): AccessGateDecision {
        if (manualAccess || status == AccessGateStatus.MANUAL) return AccessGateDecision.Allow
        if (status == AccessGateStatus.DENIED || status == AccessGateStatus.EXPIRED) {
            return AccessGateDecision.Paywall
        }
        if (status == AccessGateStatus.UNKNOWN) return AccessGateDecision.Paywall
        val graceDeadline = offlineGraceDeadlineMillis(checkedAtMillis, expiresAtMillis)
        // Only ACTIVE or TRIAL reach here. A zero deadline means the status was never checked, so
        // the result is Paywall.
        return if (graceDeadline > 0L && nowMillis <= graceDeadline) {
            AccessGateDecision.Allow
        } else {
            AccessGateDecision.Paywall
        }
    }

    /**
     * Offline grace deadline: [GRACE_CACHE_MILLIS] after the last check, but no later than
     * [GRACE_CACHE_MILLIS] after the expiry time (if known). Returns 0 if never checked.
     */
    fun offlineGraceDeadlineMillis(checkedAtMillis: Long, expiresAtMillis: Long): Long {
        if (checkedAtMillis <= 0L) return 0L
        val cachedGraceDeadline = safeAddGrace(checkedAtMillis)
        if (expiresAtMillis <= 0L) return cachedGraceDeadline
        return minOf(cachedGraceDeadline, safeAddGrace(expiresAtMillis))
    }

    private fun safeAddGrace(value: Long): Long {
        // Overflow clamps to Long.MAX_VALUE instead of wrapping negative.
        return runCatching { Math.addExact(value, GRACE_CACHE_MILLIS) }.getOrDefault(Long.MAX_VALUE)
    }
}
