/*
 * Cached entitlement check: its kind, when it ran, and an optional expiry.
 */
package com.elritro.nezvoni.core

data class CachedEntitlementAccess(
    val kind: EntitlementAccessKind,
    val checkedAtMillis: Long,
    val activeUntilMillis: Long? = null,
)
