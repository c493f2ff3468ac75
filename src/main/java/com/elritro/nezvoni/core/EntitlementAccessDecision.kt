/*
 * Carries whether access is allowed, which kind of access applies, and why.
 */
package com.elritro.nezvoni.core

data class EntitlementAccessDecision(
    val allowed: Boolean,
    val kind: EntitlementAccessKind,
    val reason: EntitlementAccessReason,
)
