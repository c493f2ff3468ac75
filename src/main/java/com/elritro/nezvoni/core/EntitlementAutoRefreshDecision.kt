/*
 * Result of EntitlementAutoRefreshPolicy.evaluate: refresh now or not, and the delay before the
 * next check.
 */
package com.elritro.nezvoni.core

data class EntitlementAutoRefreshDecision(
    val shouldRefreshNow: Boolean,
    val nextDelayMillis: Long,
)
