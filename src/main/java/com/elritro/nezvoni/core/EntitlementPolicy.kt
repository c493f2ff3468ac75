/*
 * Turns the server's entitlement state into an allow or deny decision with a kind and a reason.
 * The three active states are allowed unless activeUntilMillis is already past, and EXPIRED is
 * denied. UNKNOWN falls back to cached active access, which is allowed for up to 24 hours after it
 * was checked and after its own end.
 */
package com.elritro.nezvoni.core

object EntitlementPolicy {
    const val GRACE_CACHE_MILLIS = 24L * 60L * 60L * 1000L

    fun evaluate(
        serverState: EntitlementServerState,
        nowMillis: Long,
        activeUntilMillis: Long?,
        cachedActiveAccess: CachedEntitlementAccess?,
    ): EntitlementAccessDecision {
        return when (serverState) {
            EntitlementServerState.ACTIVE_TRIAL ->
                activeDecision(EntitlementAccessKind.TRIAL, nowMillis, activeUntilMillis)
            EntitlementServerState.ACTIVE_SUBSCRIPTION ->
                activeDecision(EntitlementAccessKind.SUBSCRIPTION, nowMillis, activeUntilMillis)
            EntitlementServerState.ACTIVE_MANUAL_ACCESS ->
                activeDecision(EntitlementAccessKind.MANUAL_ACCESS, nowMillis, activeUntilMillis)
            EntitlementServerState.EXPIRED ->
                EntitlementAccessDecision(
                    allowed = false,
                    kind = EntitlementAccessKind.NONE,
                    reason = EntitlementAccessReason.EXPIRED,
                )
            // Only UNKNOWN consults cachedActiveAccess; the other states ignore it.
            EntitlementServerState.UNKNOWN ->
                unknownDecision(nowMillis, cachedActiveAccess)
        }
    }

    private fun activeDecision(
        kind: EntitlementAccessKind,
        nowMillis: Long,
        activeUntilMillis: Long?,
    ): EntitlementAccessDecision {
        // A null end means no limit, and an end equal to now is still allowed.
        if (activeUntilMillis != null && activeUntilMillis < nowMillis) {
            return expiredDecision()
        }
        return EntitlementAccessDecision(
            allowed = true,
            kind = kind,
            reason = EntitlementAccessReason.ACTIVE,
        )
    }

    private fun unknownDecision(
        nowMillis: Long,
        cachedActiveAccess: CachedEntitlementAccess?,
    ): EntitlementAccessDecision {
        // The cache counts only if it held real access and has a positive check time.
        if (
            cachedActiveAccess != null &&
            cachedActiveAccess.kind != EntitlementAccessKind.NONE &&
            cachedActiveAccess.checkedAtMillis > 0L &&
            isWithinCachedAccessWindow(cachedActiveAccess, nowMillis)
        ) {
            return EntitlementAccessDecision(
                allowed = true,
                kind = cachedActiveAccess.kind,
                reason = EntitlementAccessReason.SERVER_UNKNOWN_GRACE,
            )
        }
        return EntitlementAccessDecision(
            allowed = false,
            kind = EntitlementAccessKind.NONE,
            reason = EntitlementAccessReason.SERVER_UNKNOWN_NO_GRACE,
        )
    }

    private fun expiredDecision(): EntitlementAccessDecision =
        EntitlementAccessDecision(
            allowed = false,
            kind = EntitlementAccessKind.NONE,
            reason = EntitlementAccessReason.EXPIRED,
        )

    private fun isWithinCachedAccessWindow(
        cachedActiveAccess: CachedEntitlementAccess,
        nowMillis: Long,
    ): Boolean {
        val graceUntilMillis = safeAddGrace(cachedActiveAccess.checkedAtMillis)
        // Grace ends at the earlier of check time plus 24 hours and cached end plus 24 hours. For
        // example, a check at T with end T+2h gives T+24h, while an end at T-30h gives T-6h and
        // denies access.
        val allowedUntilMillis = cachedActiveAccess.activeUntilMillis
            ?.let { activeUntilMillis -> minOf(graceUntilMillis, safeAddGrace(activeUntilMillis)) }
            ?: graceUntilMillis
        // Inclusive: access is still granted at the exact boundary instant.
        return nowMillis <= allowedUntilMillis
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    private fun safeAddGrace(value: Long): Long =
        try {
            Math.addExact(value, GRACE_CACHE_MILLIS)
        } catch (_: Throwable) {
            Long.MAX_VALUE
        }
}
